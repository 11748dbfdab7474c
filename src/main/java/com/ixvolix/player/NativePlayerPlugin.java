/*
 * Bridges a web app to native Media3 playback in two ways. play() stores the call's JSON in the
 * static pending field and starts PlayerActivity, which reads it on startup and reports back
 * through the static emit() via the instance captured in load(). preview(), previewRect() and
 * stopPreview() manage one inline PlayerView and its ExoPlayer on the UI thread: place() creates
 * and positions the view, the player is built once and reused, and releasePreview() drops both so
 * the next preview() starts fresh. Host pause and resume toggle preview playback.
 */
package com.ixvolix.player;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

// Native Media3 playback for the web app: a full-screen PlayerActivity plus an inline preview view
// positioned over the WebView.
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    // The JS payload of play(), parked here for PlayerActivity to read on startup.
    static volatile String pending;

    /**
     * Set in load(); emit() reads it, so events from PlayerActivity are dropped while it is still
     * null.
     */
    private static NativePlayerPlugin instance;

    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    /**
     * Candidate URLs for the current preview, tried in order; previewIdx points at the one playing
     * and only moves forward on playback errors.
     */
    private final List<String> previewUrls = new ArrayList<>();
    private int previewIdx = 0;

    // Let PlayerActivity reach the plugin so it can emit position/progress/close events back to JS.
    @Override
    public void load() { instance = this; }

    @PluginMethod
    public void play(PluginCall call) {
        // Each play() overwrites the previous payload; PlayerActivity reads whatever is stored
        // when it is created.
        pending = call.getData().toString();
        getActivity().runOnUiThread(() -> {
            releasePreview();   // release the preview before launching the full-screen player
            getActivity().startActivity(new Intent(getContext(), PlayerActivity.class));
            call.resolve();
        });
    }

    // ---- inline in-app preview (native video placed over the WebView) ----

    @PluginMethod
    public void preview(PluginCall call) {
        List<String> urls = new ArrayList<>();
        try {
            // A missing array or a non-string entry throws here, so the call is rejected with
            // "urls" before any UI work.
            JSArray a = call.getArray("urls");
            for (int i = 0; i < a.length(); i++) urls.add(a.getString(i));
        } catch (Exception e) { call.reject("urls"); return; }

        final String ua = call.getString("ua", "");
        final double x = call.getDouble("x", 0.0), y = call.getDouble("y", 0.0);
        final double w = call.getDouble("w", 0.0), h = call.getDouble("h", 0.0);

        getActivity().runOnUiThread(() -> {
            // place() runs first because it creates previewView on the first call, and setPlayer
            // below needs that view.
            place(x, y, w, h);
            // Later preview() calls reuse the existing player and only replace the URL list and
            // index.
            if (previewPlayer == null) {
                previewPlayer = Players.create(getContext(), ua, true);  // short-buffer preview player
                previewPlayer.addListener(new Player.Listener() {
                    @Override public void onPlaybackStateChanged(int s) {
                        if (s == Player.STATE_READY) notifyListeners("previewReady", new JSObject());
                    }
                    @Override public void onPlayerError(PlaybackException e) {
                        if (previewPlayer == null) return;
                        // Falling behind the live window jumps to the live edge and re-prepares
                        // the same URL without using up a fallback URL.
                        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) { previewPlayer.seekToDefaultPosition(); previewPlayer.prepare(); return; }
                        // Example with three URLs: errors move previewIdx 0 to 1 to 2, and the
                        // next error sends previewError with the Media3 error code.
                        if (previewIdx < previewUrls.size() - 1) { previewIdx++; startPreview(); }
                        else { JSObject o = new JSObject(); o.put("code", e.errorCode); notifyListeners("previewError", o); }
                    }
                });
                previewView.setPlayer(previewPlayer);
            }
            // Reset even when the player already exists, so a new preview always begins at its
            // first URL.
            previewUrls.clear();
            previewUrls.addAll(urls);
            previewIdx = 0;
            startPreview();
            call.resolve();
        });
    }

    @PluginMethod
    public void previewRect(PluginCall call) {
        final double x = call.getDouble("x", 0.0), y = call.getDouble("y", 0.0);
        final double w = call.getDouble("w", 0.0), h = call.getDouble("h", 0.0);
        // Only moves an existing view; before preview() it just resolves.
        getActivity().runOnUiThread(() -> { if (previewView != null) place(x, y, w, h); call.resolve(); });
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        getActivity().runOnUiThread(() -> { releasePreview(); call.resolve(); });
    }

    private void startPreview() {
        // An empty URL list leaves the player idle, yet preview() still resolves.
        if (previewPlayer == null || previewUrls.isEmpty()) return;
        previewPlayer.setMediaItem(Players.item(previewUrls.get(previewIdx)));
        previewPlayer.prepare();
        previewPlayer.setPlayWhenReady(true);
    }

    // Position a native PlayerView where the JS reports the preview area (CSS px -> device px,
    // offset by the WebView's origin).
    private void place(double x, double y, double w, double h) {
        WebView wv = getBridge().getWebView();
        float d = getContext().getResources().getDisplayMetrics().density;
        if (previewView == null) {
            previewView = new PlayerView(getContext());
            previewView.setUseController(false);
            previewView.setShutterBackgroundColor(0xFF000000);
            previewView.setBackgroundColor(0xFF000000);
            previewView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            previewView.setFocusable(false);
            // Taps on the inline video are reported to the web app.
            previewView.setOnClickListener(v -> notifyListeners("previewTap", new JSObject()));
            ((ViewGroup) wv.getParent()).addView(previewView,
                new ViewGroup.LayoutParams((int) (w * d), (int) (h * d)));
        }
        // Example: density 2.75 and w=320 CSS px give 880 device px; x=100 places the view 275 px
        // right of the WebView's left edge.
        ViewGroup.LayoutParams lp = previewView.getLayoutParams();
        lp.width = (int) (w * d);
        lp.height = (int) (h * d);
        previewView.setLayoutParams(lp);
        previewView.setX(wv.getX() + (float) (x * d));
        previewView.setY(wv.getY() + (float) (y * d));
        // A zero or negative size hides the view instead of removing it, so a later previewRect()
        // can show it again.
        previewView.setVisibility((w > 0 && h > 0) ? View.VISIBLE : View.GONE);
        previewView.bringToFront();
    }

    private void releasePreview() {
        // Nulling both fields makes the next preview() build a new view and player.
        if (previewPlayer != null) { previewPlayer.release(); previewPlayer = null; }
        if (previewView != null) {
            ViewGroup p = (ViewGroup) previewView.getParent();
            if (p != null) p.removeView(previewView);
            previewView = null;
        }
    }

    @Override protected void handleOnPause() {
        super.handleOnPause();
        // Pauses the preview while the host is in the background; handleOnResume restarts it only
        // if a preview still exists.
        if (previewPlayer != null) previewPlayer.setPlayWhenReady(false);
    }
    @Override protected void handleOnResume() {
        super.handleOnResume();
        if (previewPlayer != null) previewPlayer.setPlayWhenReady(true);
    }
    @Override protected void handleOnDestroy() { releasePreview(); super.handleOnDestroy(); }

    // Called by PlayerActivity to push events to the web app; retained until a listener consumes them.
    static void emit(String name, JSObject data) {
        NativePlayerPlugin p = instance;
        if (p != null) p.notifyListeners(name, data, true);
    }
}
