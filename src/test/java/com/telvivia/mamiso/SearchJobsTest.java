/*
 * Drives ResultListActivity as a user would. It covers a search from an intent keyword, the footer
 * that loads the next page, the suggestions shown while typing, and the stored search history with
 * its delete and clear rows. Replies come from network threads, so the tests wait with waitFor or
 * settle, which alternate idling the main looper with real sleeps. Rows are read from the views
 * each list has attached, and the kinds of row are told apart by the child views each one holds.
 */
package com.telvivia.mamiso;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, paging, suggestions and history on ResultListActivity. */
public class SearchJobsTest extends AppTestBase {

    /** Robolectric's getCurrentFocus() is null unless set: give it the list, which takes focus on a search. */
    private static ResultListActivity search(Intent intent) {
        ResultListActivity a = start(ResultListActivity.class, intent);
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.result_list_recyclerview));
        return a;
    }

    private static ResultListActivity search(String keyword) {
        // The keyword travels in the intent extra "keyword". An intent without it opens the screen
        // on the search history, as the last test shows.
        return search(new Intent().putExtra("keyword", keyword));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Titles of the result rows the list shows now. */
    private static List<String> titles(ResultListActivity a) {
        ViewGroup list = a.findViewById(R.id.result_list_recyclerview);
        List<String> out = new ArrayList<>();
        // Only attached children are visited, so rows scrolled out of view are missed; allTitles
        // covers those.
        for (int k = 0; k < list.getChildCount(); k++) {
            View row = list.getChildAt(k);
            // Rows without a result_type view are skipped.
            if (row.findViewById(R.id.result_type) != null) out.add(text(row, R.id.result_title));
        }
        return out;
    }

    /** Titles of all result rows, scrolling the list through to its end. */
    private static Set<String> allTitles(ResultListActivity a) {
        RecyclerView list = a.findViewById(R.id.result_list_recyclerview);
        // A LinkedHashSet is used because a row stays attached across several scroll positions.
        // Duplicates collapse while the first-seen order is kept.
        Set<String> out = new LinkedHashSet<>();
        for (int k = 0; k < list.getAdapter().getItemCount(); k++) {
            list.scrollToPosition(k);
            idle();
            out.addAll(titles(a));
        }
        return out;
    }

    /** Keywords of the suggestion (withDelete false) or history (true) rows in the box's list. */
    private static List<String> rows(ResultListActivity a, boolean withDelete) {
        ViewGroup kwts = a.findViewById(R.id.search_result_kwts);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < kwts.getChildCount(); k++) {
            View row = kwts.getChildAt(k);
            // History rows carry the delete icon and suggestion rows don't. Comparing the icon's
            // presence with withDelete picks out one kind.
            if (row.findViewById(R.id.kwts_textview) != null && (row.findViewById(R.id.kwts_img_chacha) != null) == withDelete) {
                out.add(text(row, R.id.kwts_textview));
            }
        }
        return out;
    }

    /** Lets the requests under way answer, with the looper running. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of an idle plus a 50 ms real sleep give background requests about a second
        // to post their results. The final idle runs whatever they posted.
        for (int k = 0; k < 20; k++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    @Test
    public void keywordShowsRowsCardNoDataAndRetriesAfterError() throws Exception {
        ResultListActivity a = search("叶酸");
        waitFor("result rows", () -> titles(a).contains("孕早期补充叶酸的重要性"));
        RecyclerView list = a.findViewById(R.id.result_list_recyclerview);
        View row = list.findContainingItemView(find(list, "孕早期补充叶酸的重要性"));
        Spanned title = (Spanned) ((TextView) row.findViewById(R.id.result_title)).getText();
        // Exactly one colour span, for the marked keyword in the title.
        assertEquals(1, title.getSpans(0, title.length(), ForegroundColorSpan.class).length);
        // The row's type label must be the name at index 2 of the type-name array.
        assertEquals(a.getResources().getStringArray(R.array.result_type_names)[2], text(row, R.id.result_type));
        // The first child is the card above the results, with its own title and grid labels.
        View card = list.getChildAt(0);
        assertEquals("叶酸_百科", text(card, R.id.result_title));
        assertEquals("简介", text(card, R.id.gridview_1));

        ResultListActivity none = search("火箭");
        View noData = none.findViewById(R.id.result_list_nodata);
        waitFor("no data", () -> noData.getVisibility() == View.VISIBLE);
        // The no-data message quotes the keyword that was searched.
        assertEquals("很抱歉没有找到与“火箭”相关的结果", text(noData, R.id.result_list_nodata_title));

        // Port 0 gives a free port, and once it is closed the proxy port property aims requests at
        // nothing, so this search fails.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        ResultListActivity failed = search("宝宝");
        View error = failed.findViewById(R.id.result_list_loaderr);
        waitFor("load error", () -> error.getVisibility() == View.VISIBLE);
        BackendServer.start();
        // Tapping the error view retries the search.
        error.performClick();
        waitFor("rows after retry", () -> titles(failed).contains("宝宝发烧怎么办"));
    }

    @Test
    public void footerLoadsNextPage() {
        ResultListActivity a = search("宝宝");
        waitFor("first page", () -> !titles(a).isEmpty());
        // The first page holds five result rows.
        assertEquals(5, allTitles(a).size());
        a.findViewById(R.id.result_load_more_main).performClick();
        // A footer tap brings the total to nine and hides the footer.
        waitFor("second page", () -> allTitles(a).size() == 9);
        assertEquals(View.GONE, a.findViewById(R.id.result_load_more_main).getVisibility());

        // a row tapped, then at once a new search from the box; a row that showed two pictures
        // shows all three of the new result
        RecyclerView list = a.findViewById(R.id.result_list_recyclerview);
        // The tap and the new search happen with no idle between them, so the new results are
        // bound to rows that last showed the old search.
        find(list, "胎动什么时候开始").performClick();
        TextView box = a.findViewById(R.id.result_list_edittext);
        box.requestFocus();
        box.setText("发烧");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("rows for 发烧", () -> titles(a).contains("宝宝发烧怎么办"));
        // The first row must show its third picture even if that view last showed only two.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.result_image3).getVisibility());
    }

    @Test
    public void typingShowsSuggestionsAndTappedOneSearches() throws Exception {
        ResultListActivity a = search("叶酸");
        waitFor("result rows", () -> !titles(a).isEmpty());
        TextView box = a.findViewById(R.id.result_list_edittext);
        box.requestFocus();
        // Focusing the box while it holds text brings up suggestions for that text.
        waitFor("suggestions for 叶酸", () -> rows(a, false).contains("叶酸"));
        box.setText("宝宝");
        waitFor("suggestions for 宝宝", () -> rows(a, false).contains("宝宝湿疹"));
        // Every suggestion contains the typed text.
        assertTrue(rows(a, false).stream().allMatch(w -> w.contains("宝宝")));
        find(a.findViewById(R.id.search_result_kwts), "宝宝湿疹").performClick();
        waitFor("rows for 宝宝湿疹", () -> titles(a).contains("宝宝湿疹的护理方法"));
        // The tapped suggestion replaces the box's text before the search runs.
        assertEquals("宝宝湿疹", box.getText().toString());
        View kwts = a.findViewById(R.id.search_result_kwts);
        // settle gives late suggestion replies time to arrive, and the list must stay hidden even
        // after they do.
        settle();
        assertEquals(View.GONE, kwts.getVisibility());

        // typed and searched with the keyboard's search key: no suggestions over the results
        box.requestFocus();
        box.setText("辅食");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("rows for 辅食", () -> !titles(a).isEmpty() && titles(a).get(0).contains("辅食"));
        settle();
        assertEquals(View.GONE, kwts.getVisibility());
        // Drains every recorded started intent, so the next read returns only the one that the row
        // tap starts.
        while (nextStarted() != null) { }
        find(a.findViewById(R.id.result_list_recyclerview), titles(a).get(0)).performClick();
        assertEquals(ViewDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchesAreStoredShownDeletedAndCleared() throws Exception {
        for (String keyword : new String[]{"叶酸", "胎动"}) {
            ResultListActivity a = search(keyword);
            waitFor("rows for " + keyword, () -> !titles(a).isEmpty());
        }
        ResultListActivity a = search(new Intent());
        List<String> shown = rows(a, true);
        // Sorted because only the set of stored keywords is checked, not their order.
        shown.sort(null);
        assertArrayEquals(new String[]{"叶酸", "胎动"}, shown.toArray());
        ViewGroup kwts = a.findViewById(R.id.search_result_kwts);
        settle();
        // Two history rows plus the clear row, with nothing added late.
        assertEquals("nothing under the clear row", 3, kwts.getChildCount());
        View row = (View) find(kwts, "胎动").getParent();
        row.findViewById(R.id.kwts_img_chacha).performClick();
        // Deleting the row removes it from this list and from storage, as a fresh screen shows.
        assertEquals(List.of("叶酸"), rows(a, true));
        assertEquals(List.of("叶酸"), rows(search(new Intent()), true));

        find(kwts, "清空搜索历史").performClick();
        // The clear row empties both the list and the store.
        assertEquals(0, kwts.getChildCount());
        assertEquals(List.of(), rows(search(new Intent()), true));
    }
}
