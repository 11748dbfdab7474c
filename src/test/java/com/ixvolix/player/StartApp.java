package com.ixvolix.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        try (Streams streams = new Streams()) {
            Page page = new Page();
            System.out.println("MainActivity started; plugins: NativePlayer loaded = "
                + (page.activity().getBridge().getPlugin("NativePlayer") != null));
            page.listen("closed");
            String url = streams.url("/wav/3");
            page.call("play", new JSONObject().put("urls", new JSONArray().put(url))
                .put("title", "Test tone").put("sub", "440 Hz"));
            System.out.println("page got: " + page.await("\"methodName\":\"play\""));

            ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, page.startedActivity()).setup();
            PlayerActivity player = c.get();
            ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
            Player p = ((PlayerView) root.getChildAt(0)).getPlayer();
            TextView info = (TextView) root.getChildAt(3);
            page.waitFor(() -> p.getPlaybackState() == Player.STATE_READY);
            System.out.println("PlayerActivity plays " + p.getCurrentMediaItem().localConfiguration.uri
                + " (" + p.getDuration() + " ms), info strip: " + info.getText().toString().replace('\n', '|')
                + (info.getVisibility() == View.VISIBLE ? " (shown)" : ""));
            page.waitFor(player::isFinishing);
            c.pause().stop().destroy();   // what Android does with a finishing activity
            System.out.println("PlayerActivity finished at the end of the stream; requests: " + streams.requests);
            System.out.println("page got: " + page.awaitEvent("closed"));
        }
    }
}
