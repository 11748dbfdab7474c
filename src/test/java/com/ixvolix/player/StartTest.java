/*
 * Checks one play call on the bridge alone, with no stream served. The reply has to resolve
 * successfully, an intent for PlayerActivity has to be started, and the plugin has to hold the
 * payload as a string in its static pending field for the activity to read.
 */
package com.ixvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void playMessageStartsPlayerActivityWithItsPayload() throws Exception {
        Page page = new Page();
        JSONObject payload = new JSONObject().put("urls", new JSONArray().put("http://127.0.0.1:1/a.m3u8"))
            .put("title", "News");
        // Nothing listens on port 1, and no player is launched here, so the URL is only carried,
        // never fetched.
        String id = page.call("play", payload);

        String resolved = page.await("\"callbackId\":\"" + id + "\"", "\"success\":true");
        // Replies reach the page as calls to window.Capacitor.fromNative, the script the bridge
        // evaluates.
        assertTrue(resolved, resolved.startsWith("window.Capacitor.fromNative("));
        Intent started = page.startedActivity();
        assertNotNull(started);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // Both sides go through JSONObject before comparing, so the check is on content rather
        // than on the exact text the plugin stored.
        assertEquals(payload.toString(), new JSONObject(NativePlayerPlugin.pending).toString());
    }
}
