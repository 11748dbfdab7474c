/*
 * Checks the inline preview that the page's preview, previewRect and stopPreview calls put over
 * the WebView. The page gives its rectangle in page pixels, and the test expects a PlayerView in
 * the WebView's parent sized and placed at twice those values, the xhdpi density, offset by the
 * WebView's own Y. Each test starts a stream server and Page and listens for the three preview
 * events. Afterwards any preview left is stopped, the decoder list is reset and the server stops.
 */
package com.ixvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

// The inline preview over the WebView, as the page's calls drive it; density 2 (xhdpi).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PreviewTest {
    private Streams streams;
    private Page page;
    /**
     * The preview is looked up among the siblings of this WebView.
     */
    private WebView webView;

    @Before public void start() throws Exception {
        streams = new Streams();
        page = new Page();
        page.listen("previewReady", "previewError", "previewTap");
        webView = page.activity().getBridge().getWebView();
    }

    @After public void stop() throws Exception {
        // Stopping a leftover preview keeps its player from playing on while the server shuts
        // down.
        if (view() != null) page.answer("stopPreview", new JSONObject());
        MediaCodecUtil.clearDecoderInfoCache();
        streams.close();
    }

    /**
     * Page pixels, before the density is applied.
     */
    private JSONObject rect(int x, int y, int w, int h) throws Exception {
        return new JSONObject().put("x", x).put("y", y).put("w", w).put("h", h);
    }

    private String preview(JSONObject rect, String... paths) throws Exception {
        // put adds to the rect object in place, so the one object carries the rectangle, urls and
        // ua in a single call.
        return page.answer("preview", rect.put("urls", streams.urls(paths)).put("ua", "PreviewUA"));
    }

    /** The preview's PlayerView in the WebView's parent, or null. */
    private PlayerView view() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof PlayerView) return (PlayerView) parent.getChildAt(i);
        return null;
    }

    @Test public void previewPlaysOverTheWebViewInDevicePixels() throws Exception {
        // Worked numbers: x is 10 × 2 = 20, y is 20 × 2 + 30 = 70 with the WebView at Y 30, width
        // 160 × 2 = 320 and height 90 × 2 = 180.
        webView.setY(30);
        assertTrue(preview(rect(10, 20, 160, 90), "/hls/120.m3u8").contains("\"success\":true"));
        page.awaitEvent("previewReady");
        PlayerView v = view();
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(320, v.getLayoutParams().width);
        assertEquals(180, v.getLayoutParams().height);
        assertEquals(20f, v.getX(), 0f);
        assertEquals(70f, v.getY(), 0f);
        assertTrue(streams.requests.contains("/hls/120.m3u8 PreviewUA"));
    }

    @Test public void previewTriesEachUrlThenReportsTheError() throws Exception {
        // A 404 on the first URL is expected to move quietly to the second, which plays with no
        // error event.
        preview(rect(0, 0, 160, 90), "/status/404", "/hls/120.m3u8");
        page.awaitEvent("previewReady");
        assertNull(page.findEvent("previewError"));
        // With every URL failing, the error event is expected only after the last URL, the 503,
        // has been requested.
        preview(rect(0, 0, 160, 90), "/status/404", "/status/503");
        page.awaitEvent("previewError", "\"code\":2004");
        assertTrue(streams.requests.toString(), streams.requests.contains("/status/503 PreviewUA"));
    }

    @Test public void previewCatchesUpWhenBehindTheLiveWindow() throws Exception {
        Page.aacDecoder((in, out) -> out.put(new byte[Math.min(out.remaining(), 4096)]));
        // The 404 URL after /behind.m3u8 is never requested, because behind-window errors are
        // handled on the same URL rather than by moving on.
        preview(rect(0, 0, 160, 90), "/behind.m3u8", "/status/404");
        List<Integer> errors = Page.errors(view().getPlayer());
        page.waitFor(() -> errors.size() == 2);
        assertEquals(List.of(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW), errors);
        assertFalse(streams.requests.toString().contains("/status/404"));
    }

    @Test public void tapIsSentAndZeroSizeHides() throws Exception {
        preview(rect(0, 0, 160, 90), "/hls/120.m3u8");
        // A click on the preview is expected to come back to the page as a previewTap event.
        view().performClick();
        page.awaitEvent("previewTap");
        // A zero-size rectangle hides the preview as GONE but leaves the view attached.
        page.answer("previewRect", rect(0, 0, 0, 0));
        assertEquals(View.GONE, view().getVisibility());
    }

    @Test public void urlsThatAreNoArrayAreRejected() throws Exception {
        // urls given as a string rather than an array is expected to fail the call and create no
        // preview.
        String answer = page.answer("preview", rect(0, 0, 160, 90).put("urls", "http://127.0.0.1/a.wav"));
        assertTrue(answer, answer.contains("\"success\":false"));
        assertNull(view());
    }

    @Test public void previewRectMovesStopPreviewAndPlayRelease() throws Exception {
        // Moving when there is no preview still succeeds and creates nothing.
        assertTrue(page.answer("previewRect", rect(1, 1, 1, 1)).contains("\"success\":true"));
        assertNull(view());
        preview(rect(0, 0, 160, 90), "/hls/120.m3u8");
        // With the WebView at Y 0, x is 50 × 2 = 100, y is 40 × 2 = 80 and width is 100 × 2 = 200.
        page.answer("previewRect", rect(50, 40, 100, 60));
        assertEquals(100f, view().getX(), 0f);
        assertEquals(80f, view().getY(), 0f);
        assertEquals(200, view().getLayoutParams().width);
        // The player is kept before stopping, since after stopPreview the view is gone and only
        // this reference can show it was released.
        Player player = view().getPlayer();
        page.answer("stopPreview", new JSONObject());
        assertNull(view());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());

        preview(rect(0, 0, 160, 90), "/hls/120.m3u8");
        assertNotNull(view());
        // A full-screen play call, even one with no URLs, is expected to remove the preview.
        page.answer("play", new JSONObject().put("urls", new JSONArray()));
        assertNull(view());
    }

    @Test public void appPausePausesResumeResumesDestroyReleases() throws Exception {
        preview(rect(0, 0, 160, 90), "/hls/120.m3u8");
        Player player = view().getPlayer();
        // The preview follows the app's lifecycle: pause and resume switch playWhenReady, and
        // destroy removes the view and leaves the player idle.
        page.app.pause();
        assertFalse(player.getPlayWhenReady());
        page.app.resume();
        assertTrue(player.getPlayWhenReady());
        page.app.pause().stop().destroy();
        assertNull(view());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
