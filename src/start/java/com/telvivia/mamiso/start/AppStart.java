/*
 * Runs the app once inside Robolectric from a plain main method and records what each screen
 * shows. main runs the single test through JUnitCore, and start goes through the splash, home and
 * three tab screens in order. Between steps, idle advances the shadow main looper in 50 ms slices
 * and also sleeps in real time, so replies on the server's threads can arrive and post their
 * callbacks. show draws the decor view into a bitmap several times, gathers the visible texts
 * through collect, prints them and saves a PNG under target.
 */
package com.telvivia.mamiso.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvivia.mamiso.HomeActivity;
import com.telvivia.mamiso.R;
import com.telvivia.mamiso.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its host here. Brings up the backend stand-in
 * (stubs/backend), launches SplashActivity, lets its countdown open HomeActivity, visits the four
 * tabs, and prints each screen's texts and writes its picture to target/start-*.png.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    /**
     * Lets the screen walk run without a test runner. Each failure's stack trace goes to standard
     * error first, and the exit code is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Started before any activity exists, so requests issued during activity setup have a
        // server to reach.
        BackendServer.start();
        // the host's part: the shadow MediaPlayer plays any track for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // setup() takes the activity through create, start, resume and visible, so its decor view
        // has a size before show draws it.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        show("splash", splash);

        // Polls up to 100 times at 200 ms each, about 20 s of looper and wall time, for the
        // activity the splash starts. The loop stops as soon as an intent appears.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(200);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("the splash countdown opened no screen");
        // Robolectric records the started intent but does not launch it, so HomeActivity is built
        // here from that intent and keeps any extras the splash put in it.
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        idle(3000);
        show("home", home);
        // tabs and names are parallel arrays: index i pairs a clickable tab layout with its
        // picture file suffix, so both must keep the same length.
        int[] tabs = {R.id.layoutBaike, R.id.layoutChi, R.id.layoutTing};
        String[] names = {"baike", "chi", "ting"};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            idle(2000);
            show(names[i], home);
        }
    }

    /** Runs the main looper for about ms milliseconds, letting background requests finish. */
    private static void idle(long ms) throws InterruptedException {
        // Works in 50 ms steps, so ms=1000 gives 20 steps, and a value that is not a multiple of
        // 50 rounds up: 120 gives three steps, or 150 ms. Each step moves the looper clock and
        // real time forward together, so delayed posts and background threads both make progress.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A view that has not been laid out has
        // width or height 0, and createBitmap throws for that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 20; frame++) { // the display's frames let page scrolls finish
            root.draw(new Canvas(bitmap));
            idle(50);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "):" + texts);
        // Drawn once more after the texts are read, so the saved picture shows the same state that
        // was printed.
        root.draw(new Canvas(bitmap));
        // This is a relative path, so the file goes into target under the working directory, and
        // that directory must exist for the stream to open.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private static void collect(View view, StringBuilder texts) {
        // Any view with no visible area on screen is skipped together with its whole subtree, so
        // scrolled-off or hidden texts are left out, and empty TextViews add nothing.
        if (!view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
