/*
 * Plays one stream full screen from the JSON left in NativePlayerPlugin.pending, closing at once
 * if none is there or it fails to parse. onCreate parses the payload, builds the view tree and an
 * ExoPlayer, then startItem() loads urls[urlIdx]; the player listener drives the spinner and
 * routes failures to handleError(), which walks the URL list, schedules reconnects and finally
 * shows a reason. Key handling zaps channels for live streams, seeks on-demand ones and cycles
 * aspect modes. savePos() samples the position, which is reported every five seconds for non-live
 * content and sent with the channel index and ended flag as a closed event from onDestroy().
 */
package com.ixvolix.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Native ExoPlayer (Media3) full-screen player, fed by the payload NativePlayerPlugin.play() parks
// in NativePlayerPlugin.pending.
public class PlayerActivity extends AppCompatActivity {

    private PlayerView view;
    private ExoPlayer player;
    private ProgressBar loader;
    private TextView msg;       // centered error/retry message
    private TextView info;      // channel name / info strip
    /**
     * Main-looper handler for the progress tick, the info auto-hide and delayed reconnects;
     * onDestroy clears all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * live switches the error, key and progress policies.
     */
    private boolean live;
    private String title = "", sub = "", ua;
    private List<String> urls = new ArrayList<>();
    private int urlIdx = 0;
    /**
     * Reconnect attempts, reset to 0 when playback reaches READY, on zapping and on a manual
     * retry.
     */
    private int retries = 0;
    /**
     * Start position for on-demand items, also overwritten with the current position before a
     * reconnect.
     */
    private long resumeMs = 0;

    // Channel list + URL template for channel zapping
    private JSONArray channels;
    /**
     * URL templates containing {id}, used for channels that carry no explicit u array.
     */
    private List<String> tpl = new ArrayList<>();
    private int chIndex = 0;

    /**
     * ended goes out in the closed event; failed marks a shown fatal error so OK triggers a retry.
     */
    private boolean ended = false, failed = false;

    // Last known position/duration, reported to the web app.
    private long lastPos = 0, lastDur = 0;

    // Aspect/fit cycling: Fit -> Zoom -> Stretch.
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Posted by showInfo() so the strip hides 4 s after it appears.
     */
    private final Runnable hideInfo = () -> info.setVisibility(View.GONE);
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            // Live streams send no progress, but the tick keeps rescheduling itself every 5 s
            // until onDestroy removes it.
            if (player != null && !live) {
                savePos();
                JSObject p = new JSObject();
                p.put("position", lastPos / 1000.0);   // seconds
                p.put("duration", lastDur / 1000.0);
                NativePlayerPlugin.emit("progress", p);
            }
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draws edge to edge and hides the status and navigation bars; a swipe brings them back
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ic.hide(WindowInsetsCompat.Type.systemBars());
        ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        try {
            String data = NativePlayerPlugin.pending;
            // Without a payload there is nothing to play, so the activity closes immediately.
            if (data == null) { finish(); return; }
            JSONObject o = new JSONObject(data);
            live   = o.optBoolean("live", false);
            title  = o.optString("title", "");
            sub    = o.optString("sub", "");
            ua     = o.optString("ua", "VLC/3.0.20 LibVLC/3.0.20");
            // resume arrives in seconds: 12.5 becomes 12500 ms.
            resumeMs = (long) (o.optDouble("resume", 0) * 1000);
            // toList() turns a missing array into an empty list, so urls is never null and
            // startItem() shows No stream URL instead.
            urls = toList(o.optJSONArray("urls"));
            channels = o.optJSONArray("channels");
            tpl = toList(o.optJSONArray("tpl"));
            chIndex = o.optInt("index", 0);
        } catch (Exception e) { finish(); return; }

