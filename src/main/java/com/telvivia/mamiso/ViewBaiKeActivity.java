/*
 * Shows one encyclopedia entry, passed in the launching Intent, in a progress-reporting WebView,
 * and lets the user jump to its sections and share it. onCreate reads the entry and an optional
 * section number, builds the WebView, and loads the entry's source URL with that number as a
 * fragment. After each page load, the page's navinfo element value is passed back to Java through
 * the local_obj JavaScript bridge and stored in NavInfo. The right-hand menu later splits NavInfo
 * into section links that call the page's gotoHash. Tapping an image link opens ShowImageActivity,
 * and the share button builds a bottom popup whose buttons get click handlers only for apps found
 * installed.
 */
package com.telvivia.mamiso;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.telvivia.mamiso.control.BLYSlidingActivity;
import com.telvivia.mamiso.control.BLY_ProgressWebView;
import com.telvivia.mamiso.entity.Favorite;
import com.telvivia.mamiso.entity.SearchResult;
import com.telvivia.mamiso.sqlite.FavoriteSqliteImpl;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.telvivia.mamiso.utils.ShareUtils;
import com.telvivia.mamiso.utils.ToastUtils;
import com.telvivia.mamiso.utils.UMUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 百科浏览，参数：bk：百科对象
 * nav：对用百科线，id(可选，如：提供则定位，无参则加载首页)
 *
 */
public class ViewBaiKeActivity extends BLYSlidingActivity{

	SearchResult baike;
	BLY_ProgressWebView webView;
	WebSettings settings;
	TextView tvBaikeName;
	private Handler handler = new Handler();
	ImageView imgBack;
	ImageView ivGoTop,ivRightMenu;
	LinearLayout layoutDetailWebView;
	SharedPreferences mySharedPreferences;
	PopupWindow popupWindow;
	
	LinearLayout mainLayout;
	ImageView imgShare;//分享的按钮
	PopupWindow popupWindowShare;//分享
	/**
	 * Source URL that the share popup's copy button puts on the clipboard; it stays empty when no
	 * entry was passed.
	 */
	private String shareUrl = "";
	//收藏
	FavoriteSqliteImpl favDao = new FavoriteSqliteImpl(ViewBaiKeActivity.this);
	private Favorite fav = null;
	
