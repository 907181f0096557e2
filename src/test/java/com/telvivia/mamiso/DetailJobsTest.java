/*
 * Drives the article screen with the server's articles 1001 to 1003. It reads the HTML last loaded
 * into the WebView through ShadowWebView, passes links through the page's WebViewClient, and
 * checks the activities those links start. The font and picture switches are checked on the page,
 * in the mamiso shared preferences, and on a fresh screen built from those preferences. Favourites
 * are checked through the star, FavActivity's list and FavoriteSqliteImpl directly; sharing is
 * checked through the popup, the clipboard and send intents.
 */
package com.telvivia.mamiso;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivia.mamiso.sqlite.FavoriteSqliteImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article screen (ViewDetailActivity): loading, its switches and links, favourites and sharing. */
public class DetailJobsTest extends AppTestBase {

    private static ViewDetailActivity detail(String shareId) {
        // The article id travels as the shareId extra. The article loads asynchronously, so
        // callers follow this with article().
        return start(ViewDetailActivity.class, new Intent().putExtra("shareId", shareId));
    }

    private static WebView web(ViewDetailActivity a) {
        // Takes the WebView as the first child of the container layout, so the screen must add it
        // at index 0.
        return (WebView) ((ViewGroup) a.findViewById(R.id.layout_detail_webview)).getChildAt(0);
    }

    /** The HTML last given to the article's WebView, or null. */
    private static String html(ViewDetailActivity a) {
        // Only loadDataWithBaseURL calls are recorded here, so the result stays null until the
        // article's reply has been rendered.
        ShadowWebView.LoadDataWithBaseURL last = shadowOf(web(a)).getLastLoadDataWithBaseURL();
        return last == null ? null : last.data;
    }

    private static String article(ViewDetailActivity a) {
        // Waits up to 15 s of looper time for the first HTML to be loaded.
        waitFor("the article", () -> html(a) != null);
        return html(a);
    }

