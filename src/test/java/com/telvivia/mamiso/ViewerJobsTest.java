/*
 * Checks the web page viewers, the about screen, the feedback form and the picture viewer. The
 * viewers' WebView is a Robolectric shadow that runs no script, so the tests play both sides. They
 * call the WebViewClient callbacks a browser would call, read the last URL loaded, and call the
 * activity's script bridge by reflection with values cut from the real page text. Menus appear in
 * a popup that is read back from the application's shadow, and started screens come from
 * nextStarted.
 */
package com.telvivia.mamiso;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvivia.mamiso.config.AppConstants;
import com.telvivia.mamiso.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-14 and 22: the encyclopedia and page viewers, about, feedback and the picture viewer. */
public class ViewerJobsTest extends AppTestBase {

    /**
     * The encyclopedia page the card opens, also fetched to read its navinfo value.
     */
    private static final String WIKI = "http://mobileapi.example/wiki/yesuan.html";

    /** Plays the page: the bridge method the page script calls, with what the page holds. */
    private static void callPage(WebView web, String method, String value) throws Exception {
        // The activity registers its bridge under the name local_obj. Reflection finds the method
        // by name with a single String parameter.
        Object bridge = shadowOf(web).getJavascriptInterface("local_obj");
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
        // setAccessible lets the call through even when the bridge class is not public.
        m.setAccessible(true);
        m.invoke(bridge, value);
    }

    /** The text the stand-in's page holds after the marker, up to the next quote or tag. */
    private static String pageValue(String url, String marker) {
        // The marker is quoted so its quotes and other characters match literally. The captured
        // group stops at the first double quote or less-than sign.
        Matcher m = Pattern.compile(Pattern.quote(marker) + "([^\"<]*)").matcher(HttpUtils.reqeust(url, "GET", null, "UTF-8", 5000));
        assertTrue(m.find());
        return m.group(1);
    }

