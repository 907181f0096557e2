/*
 * Shows a source page in a WebView, with its name as the title; both come from the sourceName and
 * sourceUrl extras. onCreate builds the WebView in code, turns on JavaScript and zoom, and loads
 * the URL only when it is non-empty. Back navigation plays a slide-out transition, and onDestroy
 * tears the WebView down.
 */
package com.telvivia.mamiso;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvivia.mamiso.control.BLYSlidingActivity;
import com.telvivia.mamiso.control.BLY_ProgressWebView;

/**
 * 浏览来源页的Activity,参数：sourceName source名称,sourceUrl 来源页地址
 *
 */
public class ViewSourcePageActivity extends BLYSlidingActivity {

	TextView tvSourceName;
	BLY_ProgressWebView webView;
	LinearLayout layoutDetailWebView;
	ImageView ivBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_view_source_page);
		
		ivBack = (ImageView) findViewById(R.id.view_source_back);
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					ViewSourcePageActivity.this.finish();
					ViewSourcePageActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//动画在结束前执行				
			}
		});
		tvSourceName = (TextView) findViewById(R.id.view_source_name);
		layoutDetailWebView = (LinearLayout) findViewById(R.id.layout_detail_webview);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT);
		webView = new BLY_ProgressWebView(getApplicationContext());
		layoutDetailWebView.addView(webView,params);
		
		String sourceName = "";
		String sourceUrl = "";
		
		// Missing extras or a failed read leave both values empty, so the title is blank and
		// nothing is loaded.
		try {			
			Bundle bundle = this.getIntent().getExtras();
			if (bundle!=null) {
				if (bundle.containsKey("sourceName")) {
					sourceName = bundle.getString("sourceName");
				}
				if (bundle.containsKey("sourceUrl")) {
					sourceUrl = bundle.getString("sourceUrl");
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		webView.getSettings().setUseWideViewPort(true);//自适应输出
		webView.getSettings().setLoadWithOverviewMode(true);// 自适应输出
		webView.getSettings().setJavaScriptEnabled(true);
		// Pinch zoom is enabled while the on-screen zoom buttons are hidden.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(true);
		
		// The client is set only when a URL exists. Loading each tapped link itself and returning
		// true keeps navigation inside this WebView.
		if (sourceUrl != null && !sourceUrl.isEmpty()) {
			webView.loadUrl(sourceUrl);
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					webView.loadUrl(url);
					return true;
				}
			});
		}

		tvSourceName.setText(sourceName);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//动画在结束前执行
	}

	@Override
	protected void onDestroy() {
		// Loading a blank page, detaching and destroying releases the WebView; exceptions are
		// printed, not thrown.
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
}
