/*
 * Runs the whole app once and prints each step rather than asserting. It starts the stream server
 * and Page, which launches MainActivity. It then listens for closed, plays a three-second WAV and
 * prints the play reply, the playing URI and the info strip. Once the player finishes at the end
 * of the stream, it is destroyed as Android would, and the closed event is printed.
 */
package com.ixvolix.player;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The README's start: the app under Robolectric as Android would run it. It launches MainActivity,
// does the web page's part (a play call for a stream served on 127.0.0.1), and prints what the
// page gets back and what PlayerActivity then plays.
// Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        // try-with-resources stops the server even when a wait times out.
        try (Streams streams = new Streams()) {
            Page page = new Page();
            System.out.println("MainActivity started; NativePlayer loaded: "
                + (page.activity().getBridge().getPlugin("NativePlayer") != null));
            page.listen("closed");
            ActivityController<PlayerActivity> c = page.play(new JSONObject().put("title", "Test tone")
                .put("sub", "440 Hz").put("urls", streams.urls("/wav/3")));
            // Finds the play call's reply because the bridge's reply script repeats the call's
            // methodName.
            System.out.println("page got: " + page.await("\"methodName\":\"play\""));

            PlayerActivity player = c.get();
            Player p = ((PlayerView) Page.part(player, 0)).getPlayer();
            System.out.println("PlayerActivity plays " + p.getCurrentMediaItem().localConfiguration.uri
                + ", info strip: " + Page.shown(player, 3).replace('\n', '|'));
            // /wav/3 lasts three seconds, so the player finishes by itself once the clock has run
            // past it.
            page.waitFor(player::isFinishing);
            System.out.println("PlayerActivity finished at the end of the stream (" + p.getDuration()
                + " ms); requests: " + streams.requests);
            c.pause().stop().destroy();   // what Android does with a finishing activity
            System.out.println("page got: " + page.awaitEvent("closed"));
        }
    }
}