    private static View popup() {
        // Returns the content of the newest popup window the application has shown, so the click
        // that opens a popup must come before this call.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static Intent started(Class<?> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> favTitles(FavActivity a) {
        ViewGroup list = a.findViewById(R.id.result_list_recyclerview);
        List<String> out = new ArrayList<>();
        // Reads rows only while the list is visible, so a hidden list gives an empty result. Only
        // row views currently attached to the list are counted.
        for (int k = 0; list.getVisibility() == View.VISIBLE && k < list.getChildCount(); k++) {
            out.add(((TextView) list.getChildAt(k).findViewById(R.id.fav_item_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void resultOpensArticleWithPictureSwitchFontAndLinks() {
        ResultListActivity results = start(ResultListActivity.class, new Intent().putExtra("keyword", "宝宝"));
        // The result rows come from the server, so the test waits for the row before clicking it.
        waitFor("result rows", () -> find(root(results), "宝宝发烧怎么办") != null);
        find(root(results), "宝宝发烧怎么办").performClick();
        ViewDetailActivity a = open(ViewDetailActivity.class);
        assertEquals("1001", a.getIntent().getStringExtra("shareId"));
        String html = article(a);
        assertTrue(html.contains("<h1>宝宝发烧怎么办</h1>"));

        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Group 1 is the whole source link and group 2 is its u parameter. The source page must
        // receive exactly group 2 as sourceUrl: for a link ending in ?u=X, sourceUrl is X.
        Matcher source = Pattern.compile("href=\"(http://api.portal.example/BLYViewSource\\?u=(.*?))\"").matcher(html);
        assertTrue(source.find());
        // A true result means the page handles the link itself by starting an activity, instead of
        // letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web(a), source.group(1)));
        assertEquals(source.group(2), started(ViewSourcePageActivity.class).getStringExtra("sourceUrl"));
        String picture = "http://api.portal.example/BLYViewImg?i=1";
        assertTrue(html.contains("href=\"" + picture + "\""));
        assertTrue(client.shouldOverrideUrlLoading(web(a), picture));
        // The i=1 in the picture link reaches the picture viewer as image_index 1.
        assertEquals(1, started(ShowImageActivity.class).getIntExtra("image_index", -1));

        a.findViewById(R.id.view_detail_funcfont).performClick();
        popup().findViewById(R.id.font_l).performClick();
        // The popup is opened again to read the choice: the selected size is coloured funcText and
        // the other sizes are black.
        a.findViewById(R.id.view_detail_funcfont).performClick();
        TextView large = popup().findViewById(R.id.font_l), small = popup().findViewById(R.id.font_s);
        assertEquals(a.getResources().getColor(R.color.funcText), large.getCurrentTextColor());
        assertEquals(Color.BLACK, small.getCurrentTextColor());
        assertEquals(WebSettings.TextSize.LARGER, web(a).getSettings().getTextSize());
        a.findViewById(R.id.view_detail_funcimg).performClick();
        // The picture switch reloads the article, so the test polls until the HTML has no picture
        // links.
        waitFor("the text-only article", () -> !html(a).contains("BLYViewImg"));
        assertTrue(html(a).contains("<h1>宝宝发烧怎么办</h1>"));

        SharedPreferences prefs = a.getSharedPreferences("mamiso", Context.MODE_PRIVATE);
        // The choices are stored: image_model false means text only, and choosing the large font
        // stores font_size 3.
        assertFalse(prefs.getBoolean("image_model", true));
        assertEquals(3, prefs.getInt("font_size", 0));
        // A new screen for the same article must start text-only and with the large font, without
        // any click.
        ActivityController<ViewDetailActivity> again = Robolectric.buildActivity(ViewDetailActivity.class, new Intent().putExtra("shareId", "1001")).setup();
        assertFalse(article(again.get()).contains("BLYViewImg"));
        assertEquals(WebSettings.TextSize.LARGER, web(again.get()).getSettings().getTextSize());
        // The reload is still in flight when the screen is destroyed, and its late reply must
        // still hide the progress bar.
        again.get().findViewById(R.id.view_detail_funcimg).performClick(); // reloads; the user leaves before the answer
        again.destroy();
        waitFor("the answer after leaving", () -> again.get().progressBar.getVisibility() == View.GONE);
    }

    @Test
    public void starSavesAndFavouritesListOpensDeletesClearsAndReloads() {
        // Reads the favourites database directly, to check what the star stores.
        FavoriteSqliteImpl favs = new FavoriteSqliteImpl(RuntimeEnvironment.getApplication());
        ViewDetailActivity a = detail("1001");
        article(a);
        View star = a.findViewById(R.id.view_detail_funcfav);
        // The star toggles: the first click adds 1001, the second removes it, and the third adds
        // it again, so the list later has two rows.
        star.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(favs.isExist("1001"));
        star.performClick();
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
        assertFalse(favs.isExist("1001"));
        star.performClick();
        ViewDetailActivity b = detail("1002");
        article(b);
        b.findViewById(R.id.view_detail_funcfav).performClick();

        FavActivity fav = start(FavActivity.class, new Intent());
        // FavActivity loads its rows asynchronously; two rows means 1001 and 1002.
        waitFor("two rows", () -> favTitles(fav).size() == 2);
        ((View) find(root(fav), "宝宝发烧怎么办").getParent()).performClick();
        assertEquals("1001", started(ViewDetailActivity.class).getStringExtra("shareId"));
        RecyclerView list = fav.findViewById(R.id.result_list_recyclerview);
        // findContainingItemView maps the title up to its own row, so the delete button of that
        // row is the one pressed.
        list.findContainingItemView(find(list, "宝宝湿疹的护理方法")).findViewById(R.id.fav_item_delete).performClick();
        waitFor("the row removed", () -> favTitles(fav).equals(List.of("宝宝发烧怎么办")));
        assertFalse(favs.isExist("1002"));
        // Clearing is checked without waiting: the list is empty and the table count is 0 right
        // after the click.
        fav.findViewById(R.id.fav_clean).performClick();
        assertEquals(List.of(), favTitles(fav));
        assertEquals(0, favs.getCount());

        // A favourite added on another screen while FavActivity is still alive must appear in its
        // list without reopening that screen.
        ViewDetailActivity c = detail("1003");
        article(c);
        c.findViewById(R.id.view_detail_funcfav).performClick();
        waitFor("the list reloaded", () -> favTitles(fav).equals(List.of("孕早期补充叶酸的重要性")));
    }

    @Test
    public void shareCopiesLinkSendsToInstalledClientAndGreysMissingOne() {
        // Registers a package with the shadow package manager so the share popup finds that client
        // installed; the other client's package stays absent.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        ViewDetailActivity a = detail("1001");
        article(a);
        a.findViewById(R.id.view_detail_funcshare).performClick();
        View pop = popup();
        pop.findViewById(R.id.pop_share_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts on the clipboard a share link that carries the article id as s=1001.
        assertEquals("http://api.portal.example/Share?fn=view&s=1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ViewGroup qq = pop.findViewById(R.id.pop_share_qqhy), wx = pop.findViewById(R.id.pop_share_wxhy);
        // The installed client keeps its normal icon. The absent client shows a drawable that was
        // not created from its normal resource.
        assertEquals(R.drawable.weixinhaoyou, shadowOf(((ImageView) wx.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.qq, shadowOf(((ImageView) qq.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Clicking the absent client starts nothing at all.
        qq.performClick();
        assertNull(nextStarted());
        wx.performClick();
        // The installed client gets an ACTION_SEND intent addressed to its package.
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());

        // The encyclopedia card from a search has its own share popup, and it copies the card's
        // page URL rather than a share link.
        ResultListActivity list = start(ResultListActivity.class, new Intent().putExtra("keyword", "叶酸"));
        waitFor("the card", () -> find(root(list), "叶酸_百科") != null);
        find(root(list), "叶酸_百科").performClick();
        ViewBaiKeActivity page = open(ViewBaiKeActivity.class);
        page.findViewById(R.id.share).performClick();
        popup().findViewById(R.id.pop_share_copy).performClick();
        assertEquals("http://mobileapi.example/wiki/yesuan.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
