/*
 * Drives the playing service only through the broadcasts the screens send. It checks the service's
 * state through the shared play-list singleton and the broadcasts the service sends back. The
 * setup fills the singleton with three tracks and creates the service. Each test then sends an
 * action, advances the main looper's clock with run, and reads results with sent, last and time.
 * The looper's clock moves only when run or idle is called, so the asserted play positions are
 * exact offsets of simulated time.
 */
package com.telvivia.mamiso;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telvivia.mamiso.fragment.TingFragment;
import com.telvivia.mamiso.mp3.Mp3Info;
import com.telvivia.mamiso.mp3.PlayerListCache;
import com.telvivia.mamiso.mp3.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PlayerService's rules, driven by the broadcasts the screens send; the shadow player runs each 3 s track. */
public class PlayerRulesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerListCache cache;

    @Before
    public void service() {
        // The same singleton the service reads, so the list set here is the one it plays, and
        // getCurrent shows which track it chose.
        cache = PlayerListCache.getInstance();
        List<Mp3Info> tracks = new ArrayList<>();
        // Ids 101 to 103 become positions 0, 1 and 2.
        for (int id = 101; id <= 103; id++) {
            Mp3Info t = new Mp3Info();
            t.setName("故事" + id);
            t.setUrl("http://api.app.example/ting/1/" + id + ".wav");
            tracks.add(t);
        }
        cache.setPlayerList(tracks);
        Robolectric.buildService(PlayerService.class).create();
    }

    @Test
    public void endOfTrackFollowsThePlayMode() {
        // Position 2 is the last of the three, so the end of this track exercises the wrap.
        send(TingFragment.TF_CHANGE_SONG, "listPosition", 2);
        run(3500); // mode 0 at the end of the list: the first one
        assertEquals(0, cache.getCurrent());
        assertEquals(0, last(PlayerService.MUSIC_CHANGE).getIntExtra("current", -1));

        send(TingFragment.TF_CHAGE_PLAYMODE, "mode", 1);
        run(3000); // mode 1: the same one again
        assertEquals(0, cache.getCurrent());
        assertEquals(1, sent(PlayerService.MUSIC_CHANGE).size());
        // Track 0 started at about 3000 ms and restarted at about 6000 ms, so at 6500 ms it is
        // roughly 500 ms into its second run. The repeat sent no further change broadcast.
        assertTrue(time() < 1500);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        run(3000); // no network: told and stopped
        assertEquals(1, sent(PlayerService.NO_NETWORK).size());
        // The count of position ticks must be the same before and after two more seconds, which
        // shows the service stopped sending them.
        int ticks = sent(PlayerService.MUSIC_CURRENTTIME).size();
        run(2000);
        assertEquals(ticks, sent(PlayerService.MUSIC_CURRENTTIME).size());
        assertEquals(0, cache.getCurrent());
    }

    @Test
    public void pauseAndResume() {
        send(TingFragment.TF_CHANGE_SONG, "listPosition", 0);
        run(1000);
        send(TingFragment.TF_PAUSE_SONG, null, 0);
        assertTrue(cache.getIsPause());
        int paused = time();
        run(2000);
        assertEquals(paused, time());
        send(TingFragment.TF_RESUME_SONG, null, 0);
        assertFalse(cache.getIsPause());
        run(1000);
        assertTrue(time() > paused);
        assertEquals(0, cache.getCurrent());
    }

    private void send(String action, String key, int value) {
        Intent intent = new Intent(action);
        // With a null key the action goes out with no extra. The idle lets the receiver handle it
        // before the caller asserts.
        if (key != null) intent.putExtra(key, value);
        app.sendBroadcast(intent);
        idle();
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        // Every broadcast from the application is recorded, the test's own included, so filtering
        // by action picks out the service's replies in the order they were sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) out.add(i);
        return out;
    }

    private Intent last(String action) {
        List<Intent> list = sent(action);
        // Throws if nothing with that action has been sent yet.
        return list.get(list.size() - 1);
    }

    /** The play position the service last broadcast. */
    private int time() {
        // Gives -1 when the latest tick has no currentTime extra.
        return last(PlayerService.MUSIC_CURRENTTIME).getIntExtra("currentTime", -1);
    }
}
