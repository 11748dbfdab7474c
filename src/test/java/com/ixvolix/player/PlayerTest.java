/*
 * Drives the full-screen player as the page would. Each test starts a fresh local stream server
 * and Page, listens for progress and closed, then plays a payload built from key and value pairs.
 * The helpers read the activity's PlayerView, message and info strip through Page.part. Keys are
 * sent as press and release pairs, as a remote sends them. After each test, a still-running player
 * is closed, the decoder list is reset and the server stops.
 */
package com.ixvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// The full-screen player as the page's play call starts it, with the keys that a remote sends.
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Streams streams;
    private Page page;
    /**
     * The player launched by the latest play. It is replaced by each new play and read by every
     * helper below.
     */
    private ActivityController<PlayerActivity> c;

    @Before public void start() throws Exception {
        streams = new Streams();
        page = new Page();
        // Listening before any play is required, because events are matched by the addListener ids
        // stored here.
        page.listen("progress", "closed");
    }

    @After public void stop() {
        // Tests that already closed the player, or that it finished and destroyed, are not taken
        // through the lifecycle again.
        if (c != null && !c.get().isDestroyed()) close();
        // Drops any decoder list built while a test's aacDecoder codec was present, so the next
        // test starts from the device's usual decoders.
        MediaCodecUtil.clearDecoderInfoCache();
        streams.close();
    }

    private PlayerActivity play(Object... keysAndValues) throws Exception {
        // Closing the previous player first means a test that plays twice, as messagesUntilFatal
        // callers do, has one player at a time.
        if (c != null && !c.get().isDestroyed()) close();
        JSONObject o = new JSONObject();
        // Keys sit at even indexes and values at the odd ones. For example play("urls", a, "live",
        // true) gives {"urls":a,"live":true}, while an odd count throws when the last value is
        // read.
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        c = page.play(o);
        return c.get();
    }

    private PlayerView view() { return (PlayerView) Page.part(c.get(), 0); }
    private Player player() { return view().getPlayer(); }
    private String msg() { return Page.shown(c.get(), 2); }
    private String info() { return Page.shown(c.get(), 3); }
    /** Waits until the player is ready, as the controller that it first shows times out. */
    private void ready() {
        page.waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        view().hideController();
    }
    /**
     * The steps Android takes when an activity goes away. destroy is what leads the plugin to send
     * the closed event.
     */
    private void close() { c.pause().stop().destroy(); }

    private void key(int k) {
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
    }

    @Test public void playsThePayloadFromItsResumePosition() throws Exception {
        // resume is in seconds, so 60.5 expects a position of at least 60 500 ms. The info strip
        // joins title and sub with a newline, and ua is expected as the User-Agent of the playlist
        // request.
        play("urls", streams.urls("/hls/120.m3u8"), "title", "News", "sub", "Evening", "ua", "TestUA/1", "resume", 60.5);
        assertEquals("News\nEvening", info());
        ready();
        assertTrue(player().getCurrentPosition() >= 60_500);
        assertTrue(streams.requests.contains("/hls/120.m3u8 TestUA/1"));
    }

    @Test public void playsM3u8AsHls() throws Exception {
        // /hls/1.m3u8 is a one-second VOD, so the player finishing marks its end. Its segment is
        // expected with the user agent used when a payload gives no ua.
        PlayerActivity a = play("urls", streams.urls("/hls/1.m3u8"));
        page.waitFor(a::isFinishing);
        assertTrue(streams.requests.toString(), streams.requests.contains("/seg.aac VLC/3.0.20 LibVLC/3.0.20"));
    }

    @Test public void closesWithoutPayloadAndTellsOfNoUrl() throws Exception {
        // With no payload held by the plugin, the activity is expected to finish at once during
        // setup.
        NativePlayerPlugin.pending = null;
        assertTrue(Robolectric.buildActivity(PlayerActivity.class).setup().get().isFinishing());
        play("urls", new JSONArray(), "title", "Empty");
        assertEquals("No stream URL.", msg());
    }

    @Test public void movesToTheNextUrlOnError() throws Exception {
        // The 404 from the first URL is expected to move playback to the second URL without
        // leaving a message shown.
        PlayerActivity a = play("urls", streams.urls("/status/404", "/hls/1.m3u8"));
        page.waitFor(a::isFinishing);
        assertTrue(streams.requests.contains("/hls/1.m3u8 VLC/3.0.20 LibVLC/3.0.20"));
        assertEquals("", msg());
    }

    /** Plays one URL until a fatal message shows, and returns every message shown on the way. */
    private Set<String> messagesUntilFatal(boolean live, String url) throws Exception {
        play("urls", new JSONArray().put(url), "live", live);
        // Distinct messages in the order they first appeared. The callback polls msg once per
        // check, so a message shown only between checks would be missed.
        Set<String> seen = new LinkedHashSet<>();
        page.waitFor(() -> {
            seen.add(msg());
            return msg().endsWith("Press OK to retry · Back to exit");
        });
        // "" stands for no message shown and is not counted.
        seen.remove("");
        return seen;
    }

    @Test public void reconnectsTwiceOnServerAndNetworkErrorsThenTellsWhy() throws Exception {
        // A VOD 503 is expected to show two reconnect attempts, then the fatal text, each once.
        Set<String> seen = messagesUntilFatal(false, streams.url("/status/503"));
        assertEquals("[Reconnecting… (1/2), Reconnecting… (2/2), Server error (503). The channel may be down right now."
            + "\n\nPress OK to retry · Back to exit]", seen.toString());
        int closedPort;
        // Binding port 0 and closing the socket gives a port with nothing listening, so the
        // connection is refused. That failure is a network error, not an HTTP status.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        seen = messagesUntilFatal(false, "http://127.0.0.1:" + closedPort + "/a.wav");
        assertTrue(seen.toString(), seen.contains("Reconnecting… (2/2)"));
        assertTrue(msg().startsWith("The stream is offline or the connection is too slow."));
    }

    @Test public void liveReconnectsOnAnyErrorButA404() throws Exception {
        // For live, a 403 is expected to be retried twice before its fatal text, while a 404 shows
        // only the fatal text, as one message.
        Set<String> seen = messagesUntilFatal(true, streams.url("/status/403"));
        assertTrue(seen.toString(), seen.contains("Reconnecting… (2/2)"));
        assertTrue(msg().startsWith("The server refused the stream (HTTP 403).\nThe account is probably in use"));
        seen = messagesUntilFatal(true, streams.url("/status/404"));
        assertEquals(1, seen.size());
        assertTrue(msg().startsWith("This stream is not available on the server (404)."));
    }

    @Test public void vodShowsOtherErrorsAtOnce() throws Exception {
        assertEquals(1, messagesUntilFatal(false, streams.url("/status/401")).size());
        assertTrue(msg().startsWith("The server refused the stream (HTTP 401)."));
        // /status/200 answers 200 with an empty body, which is expected to give the generic
        // can't-play message.
        assertEquals(1, messagesUntilFatal(false, streams.url("/status/200")).size());
        assertTrue(msg().startsWith("Can't play this stream."));
        // A device whose AAC decoder fails on the stream, as a MediaCodec does.
        Page.aacDecoder((in, out) -> {
            IllegalStateException e = new IllegalStateException("bad frame");
            // The stack trace is set so the exception appears thrown from MediaCodec's
            // queueInputBuffer, the case the player is expected to report as a decoding problem.
            e.setStackTrace(new StackTraceElement[] {new StackTraceElement("android.media.MediaCodec", "queueInputBuffer", null, -1)});
            throw e;
        });
        assertEquals(1, messagesUntilFatal(false, streams.url("/hls/1.m3u8")).size());
        assertTrue(msg().startsWith("This device can't decode this video format."));
    }

    @Test public void liveCatchesUpWhenBehindTheWindow() throws Exception {
        // This decoder fills each output buffer with zeros, up to 4096 bytes, so the stream
        // actually plays. /behind.m3u8 then jumps its window at every load, leaving the player
        // behind.
        Page.aacDecoder((in, out) -> out.put(new byte[Math.min(out.remaining(), 4096)]));
        play("urls", streams.urls("/behind.m3u8"), "live", true);
        // Attached right after play, so it counts the behind-window errors that come while
        // playing.
        List<Integer> errors = Page.errors(player());
        page.waitFor(() -> errors.size() == 2);
        assertEquals(List.of(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW), errors);
        // Two behind-window errors with no message shown means the player got back to the live
        // edge each time without reporting it.
        assertEquals("", msg());
    }

    @Test public void okRetriesAfterAFatalError() throws Exception {
        messagesUntilFatal(false, streams.url("/status/404"));
        int asked = streams.requests.size();
        // OK after a fatal error is expected to clear the message and request the stream again,
        // which shows as a new server request.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("", msg());
        page.waitFor(() -> streams.requests.size() > asked);
    }

    @Test public void zapsThroughChannelsAndWraps() throws Exception {
        // Each channel has c, a number, and n, a name. It has either u, its own URLs, or i, an id
        // put in place of {id} in each tpl URL. Channel Two has i "7", so /hls/1{id}.m3u8 gives
        // /hls/17.m3u8.
        JSONArray channels = new JSONArray()
            .put(new JSONObject().put("c", "1").put("n", "One").put("u", streams.urls("/hls/120.m3u8")))
            .put(new JSONObject().put("c", "2").put("n", "Two").put("i", "7"));
        play("urls", streams.urls("/hls/120.m3u8"), "live", true, "channels", channels, "index", 0,
            "tpl", new JSONArray().put(streams.url("/hls/1{id}.m3u8")));
        ready();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The info strip shows the channel number and name separated by two spaces.
        assertEquals("2  Two", info());
        assertTrue(player().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/hls/17.m3u8"));
        // With two channels, each key moves to the other one: from index 1 to 0, then back to 1.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("1  One", info());
        assertTrue(player().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/hls/120.m3u8"));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("2  Two", info());
        close();
        // The closed event carries the channel index playing at close, 1 here.
        assertTrue(page.awaitEvent("closed").contains("\"index\":1"));
    }

    @Test public void vodSeeksTenSecondsUpToOneBeforeTheEnd() throws Exception {
        // A 120 s VOD resumed at 115 s and paused, so the position changes only through keys.
        // Right gives 115 + 10 = 125, capped at 119 000 ms, one second before the end. Rewind
        // gives 109 000, and fast forward goes back up to the cap.
        play("urls", streams.urls("/hls/120.m3u8"), "resume", 115);
        ready();
        player().setPlayWhenReady(false);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(119_000, player().getCurrentPosition());
        // The controller is hidden between keys, so each key meets the same hidden state.
        view().hideController();
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(109_000, player().getCurrentPosition());
        view().hideController();
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(119_000, player().getCurrentPosition());
    }

    @Test public void liveLeftAndRightShowTheInfoStrip() throws Exception {
        play("urls", streams.urls("/hls/120.m3u8"), "live", true, "title", "Live one");
        ready();
        // Waits for the info strip shown at start to hide, so the left key is what brings it back.
        page.waitFor(() -> info().isEmpty());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Live one", info());
    }

    @Test public void menuAndInfoCycleTheAspect() throws Exception {
        play("urls", streams.urls("/hls/120.m3u8"));
        // The aspect cycles Fit, Zoom, Fill and back to Fit. MENU and INFO both step it, and
        // MENU's steps are named on the info strip.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("Aspect: Zoom", info());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view().getResizeMode());
        key(KeyEvent.KEYCODE_INFO);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view().getResizeMode());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("Aspect: Fit", info());
    }

    @Test public void playbackKeysOkAndBack() throws Exception {
        PlayerActivity a = play("urls", streams.urls("/hls/120.m3u8"));
        ready();
        // Play/pause is expected to pause and show the controller.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().getPlayWhenReady());
        page.waitFor(view()::isControllerFullyVisible);
        // BACK with the controller showing only hides it, and the activity stays open.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(view().isControllerFullyVisible());
        assertFalse(a.isFinishing());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        page.waitFor(view()::isControllerFullyVisible);
        view().hideController();
        // With the controller hidden, BACK finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test public void reportsProgressPausesInTheBackgroundAndReportsTheClose() throws Exception {
        // index is not used for playback here. It is expected back unchanged in the closed event.
        play("urls", streams.urls("/hls/120.m3u8"), "index", 3);
        ready();
        page.awaitEvent("progress", "\"position\":");
        // Pausing the activity, as when the app goes to the background, is expected to stop
        // playback.
        c.pause();
        assertFalse(player().getPlayWhenReady());
        c.stop().destroy();
        String closed = page.awaitEvent("closed");
        // duration is reported in whole seconds, 120 for the 120 s playlist, and ended is false
        // because playback was stopped before the end.
        assertTrue(closed, closed.contains("\"duration\":120,\"index\":3,\"ended\":false"));
    }

    @Test public void aVodThatEndsClosesWithEnded() throws Exception {
        // /wav/1 is a one-second tone, so the VOD ends quickly and the activity finishes by
        // itself.
        PlayerActivity a = play("urls", streams.urls("/wav/1"));
        page.waitFor(a::isFinishing);
        close();
        assertTrue(page.awaitEvent("closed").contains("\"ended\":true"));
    }
}