    private static String[] menuItems() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The menu's labels, as texts finds them under the nav container.
        return texts(popup.getContentView().findViewById(R.id.right_menu_nav_linear)).toArray(new String[0]);
    }

    @Test
    public void encyclopediaViewer() throws Exception {
        ResultListActivity list = start(ResultListActivity.class, new Intent().putExtra("keyword", "叶酸"));
        waitFor("the card", () -> find(root(list), "叶酸_百科") != null);
        find(root(list), "叶酸_百科").performClick();
        // Tapping the card opens the viewer on the page address.
        ViewBaiKeActivity page = open(ViewBaiKeActivity.class);
        assertEquals(WIKI, shadowOf(page.webView).getLastLoadedUrl());
        // A grid label under the card opens the same page with its section number as the URL
        // fragment.
        list.findViewById(R.id.gridview_2).performClick();
        assertEquals(WIKI + "#2", shadowOf(open(ViewBaiKeActivity.class).webView).getLastLoadedUrl());

        page.findViewById(R.id.view_baike_menu).performClick(); // no navinfo yet: no menu
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // The page finishing makes the viewer load a script URL that hands the navinfo field to
        // the bridge.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, WIKI);
        assertEquals("javascript:window.local_obj.getNavinfo(document.getElementById('navinfo').value)",
                shadowOf(page.webView).getLastLoadedUrl());
        callPage(page.webView, "getNavinfo", pageValue(WIKI, "id=\"navinfo\" value=\""));
        page.findViewById(R.id.view_baike_menu).performClick();
        // Each section that has a title becomes one menu item.
        assertArrayEquals(new String[]{"简介", "作用", "补充方法", "食物来源"}, menuItems());
        ((View) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "补充方法").getParent()).performClick();
        // Tapping a menu item scrolls the page to that section by script and dismisses the popup.
        assertEquals("javascript:gotoHash('3')", shadowOf(page.webView).getLastLoadedUrl());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        callPage(page.webView, "getNavinfo", "1,简介#2"); // a section without a title
        page.findViewById(R.id.view_baike_menu).performClick();
        // "1,简介#2" splits at # into "1,简介" and "2". Only the first has a title after its comma, so
        // the menu has one item.
        assertArrayEquals(new String[]{"简介"}, menuItems());

        // Returning true stops the WebView from loading the picture link, and the viewer starts
        // the picture screen instead.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://mobileapi.example/wiki/BLYViewImg?i=1"));
        Intent pictures = nextStarted();
        assertEquals(ShowImageActivity.class.getName(), pictures.getComponent().getClassName());
        // The index comes from the link's i parameter, and the URLs are the page's big pictures.
        assertEquals(1, pictures.getIntExtra("image_index", -1));
        assertEquals(Arrays.asList("http://img.portal.example/yesuan1_big.png", "http://img.portal.example/yesuan2_big.png"),
                Arrays.asList(pictures.getStringArrayExtra("image_urls")));
    }

    @Test
    public void pageViewer() throws Exception {
        String url = "http://mobileapi.babyguide.example/guide/0-1.html";
        ViewUrlActivity page = start(ViewUrlActivity.class, new Intent().putExtra("sourceUrl", url)
                .putExtra("sourceName", "备孕前的检查").putExtra("menu", true).putExtra("isTuiJian", true));
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        WebResourceRequest picture = new WebResourceRequest() { // a picture of the page that does not load
            public Uri getUrl() { return Uri.parse("http://img.portal.example/missing.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // An error for a picture, not for the main frame.
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, picture, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The last loaded URL is unchanged, so a failed picture neither reloads nor replaces the
        // page.
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("备孕前的检查", ((TextView) page.findViewById(R.id.view_source_name)).getText().toString());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, url);
        assertEquals("javascript:window.local_obj.getNavinfo(document.getElementById('navinfo').value)",
                shadowOf(page.webView).getLastLoadedUrl());
        callPage(page.webView, "getDesc", pageValue(url, "<div id=\"desc\">"));
        // getDesc stores the page's description text in sourceDesc.
        assertEquals("备孕前夫妻双方都应做一次孕前检查。", page.sourceDesc);

        callPage(page.webView, "getNavinfo", pageValue(url, "id=\"navinfo\" value=\""));
        page.findViewById(R.id.view_url_menu).performClick();
        assertArrayEquals(new String[]{"备孕前的检查", "相关关键词"}, menuItems());
        ((View) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "相关关键词").getParent()).performClick();
        callPage(page.webView, "getNavinfo", "desc,备孕前的检查#more"); // a section without a title
        page.findViewById(R.id.view_url_menu).performClick();
        // "desc,备孕前的检查#more" gives one titled section and one bare one, so only one item is shown.
        assertArrayEquals(new String[]{"备孕前的检查"}, menuItems());
    }

    @Test
    public void aboutClosesOnSwipe() {
        AboutActivity about = start(AboutActivity.class, new Intent());
        assertEquals("版本信息：1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        View decor = root(about);
        int w = decor.getWidth();
        long t = SystemClock.uptimeMillis();
        // The touch starts 2 px from the left edge at y 200 and moves right in 20 px steps to half
        // the width; this drag must close the screen.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 200, 0));
        for (int x = 20; x <= w / 2; x += 20) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + w, MotionEvent.ACTION_UP, w / 2, 200, 0));
        waitFor("the swipe to close it", about::isFinishing);
    }

    @Test
    public void feedback() {
        AdviceActivity advice = start(AdviceActivity.class, new Intent());
        EditText edit = advice.findViewById(R.id.advice_edit);
        View send = advice.findViewById(R.id.advice_sendBtn);
        edit.setText("abc");
        // The counter shows the characters typed against the 500 limit.
        assertEquals("3/500", ((TextView) advice.findViewById(R.id.advice_wordnum)).getText().toString());

        edit.setText("");
        send.performClick();
        assertEquals("请说两句吧", ShadowToast.getTextOfLatestToast());
        // 501 characters, one over the limit.
        char[] big = new char[501];
        Arrays.fill(big, '好');
        edit.setText(new String(big));
        send.performClick();
        assertEquals("最多只能输入500个字", ShadowToast.getTextOfLatestToast());
        // After two seconds of looper time, a rejected message must not have closed the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(advice.isFinishing());

        edit.setText("希望多一些辅食做法");
        send.performClick();
        // The success toast shows at once, but the screen closes only later. Meanwhile the backend
        // must receive the device UUID together with the text.
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertFalse(advice.isFinishing());
        waitFor("the feedback to arrive", () -> BackendServer.feedback().stream()
                .anyMatch(f -> f[0].equals(AppConstants.UUID) && f[1].equals("希望多一些辅食做法")));
        waitFor("the screen to close", advice::isFinishing);
    }

    @Test
    public void pictureViewer() {
        String[] urls = {"http://img.portal.example/a_big.png", "http://img.portal.example/b_big.png", "http://img.portal.example/c_big.png"};
        ShowImageActivity viewer = start(ShowImageActivity.class, new Intent().putExtra("image_urls", urls).putExtra("image_index", 1));
        ViewPager pager = viewer.findViewById(R.id.image_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        // The page whose left edge equals the pager's scroll offset is the one on screen, and
        // tapping it closes the viewer.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performClick();
        }
        assertTrue(viewer.isFinishing());
    }
}