        buildUi();
        try {
            // A failure while building the player or loading the first item shows a message and
            // skips the info strip and progress tick.
            buildPlayer();
            startItem();
        } catch (Throwable t) {   // never die silently — show the reason
            showError("Player error: " + t.getMessage() + "\n\nPress Back");
            return;
        }
        showInfo(title, sub);
        handler.postDelayed(progressTick, 5000);
    }

    private static List<String> toList(JSONArray a) {
        List<String> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optString(i));
        return l;
    }

    /**
     * Converts dp to pixels for the current density, truncating toward zero.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        view = new PlayerView(this);
        view.setKeepScreenOn(true);
        view.setControllerShowTimeoutMs(4000);
        view.setShowSubtitleButton(true);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER); // we drive our own spinner
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Shown by startItem() and while buffering, hidden by showError() and any other player
        // state.
        loader = new ProgressBar(this);
        root.addView(loader, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        msg = new TextView(this);
        msg.setTextColor(0xFFFFFFFF);
        msg.setTextSize(16);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(dp(24), dp(16), dp(24), dp(16));
        android.graphics.drawable.GradientDrawable mbg = new android.graphics.drawable.GradientDrawable();
        mbg.setColor(0xCC000000);
        mbg.setCornerRadius(dp(12));
        msg.setBackground(mbg);
        msg.setVisibility(View.GONE);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mlp.leftMargin = mlp.rightMargin = dp(40);
        root.addView(msg, mlp);

        info = new TextView(this);
        info.setTextColor(0xFFFFFFFF);
        info.setTextSize(18);
        info.setPadding(dp(18), dp(12), dp(18), dp(12));
        android.graphics.drawable.GradientDrawable ibg = new android.graphics.drawable.GradientDrawable();
        ibg.setColor(0xB3000000);
        ibg.setCornerRadius(dp(10));
        info.setBackground(ibg);
        info.setVisibility(View.GONE);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        ilp.topMargin = dp(24);
        ilp.leftMargin = dp(24);
        root.addView(info, ilp);

        setContentView(root);
    }

    private void buildPlayer() {
        // false selects the larger full-screen buffer sizes in Players.create().
        player = Players.create(this, ua, false);
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // Any state other than BUFFERING hides the spinner, including IDLE after an error.
                loader.setVisibility(s == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // Reaching READY restores the retry budget and clears any message, so each later
                // failure gets two fresh reconnects.
                if (s == Player.STATE_READY) { retries = 0; failed = false; msg.setVisibility(View.GONE); }
                // On-demand content that plays to the end closes the player; live content never
                // finishes this way.
                if (s == Player.STATE_ENDED && !live) { ended = true; savePos(); finish(); }
            }
            @Override public void onPlayerError(PlaybackException e) { handleError(e); }
        });
    }

    private void startItem() {
        // urlIdx stays in range because every caller resets it to 0 or advances it only while it
        // is below the last index.
        if (urls.isEmpty()) { showError("No stream URL."); return; }
        msg.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        String u = urls.get(urlIdx);
        // The resume position applies only to on-demand items; live ones start at the default
        // position.
        if (!live && resumeMs > 0) player.setMediaItem(Players.item(u), resumeMs);
        else player.setMediaItem(Players.item(u));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    // Error policy: catch up when behind the live window, fall back to the next URL, then retry a
    // couple of times before showing the reason.
    private void handleError(PlaybackException e) {
        // Re-prepares the current URL at the live edge without touching urlIdx or retries.
        if (live && e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition(); player.prepare(); return;
        }
        // Each error first moves to the next URL; reconnects are considered only after the last
        // one fails.
        if (urlIdx < urls.size() - 1) { urlIdx++; startItem(); return; }   // try next URL variant

        // 0 when no HTTP response code is in the cause chain, which makes both the 404 and the
        // 500-and-up tests false.
        int code = httpCode(e);
        boolean httpIssue = code >= 500 || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        // Auto-reconnect for live streams and for network/server errors, never on a 404.
        if ((live || httpIssue) && code != 404 && retries < 2) {
            // Example: a live stream with two URLs fails on URL 0, moves to URL 1, fails again and
            // schedules attempt 1/2, which restarts at URL 0 after 3 s; once attempt 2 also runs
            // through the list, the reason is shown.
            retries++;
            showMsg("Reconnecting… (" + retries + "/2)");
            // On-demand playback resumes from where it failed, clamped at 0.
            if (!live) resumeMs = Math.max(0, player.getCurrentPosition());
            handler.postDelayed(() -> { urlIdx = 0; startItem(); }, 3000);
            return;
        }
        // Marks the fatal state so OK in dispatchKeyEvent() restarts from URL 0 with a fresh retry
        // budget.
        failed = true;
        String reason;
        // HTTP codes are checked before Media3 error ranges; 4000 to 4999 are its decoding errors
        // and 2000 to 2999 its I/O errors.
        if (code == 401 || code == 403 || code == 458 || code == 509) reason =
                "The server refused the stream (HTTP " + code + ").\nThe account is probably in use on another device – connection limit reached.";
        else if (code == 404) reason = "This stream is not available on the server (404).";
        else if (code >= 500) reason = "Server error (" + code + "). The channel may be down right now.";
        else if (e.errorCode >= 4000 && e.errorCode < 5000) reason = "This device can't decode this video format.";
        else if (e.errorCode >= 2000 && e.errorCode < 3000) reason = "The stream is offline or the connection is too slow.";
        else reason = "Can't play this stream.";
        showError(reason + "\n\nPress OK to retry · Back to exit");
    }

    /**
     * Walks the cause chain and returns the response code of the first
     * InvalidResponseCodeException, or 0 if there is none.
     */
    private static int httpCode(Throwable t) {
        while (t != null) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
            t = t.getCause();
        }
        return 0;
    }

    private void showMsg(String s) { msg.setText(s); msg.setVisibility(View.VISIBLE); }
    /**
     * showMsg alone leaves the spinner running, as reconnect messages do; showError hides it.
     */
    private void showError(String s) { loader.setVisibility(View.GONE); showMsg(s); }

    private void showInfo(String main, String small) {
        // A null or empty second line shows only the main text.
        info.setText((small == null || small.isEmpty()) ? main : main + "\n" + small);
        info.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the 4 s timer on every call.
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, 4000);
    }

    private void zap(int dir) {
        // Without a channel list zapping does nothing, so on-demand playback ignores channel keys.
        if (channels == null || channels.length() == 0) return;
        int n = channels.length();
        // Double modulo wraps in both directions: with 5 channels at index 0, dir -1 gives ((-1 %
        // 5) + 5) % 5 = 4.
        chIndex = ((chIndex + dir) % n + n) % n;
        JSONObject c = channels.optJSONObject(chIndex);
        // A non-object entry leaves chIndex on the new value but keeps the current stream.
        if (c == null) return;
        // Either explicit URLs, or the templates filled in with the channel id.
        if (c.has("u")) {
            urls = toList(c.optJSONArray("u"));
        } else {
            urls = new ArrayList<>();
            String id = c.optString("i");
            // Each template becomes one fallback URL, in template order.
            for (String t : tpl) urls.add(t.replace("{id}", id));
        }
        title = c.optString("n", "");
        urlIdx = 0; retries = 0; failed = false;
        startItem();
        // The c value is shown before the name; sub stays as given in the original payload.
        showInfo(c.optString("c", "") + "  " + title, sub);
    }

    private void seekBy(long deltaMs) {
        // Example: at 58 s of a 60 s item, +10 s gives 68 s, clamped to 59 s; an unknown duration
        // is negative, so no upper clamp applies.
        long pos = Math.max(0, player.getCurrentPosition() + deltaMs);
        long dur = player.getDuration();
        if (dur > 0) pos = Math.min(pos, dur - 1000);
        player.seekTo(pos);
        view.showController();
    }

    private void cycleResize() {
        // resizeMode then indexes modes and names; from Stretch (2) the next press wraps to Fit
        // (0).
        resizeMode = (resizeMode + 1) % 3;
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
        String[] names = {"Fit", "Zoom", "Stretch"};
        view.setResizeMode(modes[resizeMode]);
        showInfo("Aspect: " + names[resizeMode], "");
    }

    // Remote/D-pad: D-pad keys are only taken over while the controller is hidden, so they still
    // reach the controller when it is visible.
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down events are handled; key-up and other actions go straight to super.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            int k = e.getKeyCode();
            boolean ctrlVisible = view.isControllerFullyVisible();

            // Retry after a fatal error.
            if (failed && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER))
                { retries = 0; urlIdx = 0; failed = false; startItem(); return true; }

            // Channel keys always zap.
            if (k == KeyEvent.KEYCODE_CHANNEL_UP) { zap(-1); return true; }
            // Channel up steps to the previous index and channel down to the next, matching D-pad
            // up and down for live streams.
            if (k == KeyEvent.KEYCODE_CHANNEL_DOWN) { zap(1); return true; }

            if (live && !ctrlVisible) {
                if (k == KeyEvent.KEYCODE_DPAD_UP) { zap(-1); return true; }
                if (k == KeyEvent.KEYCODE_DPAD_DOWN) { zap(1); return true; }
                // Left and right only show the channel strip again for live streams.
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT)
                    { showInfo(title, sub); return true; }
            }
            // On-demand streams use left and right, or the media seek keys, for 10 s jumps.
            if (!live && !ctrlVisible) {
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_MEDIA_REWIND)
                    { seekBy(-10_000); return true; }
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                    { seekBy(10_000); return true; }
            }
            // Menu and info cycle the aspect mode in any state.
            if (k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_INFO) { cycleResize(); return true; }
            if (k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Toggles the requested play state rather than checking whether playback is
                // actually running.
                player.setPlayWhenReady(!player.getPlayWhenReady());
                view.showController();
                return true;
            }
            // OK shows the controller; the focused button handles its own click.
            if (!ctrlVisible && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER))
                { view.showController(); return true; }
            // Back closes the controller first, not the whole player.
            if (ctrlVisible && k == KeyEvent.KEYCODE_BACK)
                { view.hideController(); return true; }
        }
        // Unhandled keys, including Back with the controller hidden, fall through so the default
        // handling closes the activity.
        return super.dispatchKeyEvent(e);
    }

    private void savePos() {
        if (player == null) return;
        long dur = player.getDuration();
        lastPos = player.getCurrentPosition();
        // An unknown duration is reported as 0.
        lastDur = (dur == C.TIME_UNSET) ? 0 : dur;
    }

    /**
     * While finishing, playback is left running because onDestroy releases the player; otherwise
     * it pauses in the background.
     */
    @Override protected void onPause() { super.onPause(); if (player != null) { savePos(); if (!isFinishing()) player.setPlayWhenReady(false); } }

    // Hand the final position back to the web app.
    @Override
    protected void onDestroy() {
        // Stops the progress tick, the info hide and any pending reconnect before the player is
        // released.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            savePos();
            JSObject r = new JSObject();
            r.put("position", lastPos / 1000.0);
            r.put("duration", lastDur / 1000.0);
            r.put("index", chIndex);
            r.put("ended", ended);
            // Sent before release; index tells the web app which channel was last zapped to.
            NativePlayerPlugin.emit("closed", r);
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
