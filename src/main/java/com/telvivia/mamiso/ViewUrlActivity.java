/*
 * Shows one web page, passed in through the intent extras, inside a progress web view, with a
 * title bar, a share sheet and, for pages flagged with a menu, a back-to-top button and a section
 * menu. onCreate reads the extras, builds the web view and wires the buttons, and the
 * WebViewClient then handles navigation and errors. After each page finishes, scripts call back
 * into InJavaScriptLocalObj to fill NavInfo and sourceDesc. The menu button builds its popup from
 * NavInfo, and the share methods send sourceDesc with the URL, title and image. MyWebChromeClient
 * swaps the page for a full-screen view and back, and onDestroy tears the web view down.
 */
package com.telvivia.mamiso;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvivia.mamiso.control.BLY_ProgressWebView;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.telvivia.mamiso.utils.LogUtils;
import com.telvivia.mamiso.utils.ShareUtils;
import com.telvivia.mamiso.utils.ToastUtils;
import com.telvivia.mamiso.utils.UMUtils;

public class ViewUrlActivity extends AppCompatActivity {
    ImageView ivBack;
    ImageView ivGoTop;
    LinearLayout layoutTop;
    private int lastTopHeight;
    ImageView ivRightMenu;
    TextView tvSourceName;

    LinearLayout layoutWebview;
    BLY_ProgressWebView webView;

    /**
     * Values from the launching intent. Each stays an empty string when its extra is absent, and
     * an empty sourceUrl means onCreate never loads a page or installs the WebViewClient.
     */
    String sourceName = "";
    String sourceUrl = "";
    String sourceDesc = "";
    String sourceImage = "";

    /**
     * Read from the "menu" extra. It decides in onCreate whether the top and menu buttons are
     * shown, and in onPageFinished whether the page is asked for its navigation info.
     */
    private boolean isHaveMenu = false;
    /**
     * Created in onCreate before any click handler can run, so the share methods use it without a
     * null check.
     */
    ShareUtils share = null;

    PopupWindow popupWindow;
    PopupWindow popupWindowShare;
    /**
     * Set when the navigation popup opens and cleared only by its dismiss listener, so repeated
     * taps on the menu button while it is open do nothing.
     */
    boolean isMenuPopShowing = false;

    /**
     * When true, onPageFinished reads the page's desc element, so shares use the page's own text
     * instead of the intent's description.
     */
    private Boolean isTuiJian = false;

    // Containers used to switch between the page and full-screen video
    private FrameLayout mFullscreenContainer;
    private FrameLayout mContentView;

    // View supplied by the WebView while showing full-screen content
    private View mCustomView;

    /**
     * Filled through the JavaScript bridge after a page finishes. It stays empty when the page has
     * no navinfo element, and the menu button then does nothing.
     */
    String NavInfo = "";
    String Desc = "";

    private String videoSrc = "";
    private int videoX = 0;
    private int videoY = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;

    Handler handler = new Handler();

    ImageView ivShare;

    private void shareQQ() {
        // Adds an f=share query parameter, choosing the separator by whether the URL already has a
        // query: "page" becomes "page?f=share" and "page?id=3" becomes "page?id=3&f=share". Each
        // share method reports its own event code string to UMUtils.
        share.shareQQ(sourceUrl + (sourceUrl.contains("?") ? "&" : "?") + "f=share", sourceName, sourceDesc, sourceImage);
        UMUtils.addCustomClick(BLYApplication.getInstance(), "18");
    }

    private void shareToQzone() {
          // Same f=share suffix rule as shareQQ, with a different event code.
          share.shareToQzone(sourceUrl + (sourceUrl.contains("?") ? "&" : "?") + "f=share", sourceName, sourceDesc, sourceImage);
        UMUtils.addCustomClick(BLYApplication.getInstance(), "19");
    }

    // flag 0: chat, otherwise moments
    private void shareWeixin(int flag) {
        // Same suffix rule; flag 0 reports one event code and any other flag reports the other.
        share.shareWeixin(flag, sourceUrl + (sourceUrl.contains("?") ? "&" : "?") + "f=share", sourceName, sourceDesc, sourceImage);
        UMUtils.addCustomClick(BLYApplication.getInstance(), flag == 0 ? "17" : "16");
    }

    protected void shareWeibo() {
        // This target takes a bitmap rather than the image URL, so the image is looked up in the
        // local image cache by the sourceImage key and whatever the cache returns is passed on.
        Bitmap bitmap = ImageCacheManager.getCacheImage(sourceImage);
        share.shareWeibo(sourceUrl + (sourceUrl.contains("?") ? "&" : "?") + "f=share", sourceName, sourceDesc, bitmap);
        UMUtils.addCustomClick(BLYApplication.getInstance(), "20");
    }

