/*
 * Plays the web page's side of the bridge. The constructor sets the WebView package and runs
 * MainActivity through setup. call writes a bridge message in the shape the page's JavaScript uses
 * and posts it to the WebView's androidBridge interface. Replies and events come back as
 * JavaScript that the bridge evaluates on the main looper. They are seen only while waitFor runs
 * that looper task by task and record copies each new script into a list. await, awaitEvent and
 * find then search that list, so a listen call must come before any event is awaited.
 */
package com.ixvolix.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// The web page's part in a test: starts the app (MainActivity), posts the bridge messages that the
// page would post, and keeps every message that comes back to the page.
final class Page {
    /**
     * Tests also drive it themselves, for example pause, resume or destroy, to act as Android
     * would on the app.
     */
    final ActivityController<MainActivity> app;
    /**
     * Each distinct script the bridge evaluated, in the order it came. Only record adds to it, so
     * it grows only inside waitFor.
     */
    private final List<String> received = new ArrayList<>();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    /**
     * Compared by identity in record. The shadow keeps handing back the last script until a new
     * one is evaluated, and this keeps it from being counted twice.
     */
    private String lastJs;
    /**
     * Pre-incremented in call, so ids run "1", "2", … for the life of one Page.
     */
    private int callbackId;
    /**
     * Event name to the callback id of its addListener call. Events come back under that id, not
     * under their name.
     */
    private final Map<String, String> listeners = new HashMap<>();

    Page() {
        // The device's WebView package, which Capacitor's bridge checks at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup takes the activity through create, start and resume, so the bridge and its plugins
        // exist once the constructor returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    MainActivity activity() { return app.get(); }

    /** Posts a call to the NativePlayer plugin and returns its callback id. */
    String call(String method, JSONObject options) throws Exception {
        // Ids are strings because the page sends them as strings, and matching relies on the
        // quoted form "callbackId":"n".
        String id = String.valueOf(++callbackId);
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "NativePlayer").put("methodName", method).put("options", options);
        // The bridge's message handler is reached through the JavaScript interface the WebView
        // registered, which is the way the page itself posts.
        MessageHandler bridge = (MessageHandler) shadowOf(activity().getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        // Any reply is handled on the main looper and evaluated later, so nothing shows in
        // received until waitFor runs.
        bridge.postMessage(m.toString());
        return id;
    }

    /** Subscribes the page to events of the plugin; each comes back under its addListener call's id. */
    void listen(String... events) throws Exception {
        // Listening twice for the same event replaces the stored id with the later one, so only
        // events for the newer listener are matched.
        for (String e : events) listeners.put(e, call("addListener", new JSONObject().put("eventName", e)));
    }

    /** The first event of that name back to the page that holds all the given parts. */
    String awaitEvent(String event, String... parts) {
        List<String> all = new ArrayList<>(List.of(parts));
        // For an event that was never listened to, get returns null and the part becomes
        // "callbackId":"null", which no reply holds, so the wait times out.
        all.add("\"callbackId\":\"" + listeners.get(event) + "\"");
        return await(all.toArray(new String[0]));
    }

    /**
     * Unlike awaitEvent, this looks only at what has already come and returns null without running
     * the looper.
     */
    String findEvent(String event) { return find("\"callbackId\":\"" + listeners.get(event) + "\""); }

    /** The first message back to the page that holds all the given parts, once one has come. */
    String await(String... parts) {
        // A one-slot array lets the lambda hand out the message it found, since it cannot assign a
        // local variable.
        String[] found = new String[1];
        waitFor(() -> (found[0] = find(parts)) != null);
        return found[0];
    }

    /**
     * Returns the earliest matching message. With no parts it returns the first message, or null
     * if none has come.
     */
    String find(String... parts) {
        for (String js : received) {
            boolean all = true;
            for (String p : parts) all &= js.contains(p);
            if (all) return js;
        }
        return null;
    }

    /** Runs the main looper, in fake time, while ExoPlayer's and Capacitor's threads run in real time. */
    void waitFor(BooleanSupplier done) {
        // The limit is 20 seconds of wall time, since the fake clock below says nothing about how
        // long the real threads have taken.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; page got " + received.size() + ", the last: " + lastJs);
            // Task by task, so that each message to the page is seen; the clock moves on all the same.
            for (int i = 0; i < 50 && !main.isIdle() && !done.getAsBoolean(); i++) {
                main.runOneTask();
                record();
            }
            // Delayed main-looper work, such as timeouts and periodic reports, comes due only as
            // this fake clock moves, 20 ms per round.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // The 1 ms real sleep gives the player's and bridge's own threads time to post their
            // work to the main looper.
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private void record() {
        String js = shadowOf(activity().getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js != null && js != lastJs) { lastJs = js; received.add(js); }
    }

    /** Posts a call and returns what comes back to the page for it. */
    String answer(String method, JSONObject options) throws Exception {
        return await("\"callbackId\":\"" + call(method, options) + "\"");
    }

    /** Posts play, then launches PlayerActivity with the intent that the app started, as Android would. */
    ActivityController<PlayerActivity> play(JSONObject payload) throws Exception {
        // answer waits for the plugin's reply, so by then the plugin has asked Android to start
        // the player, and that intent is ready to be taken.
        answer("play", payload);
        return Robolectric.buildActivity(PlayerActivity.class, startedActivity()).setup();
    }

    /** PlayerActivity's parts: 0 the PlayerView, 1 the spinner, 2 the message, 3 the info strip. */
    static View part(PlayerActivity a, int i) {
        // Depends on the player's layout: the content view's first child is a group whose children
        // come in the order listed above. Another layout makes these casts fail.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    /** The text that a TextView part shows, or "" while it is hidden. */
    static String shown(PlayerActivity a, int i) {
        TextView t = (TextView) part(a, i);
        // A part that is GONE or INVISIBLE reads as "", so tests can wait for a strip to hide by
        // waiting for an empty string.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Gives the device an AAC decoder; media3 caches the device's decoder list, so the cache goes. */
    static void aacDecoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        // Clearing has to come first. Otherwise media3 keeps answering from the list it built
        // before this codec existed.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // The codec callback receives each input buffer and output buffer, so a test chooses
        // whether decoding fails or fills output.
        ShadowMediaCodec.addDecoder("test.aac", new ShadowMediaCodec.CodecConfig(4096, 4096, codec));
    }

    /** The error codes that a player reports from now on. */
    static List<Integer> errors(Player player) {
        List<Integer> codes = new ArrayList<>();
        // Errors raised before this listener is added are missed, so it has to be attached right
        // after the player starts.
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) { codes.add(e.errorCode); }
        });
        return codes;
    }

    /** The intent that the app started last, as Android would hand it to the new activity. */
    Intent startedActivity() { return shadowOf(activity()).getNextStartedActivity(); }
}