	/**
	 * Written by the JavaScript bridge and read by the right menu; it stays empty until a loaded
	 * page reports its navinfo value.
	 */
	String NavInfo = "";
	/**
	 * Section number from the nav extra; -1 means none, so the page loads without a fragment.
	 */
	int navId = -1;
	ShareUtils share = null;
	/**
	 * Set when the section menu opens and cleared by its dismiss listener, so repeated taps on the
	 * menu icon do not stack menus.
	 */
	private boolean isBKPopShowing =false;
	/**
	 * First image URL of the entry, or null when it has no images; passed to the QQ and WeChat
	 * share calls.
	 */
	private String sharePic;
	/**
	 * share is only created in showSharePopMenu, and these methods are reached only from that
	 * menu's buttons, so it is set by then. The f=share&t=... parameters follow a '?', or a '&'
	 * when the source URL has a query string already.
	 */
	private void shareQQ(){
		if(baike!=null){
			share.shareQQ(baike.getSource()+(baike.getSource().contains("?")?"&":"?")+"f=share&t=qq", baike.getTitle(), baike.getContent(), sharePic);
			//add count
			UMUtils.addCustomClick(BLYApplication.getInstance(),"18");
		}
	}
	private void shareToQzone(){
		if(baike!=null){			
			share.shareToQzone(baike.getSource()+(baike.getSource().contains("?")?"&":"?")+"f=share&t=qq", baike.getTitle(), baike.getContent(), sharePic);
			//add count
			UMUtils.addCustomClick(BLYApplication.getInstance(),"19");
		}
	}
	private void shareWeixin(int flag)
	{	//flag：0会话、1朋友圈 
		if(baike!=null){			
			share.shareWeixin(flag,baike.getSource()+(baike.getSource().contains("?")?"&":"?")+"f=share&t=weixin", baike.getTitle(), baike.getContent(), sharePic);
			//add count
			UMUtils.addCustomClick(BLYApplication.getInstance(),(flag == 0 ? "17":"16"));
		}
	}
	/**
	 * Unlike the other share methods, this sends the WebView's drawing cache as the picture, which
	 * is why onCreate enables the drawing cache.
	 */
	protected void shareWeibo(){
		if(baike!=null){
			share.shareWeibo(baike.getSource()+(baike.getSource().contains("?")?"&":"?")+"f=share&t=weibo", baike.getTitle(), baike.getContent(), webView.getDrawingCache());
			//add count
			UMUtils.addCustomClick(BLYApplication.getInstance(),"20");
		}
	}
	/**
	 * Opens the image viewer over all entry images, starting at the given index, with a zoom-in
	 * transition.
	 */
	private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(ViewBaiKeActivity.this, ShowImageActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_in, 0);
    }
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_view_bai_ke);
		
		if(!HttpUtils.isNetworkAvailable())
			ToastUtils.ShowShortToast("没有可用的网络", Gravity.CENTER);
		
		mainLayout = (LinearLayout) findViewById(R.id.detail_main_layout);
		
		// If the extras fail to read or cast, baike stays null: the title is left unset, no page
		// is loaded and the share methods do nothing.
		try {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle!=null && bundle.containsKey("bk")) {
				Serializable obj = bundle.getSerializable("bk");
				if (obj!=null) {
					baike = (SearchResult)obj;
					shareUrl = baike.getSource();
					
					if(baike.getImgs() != null && baike.getImgs().size() > 0){
						sharePic = baike.getImgs().get(0);
						//load pic for share
						handler.post(new Runnable() {
							@Override
							public void run() {
								ImageCacheManager.loadImage(sharePic, null, null, null);
							}
						});
					}

					if(bundle.containsKey("nav"))
					{
						navId = bundle.getInt("nav");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		tvBaikeName = (TextView) findViewById(R.id.view_baike_name);
		if (baike != null) {
			tvBaikeName.setText(baike.getTitle());
		}
		layoutDetailWebView = (LinearLayout) findViewById(R.id.layout_detail_webview);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT);
		
		// Built in code with the application context and added to the placeholder layout;
		// onDestroy removes and destroys it.
		webView = new BLY_ProgressWebView(getApplicationContext());
		layoutDetailWebView.addView(webView,params);
		webView.loadUrl("about:blank");
		
		ivGoTop = (ImageView) findViewById(R.id.view_baike_gotop);
		ivGoTop.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				webView.scrollTo(0, 0);
			}
		});

		ivRightMenu = (ImageView) findViewById(R.id.view_baike_menu);
		ivRightMenu.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Opens only when the page has reported section data and no section menu is
				// already showing.
				if(NavInfo != null && !NavInfo .isEmpty() && !isBKPopShowing)
				{
					isBKPopShowing = true;
					View popupWindow_view = getLayoutInflater().inflate(R.layout.right_menu_bk, null, false);
					
					//导航栏title的linear
					LinearLayout linearNav = (LinearLayout) popupWindow_view.findViewById(R.id.right_menu_nav_linear);
					linearNav.removeAllViews();
					
					// NavInfo is a '#'-separated list of "id,title" entries. An entry without a
					// comma has no title and is skipped. The title is shown and the id is passed
					// to the page's gotoHash.
					final String[] splits = NavInfo.split("#");
					for(final String s : splits)
					{
						final String[] navs = s.split(",");
						if(navs.length < 2)
							continue;
						LinearLayout layoutTV = (LinearLayout) getLayoutInflater().inflate(R.layout.bk_rightmenu_one_item, null, false);
						TextView tv = (TextView) layoutTV.findViewById(R.id.bk_item_textview);
						tv.setText(navs[1]);
						linearNav.addView(layoutTV);
						layoutTV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// The id is escaped by jsStringLiteral before it is placed in the
								// script; for example, id 3 produces gotoHash('3').
								webView.loadUrl("javascript:gotoHash("+jsStringLiteral(navs[0])+")");
								if (popupWindow!=null) {
									popupWindow.dismiss();
								}								
							}
						});
					}
					
					// The menu is half the WebView's width and its full height. The x offset puts
					// it on the right half, and the negative y offset lifts it from below the
					// WebView up to the WebView's top.
					int popWindowWidth = webView.getWidth()/2;
					int webViewHeight = webView.getHeight();
					popupWindow = new PopupWindow(popupWindow_view,popWindowWidth ,webView.getHeight() , true);
					popupWindow.setAnimationStyle(R.style.AnimationFade);
					
					// Any touch inside the menu closes it; returning false still lets the touch
					// reach the tapped item.
					popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							if (popupWindow!=null&& popupWindow.isShowing()) {
								popupWindow.dismiss(); 
								popupWindow = null;
							}
							return false;
						}
					});
					popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							backgroundAlpha(1f);
							isBKPopShowing = false;
						}
					});
					// Dims the window while the menu is open; the dismiss listener restores alpha
					// 1.
					backgroundAlpha(0.8f);
					
					popupWindow.showAsDropDown(webView, popWindowWidth, -webViewHeight);
				}
			}
		});
		
		// Needed by shareWeibo, which shares the cached drawing of the page.
		webView.setDrawingCacheEnabled(true);
		settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		// Exposes InJavaScriptLocalObj to page scripts as window.local_obj, which onPageFinished
		// uses to report the navinfo value.
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every load, including about:blank, and asks the page to send its
				// navinfo element's value back through getNavinfo.
				super.onPageFinished(view, url);
				webView.getSettings().setLoadsImagesAutomatically(true);
				webView.loadUrl("javascript:window.local_obj.getNavinfo(document.getElementById('navinfo').value)");
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Image links carry an image index after the i= prefix, so a link ending in i=2
				// opens the third image; an index that does not parse falls back to 0. Returning
				// true keeps the WebView from loading the link, while any other URL gets the
				// default handling.
				boolean mIsLoadImage = false;
				if (url.startsWith("http://mobileapi.example/wiki/BLYViewImg?i=")) {
					mIsLoadImage = true;
					int position = 0;

					try {
						position = Integer.parseInt(url.substring("http://mobileapi.example/wiki/BLYViewImg?i=".length()));
					} catch (Exception e) {
					}
	                List<String> imgList = baike.getImgs();

	                if (imgList != null)
	                    imageBrower(position, imgList.toArray(new String[0]));
				}else {
	                mIsLoadImage = super.shouldOverrideUrlLoading(view, url);
	            }
				return mIsLoadImage;
			}
			
		});
		
		imgBack = (ImageView)findViewById(R.id.view_source_back);
		imgBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//动画在结束前执行
			}
		});
		
		imgShare = (ImageView) findViewById(R.id.share);
		imgShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSharePopMenu();//显示分享
			}
		});
		
		// For example, navId 5 loads the source URL followed by #5.
		if (baike!=null) {
			webView.loadUrl(baike.getSource()+(navId != -1?("#"+navId):""));
		}
		UMUtils.addCustomClick(BLYApplication.getInstance(),"24");
	}
	
	private static String jsStringLiteral(String s) {
		StringBuilder sb = new StringBuilder("'");
		for (char c : s.toCharArray()) {
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}
	
	/**
	 * Sets the whole window's alpha; popups pass a lower value while open, and their dismiss
	 * listeners pass 1 to restore the normal look.
	 */
	private void backgroundAlpha(float f) {
        Window window = this.getWindow();
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = f;
        window.setAttributes(lp);
    }
	
	private void backgroundAlphaWebView(float f) {
		webView.setAlpha(f);
		if(f == 1)
			webView.setBackgroundColor(getResources().getColor(R.color.white));
		else
			webView.setBackgroundColor(getResources().getColor(R.color.webViewPopBack));
	}
	
	 /**
	  * Builds a new popup on every call, while share is created once and reused. An app that is
	  * not installed gets a greyed icon and no click listener, so only usable targets respond.
	  */
	 protected void showSharePopMenu() {
		 
		 if(share == null)
		 {
			 share = new ShareUtils(this);
		 }
		 
		 View popView = LayoutInflater.from(ViewBaiKeActivity.this).inflate(R.layout.pop_menu_share, null,false);
		 popupWindowShare = new PopupWindow(popView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		 LinearLayout layoutCopy = (LinearLayout) popView.findViewById(R.id.pop_share_copy);
		 layoutCopy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData myClip = ClipData.newPlainText("text", shareUrl);
				myClipboard.setPrimaryClip(myClip);
				ToastUtils.ShowShortToast("复制成功");
				
				//add count
				UMUtils.addCustomClick(BLYApplication.getInstance(),"21");
			}
 		 });
		 
	     boolean isHaveWeixin = share.isWXAppInstalled();
		 LinearLayout layoutWXHY = (LinearLayout) popView.findViewById(R.id.pop_share_wxhy);
		 LinearLayout layoutWXPYQ = (LinearLayout) popView.findViewById(R.id.pop_share_pyq);
		 
		 if(!isHaveWeixin)
		 {
			 try
			 {
				 Log.d("TEST", "RUN here weixin");
				 ((ImageView) layoutWXHY.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.weixinhaoyou)));
				 ((ImageView) layoutWXPYQ.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.penyouquan)));
			 }catch(Exception e)
			 {
			 }
		 }else
		 {
			 layoutWXHY.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					shareWeixin(0);
					popupWindowShare.dismiss();
				}
	 		 });
			 
			 layoutWXPYQ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					shareWeixin(1);
					popupWindowShare.dismiss();
				}
	 		 });
		 }

		 LinearLayout layoutQQ = (LinearLayout) popView.findViewById(R.id.pop_share_qqhy);
		 LinearLayout layoutQZone = (LinearLayout) popView.findViewById(R.id.pop_share_qqkj);
		 if(!share.isQQClientAvailable(this)){
			 try
			 {
				 ((ImageView) layoutQQ.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.qq)));
				 ((ImageView) layoutQZone.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.qqkongjian)));
			 }catch(Exception e){
			 }
		 }else{
			 layoutQQ.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						shareQQ();
						popupWindowShare.dismiss();
					}
		 		 });
				 
				 layoutQZone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						shareToQzone();
						popupWindowShare.dismiss();
					}
		 		 });
		 }

		 LinearLayout layoutWeibo = (LinearLayout) popView.findViewById(R.id.pop_share_sina);
		 if(!share.isWeiboAppInstalled())
		 {
			 try
			 {
				 ((ImageView) layoutWeibo.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.sina)));
			 }catch(Exception e)
			 {
			 }
		 }else
		 {
			 layoutWeibo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						shareWeibo();
						popupWindowShare.dismiss();
					}
		 		 });
		 }

		 LinearLayout layoutCancel = (LinearLayout) popView.findViewById(R.id.pop_menu_share_cancel);
		 layoutCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupWindowShare.dismiss();
				}
	 	 });

		 
		 // The background drawable, focus and outside touch together let a tap outside close the
		 // popup; that runs the dismiss listener, which undoes the dimming.
		 popupWindowShare.setBackgroundDrawable(new BitmapDrawable());
		 popupWindowShare.setFocusable(true);
		 popupWindowShare.setOutsideTouchable(true);
		 backgroundAlpha(0.9f);
		 popupWindowShare.setAnimationStyle(R.style.popwin_anim_style);
		 popupWindowShare.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
		 popupWindowShare.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
	 }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//动画在结束前执行
	}
	
	@Override
	protected void onDestroy() {
		// Loading a blank page, detaching the view and destroying it releases the WebView; the try
		// keeps a failure here from breaking teardown.
		super.onDestroy();
		try {
			webView.loadUrl("about:blank");
			layoutDetailWebView.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Its methods can be called from page JavaScript; each call to getNavinfo overwrites NavInfo,
	 * so the field reflects the last page that reported.
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		 public void getNavinfo(String code) {
			NavInfo = code;
		 }
	}
}
