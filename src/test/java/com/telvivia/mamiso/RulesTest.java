/*
 * Checks, one helper at a time, the rules the screens rely on. It covers the search-history and
 * favourites DAOs against the app's database, the favourites screen's paging as its list is
 * scrolled, and the play-list singleton's wrap-around. It also runs the GIF decoder on a bundled
 * resource and on bad bytes, checks the highlight parser, and checks that HttpUtils returns null
 * on each kind of failure. The helpers at the end derive ids, titles and times from one number, so
 * the expected orders can be written out directly.
 */
package com.telvivia.mamiso;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.telvivia.mamiso.control.GivView.GifDecoder;
import com.telvivia.mamiso.entity.Favorite;
import com.telvivia.mamiso.entity.SearchHistory;
import com.telvivia.mamiso.mp3.Mp3Info;
import com.telvivia.mamiso.mp3.PlayerListCache;
import com.telvivia.mamiso.sqlite.FavoriteSqliteImpl;
import com.telvivia.mamiso.sqlite.SearchHistorySqliteImpl;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.TextViewUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: the DAOs, the play list, the GIF decoder, text and HTTP helpers, favourites paging. */
public class RulesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchHistoryKeepsTheNewestUpToTheCap() {
        SearchHistorySqliteImpl dao = new SearchHistorySqliteImpl(app);
        // An empty table gives null, not an empty list.
        assertNull(dao.findList(10));
        // With a cap of 3, inserting k1 to k4 at times 1 to 4 drops the oldest, k1. Rows come back
        // newest time first.
        for (int i = 1; i <= 4; i++) dao.insert(history("k" + i, i), 3);
        assertEquals(Arrays.asList("k4", "k3", "k2"), keywords(dao.findList(10))); // cap: the first one went
        // k2 inserted again at time 5 moves to the top, and the total stays at 3.
        dao.insert(history("k2", 5), 3);
        assertEquals(Arrays.asList("k2", "k4", "k3"), keywords(dao.findList(10))); // repeated: moved up, no new row
        assertEquals(Arrays.asList("k2", "k4"), keywords(dao.findList(2)));
        // Index 1 is k4 at this point, so deleting by its id leaves k2 and k3.
        dao.delete(dao.findList(10).get(1).getId());
        assertEquals(Arrays.asList("k2", "k3"), keywords(dao.findList(10)));
        dao.deleteAll();
        assertNull(dao.findList(10));
    }

    @Test
    public void favouritesPagedNewestFirst() {
        FavoriteSqliteImpl dao = new FavoriteSqliteImpl(app);
        // Favourite i gets share id 100+i and create time i. The newest is therefore 112, and page
        // 2 of ten holds 102 then 101.
        for (int i = 1; i <= 12; i++) dao.insert(fav(i));
        assertEquals(112, dao.findList(1, 10).get(0).getShareId());
        assertEquals(10, dao.findList(1, 10).size());
        assertEquals(101, dao.findList(2, 10).get(1).getShareId());
        // Past the last row the DAO returns null, not an empty list.
        assertNull(dao.findList(3, 10));
        assertEquals(112, dao.findList(0, 10).get(0).getShareId()); // page 0 is the first page
        // isExist takes the share id as text, while delete takes it as a number.
        assertTrue(dao.isExist("105"));
        dao.delete(105);
        assertFalse(dao.isExist("105"));
        assertEquals(11, dao.getCount());
    }

    @Test
    public void favouritesScreenLoadsTenAPage() {
        FavoriteSqliteImpl dao = new FavoriteSqliteImpl(app);
        // 25 rows split into pages of 10, 10 and 5.
        for (int i = 1; i <= 25; i++) dao.insert(fav(i));
        FavActivity fav = Robolectric.buildActivity(FavActivity.class).setup().get();
        RecyclerView list = fav.findViewById(R.id.result_list_recyclerview);
        idle();
        assertEquals(10, list.getAdapter().getItemCount());
        final List<String> inserted = new ArrayList<>();
        // Records each insert as start+count. The later check proves that pages were appended at
        // the end rather than the whole list being reloaded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        scrollToEnd(list);
        assertEquals(20, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("10+10", "20+5"), inserted);
        assertTrue(texts(list).contains("收藏6"));
        // A third scroll finds no more rows: the count stays at 25 and a toast says so.
        scrollToEnd(list);
        assertEquals(25, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("收藏1"));
        assertEquals("没有更多收藏信息了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playListWrapsAround() {
        PlayerListCache cache = PlayerListCache.getInstance();
        // On an empty list the previous index is -1 and both names are empty strings.
        assertEquals(-1, cache.getPrevCurrent()); // empty list
        assertEquals("", cache.getPrevSongName());
        assertEquals("", cache.getNextSongName());
        assertNull(cache.getCurrentMp3Info());
        List<Mp3Info> tracks = new ArrayList<>();
        for (int id = 101; id <= 103; id++) {
            Mp3Info t = new Mp3Info();
            t.setName("故事" + id);
            tracks.add(t);
        }
        cache.setPlayerList(tracks);
        cache.setCurrent(2);
        // Next from the last position wraps to 0.
        assertEquals(0, cache.getNextCurrent());
        assertEquals(2, cache.getPrevCurrent());
        assertEquals("故事103", cache.getCurrentMp3Info().getName());
        // Current is still 2 while the list now has one item, so the lookup gives null instead of
        // failing.
        cache.setPlayerList(tracks.subList(0, 1)); // shrunk past the current one
        assertNull(cache.getCurrentMp3Info());
    }

    @Test
    public void gifDecoderReadsFramesAndDelays() {
        boolean[] ok = new boolean[1];
        GifDecoder gif = new GifDecoder(app.getResources().openRawResource(R.drawable.gif_list_playing), (s, i) -> ok[0] = s);
        // run() decodes on the calling thread, so the results are ready as soon as it returns. The
        // callback's first argument reports success.
        gif.run();
        assertTrue(ok[0]);
        assertEquals(2, gif.getFrameCount());
        assertEquals(200, gif.getDelay(0));
        assertEquals(200, gif.getDelay(1));
        assertEquals(16, gif.getFrame(1).image.getWidth());
        assertEquals(16, gif.getFrame(1).image.getHeight());
        // Preset to true, so only a callback that reports failure can turn it false.
        ok[0] = true;
        new GifDecoder(new ByteArrayInputStream("not a gif at all".getBytes()), (s, i) -> ok[0] = s).run();
        assertFalse(ok[0]);
    }

    @Test
    public void textMarksAndTypeNames() {
        // Each <em> pair is removed from the text and its contents get a colour span: two marks
        // give two spans.
        SpannableStringBuilder sb = TextViewUtils.getSpannableStringBuilder("孕期<em>叶酸</em>补充<em>方法</em>");
        assertEquals("孕期叶酸补充方法", sb.toString());
        ForegroundColorSpan[] spans = sb.getSpans(0, sb.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("叶酸", sb.subSequence(sb.getSpanStart(spans[0]), sb.getSpanEnd(spans[0])).toString());
        assertEquals("方法", sb.subSequence(sb.getSpanStart(spans[1]), sb.getSpanEnd(spans[1])).toString());
        assertEquals(Color.parseColor("#ff5261"), spans[0].getForegroundColor());
        assertEquals("问答", TextViewUtils.getTypeName(1));
        // An unknown type number gives an empty name.
        assertEquals("", TextViewUtils.getTypeName(9));
    }

    @Test
    public void httpFailuresGiveNull() throws Exception {
        // A 404, an HTML body where JSON is expected, and non-JSON input each give null.
        assertNull(HttpUtils.reqeust("http://api.app.example/nothing", "GET", null, "UTF-8", 5000)); // 404
        assertNull(HttpUtils.postJson("http://mobileapi.example/wiki/yesuan.html", null, "UTF-8")); // HTML
        assertNull(HttpUtils.dealResponseToJSONObject(new ByteArrayInputStream("<html></html>".getBytes())));
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves a port that nothing
        // listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Points the http.proxyPort system property at that port, so requests sent through the
        // proxy find nothing listening.
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            assertNull(HttpUtils.postJson("http://api.example/Home?fn=feedback", null, "UTF-8"));
        } finally {
            // Runs even when the assertion above fails.
            BackendServer.start();
        }
    }

    private static void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Three seconds of looper time let the smooth scroll finish and the page load it triggers
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static SearchHistory history(String keyword, long time) {
        SearchHistory h = new SearchHistory();
        h.setKeyword(keyword);
        h.setSearchTime(time);
        return h;
    }

    private static List<String> keywords(List<SearchHistory> list) {
        List<String> out = new ArrayList<>();
        for (SearchHistory h : list) out.add(h.getKeyword());
        return out;
    }

    private static Favorite fav(int i) {
        Favorite f = new Favorite();
        f.setShareId(100 + i);
        f.setTitle("收藏" + i);
        f.setSource("来源");
        f.setCreateTime(i);
        return f;
    }
}
