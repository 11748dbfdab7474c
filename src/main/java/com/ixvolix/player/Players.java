package com.ixvolix.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

// Shared ExoPlayer factory (Media3). The inline preview and the full-screen player share one
// factory; only the LoadControl differs.
final class Players {
    private Players() {}

    /**
     * The preview flag selects only the LoadControl. User agent, timeouts, extractors and
     * renderers are the same for both players.
     */
    static ExoPlayer create(Context ctx, String ua, boolean preview) {
        // Use extension renderers when available, and fall back to other decoders on failure.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(ctx)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true);

        // Falls back to a default User-Agent when ua is null or empty. The connect timeout is 15 s
        // and the read timeout 30 s.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent((ua == null || ua.isEmpty()) ? "VLC/3.0.20 LibVLC/3.0.20" : ua)
            .setAllowCrossProtocolRedirects(true)   // follow http <-> https redirects
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000);

        // TS: accept non-IDR keyframes and detect access units.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        // Preview: smaller buffers. Full-screen: bigger lookahead.
        DefaultLoadControl load = preview
            ? new DefaultLoadControl.Builder()
                .setBufferDurationsMs(8000, 20000, 1500, 3000).build()
            : new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 60000, 2000, 4000).build();

        // Buffer arguments are min, max, needed to start, and needed after a rebuffer, all in ms.
        // The preview starts after 1.5 s and keeps 8–20 s, full screen starts after 2 s and keeps
        // 15–60 s. Audio focus is handled, and playback pauses when audio becomes noisy, such as
        // when headphones are unplugged.
        return new ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(http, extractors))
            .setLoadControl(load)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build();
    }

    // Build a MediaItem, marking .m3u8 URLs as HLS.
    static MediaItem item(String url) {
        MediaItem.Builder b = new MediaItem.Builder().setUri(url);
        // This is a substring match, so ".m3u8" anywhere in the URL, including the query, forces
        // HLS. Other URLs are left to DefaultMediaSourceFactory to infer.
        if (url.contains(".m3u8")) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        return b.build();
    }
}
