/*
 * Tests the home screens with the main looper driven by hand. until runs due tasks one at a time
 * without moving the clock, so the splash countdown can then be advanced in exact steps with
 * idleFor. The other tests cover the hot keyword area (recording the views removed from it), the
 * report and weekly reminder alarm under a fixed time zone, the restart of PushService and its
 * notification, the update dialog, and the first back press. posted reads notification id 2 and
 * alarm reads the next alarm from the shadow system services.
 */
package com.telvivia.mamiso;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivia.mamiso.notify.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3, 20, 21, 23: splash, home keywords, report and reminder, push, update, back key. */
public class HomeJobsTest extends AppTestBase {

    /** Runs the main looper's due tasks one at a time, never moving its clock, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Duration next = looper.getNextScheduledTaskTime();
            // A zero time means nothing is scheduled. A task runs only when its time is not after
            // the current uptime; otherwise the thread sleeps 5 ms so background work can post.
            // Because the clock never moves, delayed tasks wait until the test advances it.
            if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis()) looper.runOneTask();
            else Thread.sleep(5);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static void assertStarted(Class<?> type) {
        Intent started = nextStarted();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
    }

    private static Notification posted(String title, String text) {
        // Looks up the notification posted under id 2, so the app must post under that id.
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertNotNull("no notification", n);
        assertEquals(title, shadowOf(n).getContentTitle().toString());
        assertEquals(text, shadowOf(n).getContentText().toString());
        return n;
    }

    private static ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void splashShowsAdThenOpensHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView ad = splash.findViewById(R.id.splash_ad);
        // The ad is waited for while the clock stands still, so the countdown below starts from a
        // known point.
        until("the ad picture", () -> ad.getDrawable() instanceof BitmapDrawable);
        // 2900 ms and then 100 ms bracket the 3000 ms countdown: nothing has started at 2900 ms,
        // and HomeActivity has started at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull("opened before the ad's 3 s", nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertStarted(HomeActivity.class);
        assertTrue(splash.isFinishing());

        SplashActivity skipped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Skip opens home at once, without the clock moving.
        skipped.findViewById(R.id.splash_skip).performClick();
        assertStarted(HomeActivity.class);
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void homeKeywordsChangeAndSearch() throws Exception {
        // Only create() runs at first, so the lifecycle callback is registered before the
        // fragments create their views.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create();
        List<String> replaced = new ArrayList<>();
        home.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // Records the texts of keyword views removed from the hot area, which shows what
                // was on display before the server's keywords replaced them.
                ViewGroup hot = v.findViewById(R.id.main_hot_kwd_area);
                if (hot != null) hot.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    public void onChildViewAdded(View parent, View child) {
                    }

                    public void onChildViewRemoved(View parent, View child) {
                        replaced.addAll(texts(child));
                    }
                });
            }
        }, false);
        // Runs the rest of the lifecycle, with postCreate given no saved state.
        View area = home.start().postCreate(null).resume().visible().get().findViewById(R.id.main_hot_kwd_area);
        waitFor("the server's keywords", () -> texts(area).contains("宝宝发烧"));
        // A bundled keyword among the removed views shows the bundled set was displayed first.
        assertTrue("the bundled keywords came first", replaced.contains("孕吐怎么缓解"));
        List<String> before = texts(area);
        area.getRootView().findViewById(R.id.tv_hot_change).performClick();
        // The change button must produce a different set of keywords that is not empty.
        waitFor("other keywords", () -> !texts(area).equals(before) && !texts(area).isEmpty());
        String keyword = texts(area).get(0);
        find(area, keyword).performClick();
        // Clicking a keyword starts ResultListActivity with that keyword as the keyword extra.
        Intent search = nextStarted();
        assertEquals(ResultListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(keyword, search.getStringExtra("keyword"));
    }

    @Test
    public void homeReportAndReminder() throws Exception {
        // a zone where it is now 15:00-16:00, afternoon
        int hour = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        // hour is the UTC offset, from -12 to 11, that puts local time in the 15:00 hour; at 20:xx
        // UTC, (15-20+36)%24-12 = -5, and 20-5 = 15. The +36 keeps the left side of the modulo
        // positive. The old default zone is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(hour * 3600000, "afternoon"));
        try {
        HomeActivity home = start(HomeActivity.class, null);
        TextView title = home.findViewById(R.id.main_bb_title), text = home.findViewById(R.id.main_bb_text);
        waitFor("the server's report", () -> "孕检报告怎么看".equals(title.getText().toString()));
        assertEquals("看懂血常规、尿常规和B超单上的关键数据。", text.getText().toString());
        // The reminder is a wall-clock alarm more than six days away, at 9:30 local time.
        ScheduledAlarm reminder = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, reminder.type);
        assertTrue(reminder.triggerAtTime > System.currentTimeMillis() + 6 * 86400000L);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.triggerAtTime);
        // Hour and minute are joined without padding, so the expected text is 9:30, not 09:30.
        assertEquals("9:30", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // Fires the alarm's PendingIntent by hand, and idle then runs whatever it delivers.
        reminder.operation.send();
        idle();
        // The notification's content intent opens the splash screen in a new task.
        posted("本周提醒", "别忘了按时产检，记录宝宝的胎动。").contentIntent.send();
        idle();
        Intent opened = nextStarted();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pushServiceSetsAlarmThatPostsNotification() throws Exception {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushService.class).putExtra("title", "喝水").putExtra("content", "记得多喝水");
        // Runs create, startCommand and destroy in one chain; on destroy the service starts itself
        // again.
        Robolectric.buildService(PushService.class, push).create().startCommand(0, 1).destroy();
        // destroyed, it starts itself again, without the reminder's title and content
        Robolectric.buildService(PushService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        ScheduledAlarm a = alarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.type);
        // The alarm runs on elapsed time about 10000 ms ahead, within a tolerance of 1000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 10000, a.triggerAtTime, 1000);
        a.operation.send();
        idle();
        posted("喝水", "记得多喝水");
    }

    @Test
    public void homeOffersNewerVersion() {
        start(HomeActivity.class, null);
        // The update check is asynchronous, and the dialog's title carries the newer version name.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1.1", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog opens the apk URL with a view intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://mobileapi.example/update/mamiso-1.1.apk", view.getDataString());
    }

    @Test
    public void firstBackPressOnlyWarns() {
        HomeActivity home = start(HomeActivity.class, null);
        // onKeyDown is called directly; a single press only shows a toast and leaves the activity
        // running.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }
}
