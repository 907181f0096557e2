/*
 * Hosts each tab fragment in a bare FragmentActivity, then taps rows by their text and checks what
 * the tab shows and which screens it starts. Taps are made before the server replies, so a tab
 * must handle a choice made while its list is still loading. Started screens are read one at a
 * time by opens, which checks the target class and one string extra.
 */
package com.telvivia.mamiso;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvivia.mamiso.fragment.BaikeFragment;
import com.telvivia.mamiso.fragment.ChiFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 15 and 16: the encyclopedia and food tabs, each hosted as HomeActivity hosts it (support fragment). */
public class TabJobsTest extends AppTestBase {

    private static View host(Fragment tab) {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment at once, so its views already exist when the root is
        // returned.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return root(home);
    }

    /** Taps the row (or item) showing that text: its nearest clickable ancestor. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static void opens(Class<?> type, String key, String value) {
        Intent intent = nextStarted();
        // Each call consumes one started intent, so calls must follow the same order as the taps.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(key));
    }

    @Test
    public void encyclopediaTab() {
        View tab = host(new BaikeFragment());
        TextView label = tab.findViewById(R.id.list_top_label);
        tap(tab, "孕早期"); // before the server's reply
        waitFor("the server's stages", () -> find(tab, "孕早期注意事项") != null);
        assertEquals("孕期指南", label.getText().toString());
        assertTrue(texts(tab).containsAll(Arrays.asList("孕早期注意事项", "第一次产检", "先兆流产", "孕吐什么时候结束")));
        tap(tab, "先兆流产");
        opens(ResultListActivity.class, "keyword", "先兆流产");
        tap(tab, "孕早期能吃什么");
        opens(ResultListActivity.class, "keyword", "孕早期能吃什么");
        tap(tab, "第一次产检");
        Intent page = nextStarted();
        assertEquals(ViewUrlActivity.class.getName(), page.getComponent().getClassName());
        // A page item opens the page viewer with its address and with the menu flag set.
        assertEquals("http://mobileapi.babyguide.example/guide/1-2.html", page.getStringExtra("sourceUrl"));
        assertTrue(page.getBooleanExtra("menu", false));
        tap(tab, "备孕");
        idle();
        // Switching to another stage changes both the label and the list.
        assertEquals("备孕指南", label.getText().toString());
        assertNotNull(find(tab, "备孕前的检查"));
    }

    @Test
    public void foodTab() throws Exception {
        View tab = host(new ChiFragment());
        RecyclerView list = tab.findViewById(R.id.chi_recyclerview);
        Thread.sleep(500);
        assertEquals("the bundled list is handed over on the UI thread only", 0, list.getAdapter().getItemCount());
        tap(tab, "水果"); // before the server's reply
        waitFor("the server's fruits", () -> find(tab, "香蕉") != null && find(tab, "山楂") != null);
        // The text's grandparent is the whole row that holds the five tips.
        View row = (View) find(tab, "山楂").getParent().getParent();
        int[] tips = {R.id.t0, R.id.t1, R.id.t2, R.id.t3, R.id.t4};
        int[] colours = {R.color.tip_tuijian, R.color.tip_jichi, R.color.tip_shenchi, R.color.tip_jichi, R.color.tip_shenchi};
        for (int i = 0; i < 5; i++) {
            // Each tip's background must be the colour resource listed at the same index.
            assertEquals(tab.getResources().getColor(colours[i]), ((ColorDrawable) row.findViewById(tips[i]).getBackground()).getColor());
        }
        tap(tab, "山楂");
        opens(ViewUrlActivity.class, "sourceUrl", "http://api.foodguide.example/food/shanzha.html");

        tap(tab, "推荐");
        idle();
        assertEquals(11, list.getAdapter().getItemCount()); // 10 of 14, and the footer
        list.scrollToPosition(10);
        idle();
        // Counts inserts minus removals, so a footer swapped out for rows adds up to the same net
        // change as the item count.
        int[] told = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int n) { told[0] += n; }
            public void onItemRangeRemoved(int start, int n) { told[0] -= n; }
        });
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 14);
        idle();
        // Going from 11 to 14 is a net gain of 3, so the observer must have been told of every
        // change.
        assertEquals("rows the list was told of", 3, told[0]);
        list.scrollToPosition(13);
        waitFor("the last food", () -> find(tab, "红枣") != null);

        list.scrollToPosition(0);
        idle();
        View pull = tab.findViewById(R.id.swiperefreshlayout);
        long t = SystemClock.uptimeMillis();
        // A drag at the top of the list, from y 5 down to 305 in steps of 20, is the pull that
        // starts a refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 25; y <= 305; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 50, 305, 0));
        assertNotNull(find(tab, "正在刷新数据中..."));
        // The refresh replaces the list with the first page again: 10 rows and the footer.
        waitFor("the refreshed first page", () -> list.getAdapter().getItemCount() == 11);
        assertNotNull(find(tab, "小米粥"));
    }
}
