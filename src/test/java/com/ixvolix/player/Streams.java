/*
 * Serves test media from a local HTTP server on a free port. One handler takes every path, records
 * it with its User-Agent, picks a body from the first path segment, and answers with status 200 or
 * the code the path asks for. The tests read requests to see which URLs the player fetched and
 * with which agent. behind builds its playlist from the number of requests so far, so each load
 * sees a later window.
 */
package com.ixvolix.player;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Streams for a run or test: an HTTP server on 127.0.0.1 serving media made in code.
// /wav/<seconds> is a PCM WAV tone of that length; /status/<code> answers only with that status;
// /hls/<seconds>.m3u8 is an HLS VOD playlist of that length, whose one segment, /seg.aac, is ADTS AAC
// (no decoder plays it under Robolectric, so playback runs on the clock alone).
final class Streams implements AutoCloseable {
    private final HttpServer server;
    /**
     * Copy-on-write because the server's threads add to it while tests read it on their own
     * thread.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();

    Streams() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back. The backlog of 0 leaves
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            requests.add(path + " " + x.getRequestHeaders().getFirst("User-Agent"));
            // The path starts with /, so p[0] is "" and the route is p[1]. For example "/wav/3"
            // gives ["", "wav", "3"].
            String[] p = path.split("/");
            byte[] body = p[1].equals("wav") ? wav(Integer.parseInt(p[2]))
                : p[1].equals("hls") ? hls(p[2].replace(".m3u8", "")).getBytes()
                : p[1].equals("behind.m3u8") ? behind(requests.size()).getBytes()
                : path.equals("/seg.aac") ? adts(43) : new byte[0];
            int code = p[1].equals("status") ? Integer.parseInt(p[2]) : 200;
            // Every answer is labelled audio/wav, playlists included.
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length -1 tells the server there is no body. A status path, such as 503, sends
            // headers only.
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** The urls value of a payload: this server's URL for each path. */
    JSONArray urls(String... paths) {
        JSONArray a = new JSONArray();
        for (String p : paths) a.put(url(p));
        return a;
    }

    /** 8 kHz mono 16-bit PCM, a 440 Hz tone. */
    static byte[] wav(int seconds) {
        // For example, 3 seconds gives 24 000 samples, or 48 000 data bytes after the 44-byte
        // header.
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: the 36 remaining header bytes plus
        // the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // fmt chunk of 16 bytes: format 1 (PCM), 1 channel, the sample rate, rate × 2 bytes per
        // second, 2 bytes per sample frame and 16 bits.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        // Amplitude 8000 keeps the tone well inside the 16-bit range.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    static String hls(String seconds) {
        // One segment spans the whole length, and ENDLIST makes the playlist a finished VOD, so
        // seconds sets both its duration and its target duration.
        return "#EXTM3U\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXTINF:" + seconds + ",\n/seg.aac\n#EXT-X-ENDLIST\n";
    }

    /** A live playlist whose window has moved far on at each load, as a player that falls behind sees it. */
    static String behind(int n) {
        // With no ENDLIST the playlist is live. For n = 2 the media sequence starts at 200, with
        // segments ?200, ?201 and ?202, so the next load's window at 300 lies past all of them.
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + n * 100 + "\n");
        // Every URL points to the same /seg.aac, and the query only keeps the segments distinct.
        for (int i = 0; i < 3; i++) b.append("#EXTINF:1,\n/seg.aac?").append(n * 100 + i).append('\n');
        return b.toString();
    }

    /** Empty AAC LC frames, 44.1 kHz stereo, 16 bytes each with their ADTS header. */
    static byte[] adts(int frames) {
        // 43 frames of 16 bytes give 688 bytes. The loop writes only each frame's header bytes,
        // and the rest stay zero.
        byte[] b = new byte[frames * 16];
        for (int i = 0; i < b.length; i += 16) {
            b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xF1; b[i + 2] = 0x50; b[i + 3] = (byte) 0x80;
            b[i + 4] = 0x02; b[i + 5] = 0x1F; b[i + 6] = (byte) 0xFC;
        }
        return b;
    }

    /**
     * Stops at once, with no wait for exchanges in progress.
     */
    @Override public void close() { server.stop(0); }
}