    // Share menu; targets whose app is missing are shown greyed out without a click handler
    protected void showSharePopMenu() {
        // A fresh view and popup are inflated on every call, replacing any earlier
        // popupWindowShare reference.
        View popView = LayoutInflater.from(this).inflate(R.layout.pop_menu_share, null, false);
        popupWindowShare = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layoutCopy = (LinearLayout) popView.findViewById(R.id.pop_share_copy);
        // Copies the plain sourceUrl, without the f=share suffix the other targets add, and leaves
        // the popup open.
        layoutCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("text", sourceUrl);
                myClipboard.setPrimaryClip(myClip);
                ToastUtils.ShowShortToast("\u590d\u5236\u6210\u529f");
                UMUtils.addCustomClick(BLYApplication.getInstance(), "21");
            }
        });

        // Each target checks for its app. When the app is absent, the icon is swapped for a grey
        // copy and no click listener is set, so taps on that item do nothing.
        boolean isHaveWeixin = share.isWXAppInstalled();
        LinearLayout layoutWXHY = (LinearLayout) popView.findViewById(R.id.pop_share_wxhy);
        LinearLayout layoutWXPYQ = (LinearLayout) popView.findViewById(R.id.pop_share_pyq);

        if (!isHaveWeixin) {
            // The first child of each item layout is expected to be its ImageView. Any failure
            // while greying is swallowed so the rest of the menu still builds.
            try {
                Log.d("TEST","RUN here weixin");

                ((ImageView)layoutWXHY.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.weixinhaoyou)));
                ((ImageView)layoutWXPYQ.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.penyouquan)));
            } catch (Exception ex) {
            }
        } else {
            layoutWXHY.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWeixin(0);
                    popupWindowShare.dismiss();
                }
            });

            layoutWXPYQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWeixin(1);
                    popupWindowShare.dismiss();
                }
            });
        }

        // QQ friends and QQ zone
        LinearLayout layoutQQ = (LinearLayout) popView.findViewById(R.id.pop_share_qqhy);
        LinearLayout layoutQZone = (LinearLayout) popView.findViewById(R.id.pop_share_qqkj);
        if (!share.isQQClientAvailable(this)) {
            try {
                ((ImageView)layoutQQ.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.qq)));
                ((ImageView)layoutQZone.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.qqkongjian)));
            } catch (Exception ex) {
            }
        } else {
            layoutQQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareQQ();
                    popupWindowShare.dismiss();
                }
            });
            layoutQZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToQzone();
                    popupWindowShare.dismiss();
                }
            });
        }

        // Weibo
        LinearLayout layoutWeibo = (LinearLayout) popView.findViewById(R.id.pop_share_sina);
        if (!share.isWeiboAppInstalled()) {
            try {
                ((ImageView)layoutWeibo.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.sina)));
            } catch (Exception ex) {
            }
        } else {
            layoutWeibo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWeibo();
                    popupWindowShare.dismiss();
                }
            });
        }

        LinearLayout layoutCancel = (LinearLayout) popView.findViewById(R.id.pop_menu_share_cancel);
        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowShare.dismiss();
            }
        });

        // A background drawable together with focus and outside touch lets a tap outside the popup
        // dismiss it. The window is dimmed while the popup is open.
        popupWindowShare.setBackgroundDrawable(new BitmapDrawable());
        popupWindowShare.setFocusable(true);
        popupWindowShare.setOutsideTouchable(true);
        backgroundAlpha(0.85f);

        popupWindowShare.setAnimationStyle(R.style.popwin_anim_style);
        popupWindowShare.showAtLocation(webView, Gravity.BOTTOM, 0, 0);

        // Dismissal by any path (a share item, cancel or an outside tap) restores full window
        // opacity.
        popupWindowShare.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }

    /**
     * Dims or restores the whole activity window through its alpha. Callers pass 0.85 or 0.6 while
     * a popup is open and 1 when it closes.
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Picks the web view's background colour: white for exactly 1, the popup backdrop colour for
     * any other value.
     */
    private void backgroundAlphaWebView(float bgAlpha) {
        if(bgAlpha == 1f){
            webView.setBackgroundColor(getResources().getColor(R.color.white));
        }else{
            webView.setBackgroundColor(getResources().getColor(R.color.webViewPopBack));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait. The full-screen handler changes orientation while a
        // full-screen view is shown and forces portrait again on exit.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_view_url);
        // Each extra is read only when present, so absent keys keep the field defaults. An
        // exception while reading is printed, and the activity continues with whatever was read so
        // far.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("sourceName")) {
                    sourceName = bundle.getString("sourceName");
                }
                if (bundle.containsKey("sourceUrl")) {
                    sourceUrl = bundle.getString("sourceUrl");
                    LogUtils.Log(this, sourceUrl);
                }
                if (bundle.containsKey("sourceDesc")) {
                    sourceDesc = bundle.getString("sourceDesc");
                }
                if(bundle.containsKey("sourceImage")){
                    sourceImage = bundle.getString("sourceImage");
                }
                if (bundle.containsKey("menu")) {
                    isHaveMenu = bundle.getBoolean("menu", false);
                }
                if(bundle.containsKey("isTuiJian")){
                    isTuiJian = bundle.getBoolean("isTuiJian", false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        share = new ShareUtils(this);

        ivBack = (ImageView) findViewById(R.id.view_source_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        tvSourceName = (TextView) findViewById(R.id.view_source_name);
        tvSourceName.setText(sourceName);

        // The web view is created in code with the application context and added to layoutWebview
        // below, not inflated from the layout.
        webView = new BLY_ProgressWebView(this.getApplicationContext());

        ivShare = (ImageView) findViewById(R.id.share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharePopMenu();
            }
        });

        ivGoTop = (ImageView) findViewById(R.id.view_url_gotop);
        ivRightMenu = (ImageView) findViewById(R.id.view_url_menu);

        // The content container holds the page, and the full-screen container receives the view
        // passed to MyWebChromeClient.onShowCustomView.
        mFullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        mContentView = (FrameLayout) findViewById(R.id.content_webview);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);

        layoutWebview = (LinearLayout) findViewById(R.id.layout_detail_webview);
        layoutWebview.addView(webView, params);

        layoutTop = (LinearLayout) findViewById(R.id.top_area);

        // Pages with a menu get a "back to top" button and a navigation menu built from the page's navinfo
        if (isHaveMenu) {
            ivGoTop.setVisibility(View.VISIBLE);

            ivGoTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.scrollTo(0, 0);
                }
            });

            ivRightMenu.setVisibility(View.VISIBLE);
            ivRightMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is nothing to show until the page has reported its navigation info
                    // through getNavinfo.
                    if (NavInfo == null || NavInfo.isEmpty()) {
                        return;
                    }

                    if(isMenuPopShowing) return;

                    isMenuPopShowing = true;

                    final View popupWindow_view = getLayoutInflater().inflate(R.layout.right_menu_viewurl, null, false);
                    final LinearLayout linearNav = (LinearLayout)popupWindow_view.findViewById(R.id.right_menu_nav_linear);
                    linearNav.removeAllViews();
                    // NavInfo format: "hash,title#hash,title#..."
                    String[] splits = NavInfo.split("#");
                    for (String s : splits) {
                        final String[] navs = s.split(",");
                        // Entries without a comma are skipped. For "s1,Intro#s2,Usage#bad", two
                        // items are built; an entry "s3,A,B" shows only "A", since only the first
                        // two parts are used.
                        if (navs.length < 2) {
                            continue;
                        }
                        LinearLayout layoutTV = (LinearLayout) getLayoutInflater().inflate(R.layout.bk_rightmenu_one_item, null, false);
                        TextView tv = (TextView) layoutTV.findViewById(R.id.bk_item_textview);
                        tv.setText(navs[1]);
                        linearNav.addView(layoutTV);

                        layoutTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Calls the page's gotoHash function with the entry's first part,
                                // then closes the popup. This relies on the loaded page defining
                                // gotoHash.
                                webView.loadUrl("javascript:gotoHash('" + navs[0] + "')");
                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                }
                            }
                        });
                    }

                    // The popup is sized to the web view, and showAsDropDown places it below its
                    // anchor. The upward offset of the full web view height therefore lays it
                    // exactly over the web view.
                    int webViewHeight = webView.getHeight();
                    popupWindow = new PopupWindow(popupWindow_view, webView.getWidth(), webView.getHeight(), true);
                    popupWindow.setAnimationStyle(R.style.AnimationFade);

                    // Touching outside the menu list closes the popup
                    popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
                        // A touch outside the list's rectangle closes the popup and clears the
                        // reference. Returning false lets the touch continue to the popup's normal
                        // handling.
                        public boolean onTouch(View v, MotionEvent event) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            Rect rect = new Rect();
                            linearNav.getGlobalVisibleRect(rect);
                            if (!rect.contains(x, y)) {
                                if (popupWindow != null && popupWindow.isShowing()) {
                                    popupWindow.dismiss();
                                    popupWindow = null;
                                }
                            }
                            return false;
                        }
                    });

                    // Restores window opacity and clears isMenuPopShowing so the menu can be
                    // opened again.
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            backgroundAlpha(1f);
                            isMenuPopShowing = false;
                        }
                    });

                    backgroundAlpha(0.6f);
                    popupWindow.showAsDropDown(webView, 0, -webViewHeight);
                }
            });
        } else {
            ivGoTop.setVisibility(View.GONE);
            ivRightMenu.setVisibility(View.GONE);
        }

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // JavaScript is required, because both the navigation menu and the desc lookup run scripts
        // inside the page.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings.setPluginState(WebSettings.PluginState.ON);

        // Pages loaded from file URLs may not reach other origins or other file URLs. The view
        // itself can still load file and content URLs.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);

        // Receives values read from the page by the scripts run in onPageFinished
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        // Exposes a JsObject to page scripts under the name console.
        webView.addJavascriptInterface(new JsObject(this), "console");

        // MyWebChromeClient handles full-screen views requested by the page.
        webView.setWebChromeClient(new MyWebChromeClient());

        if (sourceUrl != null && !sourceUrl.isEmpty()) {
            // With no network, a toast is shown and onCreate returns here. The page is never
            // loaded and no WebViewClient is installed, so the view stays blank for the life of
            // this activity.
            if (!HttpUtils.isNetworkAvailable()) {
                ToastUtils.ShowShortToast("\u6ca1\u6709\u53ef\u7528\u7684\u7f51\u7edc", Gravity.CENTER);
                return;
            }

            webView.loadUrl(sourceUrl);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link is loaded in this same web view rather than handed to another
                    // app. Returning true tells the WebView the navigation was handled here.
                    webView.loadUrl(url);
                    return true;
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // After each page load, scripts pass the desc element's text and the navinfo
                    // element's value to local_obj. If the element is missing, the script throws
                    // before the call, and the field keeps its old value.
                    if(isTuiJian){
                        webView.loadUrl("javascript:window.local_obj.getDesc(document.getElementById('desc').innerText)");
                    }
                    if(isHaveMenu) {
                        webView.loadUrl("javascript:window.local_obj.getNavinfo(document.getElementById('navinfo').value)");
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only failures of the main document replace the page with about:blank. Errors
                    // for images, scripts and other subresources leave the page as it is.
                    if (request.isForMainFrame()) {
                        webView.loadUrl("about:blank");
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error cancels the load, so a page with a certificate problem
                    // is not shown.
                    handler.cancel();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same left-to-right exit animation as the back button in the title bar.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is blanked and removed from its parent before destroy, because the WebView must
        // leave the view hierarchy before it is destroyed. Exceptions during teardown are only
        // printed.
        try {
            webView.loadUrl("about:blank");
            layoutWebview.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows a full-screen view in place of the page on request and restores the page afterwards.
     * The activity's mCustomView marks whether such a view is showing.
     */
    class MyWebChromeClient extends WebChromeClient {
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The two-argument form reuses the three-argument handler with the last recorded
            // orientation, then also calls the base implementation.
            onShowCustomView(view, mOriginalOrientation, callback);

            super.onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // Only one full-screen view is shown at a time. A second request is refused at once by
            // telling its callback the view is hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mFullscreenContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mOriginalOrientation = getRequestedOrientation();
            mContentView.setVisibility(View.INVISIBLE);
            mFullscreenContainer.setVisibility(View.VISIBLE);
            mFullscreenContainer.bringToFront();
            // Requests landscape first and then unspecified, so the screen turns to landscape and
            // the lock is then lifted for the system to choose.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        @Override
        public void onHideCustomView() {
            // The content view is made visible even when no full-screen view is showing, before
            // the early return.
            mContentView.setVisibility(View.VISIBLE);
            if (mCustomView == null) {
                return;
            }
            mCustomView.setVisibility(View.GONE);
            mFullscreenContainer.removeView(mCustomView);
            mCustomView = null;
            mFullscreenContainer.setVisibility(View.GONE);

            // Puts the web view and title bar back in view, then tells the WebView the full-screen
            // view is gone. An exception from that callback is ignored.
            webView.bringToFront();
            layoutTop.setVisibility(View.VISIBLE);

            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (Exception e) {
            }

            // Returns to portrait on every exit, matching the lock set in onCreate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Exposed to pages as console. Its only bridged method takes no arguments and writes a fixed
     * message to the log.
     */
    class JsObject {
        Context mContext;

        JsObject(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void log() {
            LogUtils.Log(this, "\u8fd4\u56de\u7ed3\u679c");
        }
    }

    /**
     * Bridge named local_obj. The scripts injected in onPageFinished call its methods on a WebView
     * thread rather than the UI thread, and each method only stores the value it receives.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void getNavinfo(String navinfo) {
            NavInfo = navinfo;
        }
        @JavascriptInterface
        public void getDesc(String desc) {
            // Overwrites the intent's description, so later shares send the page's own text.
            sourceDesc = desc;
        }
    }


}
