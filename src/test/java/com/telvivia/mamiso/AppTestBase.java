/*
 * Shared groundwork for the app's Robolectric tests. A @Before step starts the backend server,
 * makes every media source report a 3000 ms length, and puts a fresh PlayerListCache singleton in
 * place through reflection. Subclasses then drive screens with the helpers: waitFor advances the
 * main looper in 50 ms slices until a condition holds, open and start build activities from
 * intents, and texts and find walk a view tree depth first over visible views.
 */
package com.telvivia.mamiso;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvivia.mamiso.mp3.PlayerListCache;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for every test: the backend stand-in, the looper, media info. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void host() throws Exception {
        BackendServer.start();
        // MediaInfo(3000, 0) gives each track a 3000 ms duration and no preparation delay, so a
        // track finishes after three seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // one process per test: the player's shared state starts empty
        Field cache = PlayerListCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        // Writing a new object into the private static field named instance replaces whatever the
        // last test left there. Renaming that field makes every test fail here with
        // NoSuchFieldException.
        cache.set(null, new PlayerListCache());
    }

    /** Runs the main looper (and its clock) until the condition holds, for 15 s at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 300 rounds of 50 ms make up the 15 s. The condition is checked after each looper step
        // and before the sleep, so even a condition that is already true costs one 50 ms step. The
        // real sleep gives background threads, such as HTTP callbacks, time to post their results.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so a caller never continues past a timeout.
        fail("timed out waiting for " + what);
    }

    protected static void idle() {
        // Runs only the tasks that are already due and does not move the clock, so delayed posts
        // stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next started activity must be of that class; builds and shows it. */
    protected static <T extends Activity> T open(Class<T> type) {
        // Takes the next intent from the application's queue of started activities, so repeated
        // calls check launches one at a time, in order.
        Intent intent = nextStarted();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The visible texts under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Unlike the collector in AppStart, this one tests only the view's own visibility flag,
        // not its area on screen, and it keeps empty texts as empty strings.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The visible TextView under the view showing exactly that text. */
    protected static TextView find(View view, String text) {
        // Searches depth first and returns the first match. An invisible or gone view hides its
        // whole subtree, and null means no visible view matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
