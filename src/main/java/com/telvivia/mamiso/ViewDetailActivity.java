/*
 * Shows the detail page for one shared item, whose id arrives as the "shareId" intent extra.
 * initDetailData requests the item's JSON on a background thread and then, on the main thread,
 * renders its HTML in a WebView built in code. The title-bar buttons switch image mode, toggle the
 * favorite, change the font size and open a share popup. Image mode and font size persist in the
 * "mamiso" preferences. The share fields and fav are filled only by a successful load, and the
 * sharing and favorite actions then read them.
 */
package com.telvivia.mamiso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvivia.mamiso.config.AppConstants;
import com.telvivia.mamiso.control.BLYSlidingActivity;
import com.telvivia.mamiso.control.BLY_ProgressWebView;
import com.telvivia.mamiso.entity.Favorite;
import com.telvivia.mamiso.sqlite.FavoriteSqliteImpl;
import com.telvivia.mamiso.utils.DensityUtils;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.telvivia.mamiso.utils.ShareUtils;
import com.telvivia.mamiso.utils.ToastUtils;
import com.telvivia.mamiso.utils.UMUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ViewDetailActivity extends BLYSlidingActivity {

	ImageView imgBack;
	ImageView imgPic;
	ImageView imgFav;
	ImageView imgFont;
	ImageView imgShare;

	LinearLayout layoutDetailWebView;
	LinearLayout mainLayout;
	private LinearLayout layoutLoadErr;

	SharedPreferences mySharedPreferences;
	WebView webView;
	WebSettings settings;

	/**
	 * Created when the activity is constructed, so it runs posted work on the main thread. Every
	 * worker-thread UI change in this class goes through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Defaults to true and is replaced in onCreate by the saved value. When false, the content
	 * request gets "&i=0" appended.
	 */
	private boolean isViewImageModel = true;

	/**
	 * Stays empty unless the intent supplies it. initDetailData starts no request while it is
	 * empty, and every share link embeds it as it stands.
	 */
	private String shareId = "";
	private String shareTitle;
	private String shareUrl = "";
	private String shareDesc;
	private String sharePic;
	/**
	 * Filled from the response's "f" key and passed to ViewSourcePageActivity when a source link
	 * is tapped.
	 */
	private String sourceName = "";// 内容的来源网站

	/**
	 * Filled from the response's "i" array and handed whole to the image viewer. It stays null if
	 * no response has had that key.
	 */
	private String[] imgList;

	FavoriteSqliteImpl favDao = new FavoriteSqliteImpl(this);
	/**
	 * Null until a response parses fully, so onClickImgFavorite ignores taps until then.
	 */
	private Favorite fav = null;

	/**
	 * Values 1 to 4 map to SMALLER, NORMAL, LARGER and LARGEST in setWebViewFontSize. Any other
	 * value leaves the WebView text size unchanged.
	 */
	private int fontSize = 2;

	/**
	 * Set true when a load starts and cleared by the request thread once a response returns. The
	 * progress animation loop polls it to know when to stop.
	 */
	private boolean progressRunning = false;
	ProgressBar progressBar;

	/**
	 * Created lazily in showSharePopMenu. The share* methods are reached only from that popup's
	 * listeners, so it is set before they run.
	 */
	ShareUtils share = null;

	/**
	 * Builds the share link from shareId with the channel tag "qq", then logs click event "18".
	 */
	private void shareQQ() {
		share.shareQQ(
				"http://api.portal.example/Share?fn=view&s=" + shareId
						+ "&t=qq", shareTitle, shareDesc, sharePic);
		UMUtils.addCustomClick(BLYApplication.getInstance(), "18");
	}

	private void shareToQzone() {
		share.shareToQzone(
				"http://api.portal.example/Share?fn=view&s=" + shareId
						+ "&t=qq", shareTitle, shareDesc, sharePic);
		UMUtils.addCustomClick(BLYApplication.getInstance(), "19");
	}

	/**
	 * flag comes from the popup: 0 for the first entry, 1 for the second. It is passed through to
	 * ShareUtils and also picks the logged event, 17 or 16.
	 */
	private void shareWeixin(int flag) {
		share.shareWeixin(
				flag,
				"http://api.portal.example/Share?fn=view&s=" + shareId
						+ "&t=weixin", shareTitle, shareDesc, sharePic);
		UMUtils.addCustomClick(BLYApplication.getInstance(),
				flag == 0 ? "17" : "16");
	}

	/**
	 * Passes the WebView's drawing-cache bitmap rather than the thumbnail URL. onCreate enables
	 * that cache so a snapshot exists here.
	 */
	protected void shareWeibo() {
		share.shareWeibo("http://api.portal.example/Share?fn=view&s="
				+ shareId + "&t=weibo", shareTitle, shareDesc,
				webView.getDrawingCache());
		UMUtils.addCustomClick(BLYApplication.getInstance(), "20");
	}

	/**
	 * Opens ShowImageActivity with the full URL array and a starting index, using a zoom-in enter
	 * animation and no exit animation.
	 */
	private void imageBrower(int position, String[] urls2) {
		Intent intent = new Intent(this, ShowImageActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_view_detail);

		// 初始化加载进度
		progressBar = (ProgressBar) findViewById(R.id.view_detail_progress);

		mainLayout = (LinearLayout) findViewById(R.id.detail_main_layout);
		mySharedPreferences = getSharedPreferences("mamiso",
				Activity.MODE_PRIVATE);

		// With nothing saved yet, these fall back to image mode on and font size 2.
		isViewImageModel = mySharedPreferences.getBoolean("image_model", true);
		fontSize = mySharedPreferences.getInt("font_size", 2);

		// Any failure while reading the extras is caught, which leaves shareId as "".
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey("shareId")) {
					shareId = bundle.getString("shareId");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 初始化内容Web容器
		layoutDetailWebView = (LinearLayout) findViewById(R.id.layout_detail_webview);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The WebView is built from the application context and added to the container at full
		// size.
		webView = new BLY_ProgressWebView(getApplicationContext());
		layoutDetailWebView.addView(webView, params);
		// Lets shareWeibo capture the rendered page as a bitmap.
		webView.setDrawingCacheEnabled(true);

		webView.setHorizontalScrollBarEnabled(false);
		settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		// Together these settings scale the page out so its wide layout fits the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(PluginState.ON);

		// 对页面加载情况进行监听，处理一些事件
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("shouldOverrideUrlLoading->" + url);
				boolean flag = true;
				// Taps on this prefix open the source page. The URL text after "u=" becomes
				// sourceUrl; for example, prefix plus "abc" yields "abc", with no decoding.
				if (url
						.startsWith("http://api.portal.example/BLYViewSource?u=")) {
					String sourceUrl = url.substring("http://api.portal.example/BLYViewSource?u="
							.length());
					Intent intent = new Intent(ViewDetailActivity.this,
							ViewSourcePageActivity.class);
					intent.putExtra("sourceUrl", sourceUrl);
					intent.putExtra("sourceName", sourceName);
					startActivity(intent);
					UMUtils.addCustomClick(BLYApplication.getInstance(), "22");
					ViewDetailActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				} else if (url
						.startsWith("http://api.portal.example/BLYViewImg?i=")) {
					// Index defaults to 0, so "i=3" opens image 3 but "i=x" opens image 0.
					int index = 0;
					try {
						index = Integer
								.parseInt(url
										.substring("http://api.portal.example/BLYViewImg?i=".length()));
					} catch (Exception e) {
					}
					imageBrower(index, imgList);
				} else {
					// Any other URL gets the default handling, which lets the WebView load it
					// itself.
					flag = super.shouldOverrideUrlLoading(view, url);
				}
				// Returning true for the two custom prefixes keeps the WebView from navigating to
				// them.
				return flag;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webView.getSettings().setLoadsImagesAutomatically(true);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

		});

		// Applies the saved size at startup, passing false so no click event is logged.
		setWebViewFontSize(false);

		// 标题部分的返回键
		imgBack = (ImageView) findViewById(R.id.view_detail_funcback);
		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				ViewDetailActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		// 标题部分的图片、文字模式切换
		imgPic = (ImageView) findViewById(R.id.view_detail_funcimg);
		if (isViewImageModel) {
			imgPic.setImageDrawable(getResources().getDrawable(R.drawable.youtu1));
		} else {
			imgPic.setImageDrawable(getResources().getDrawable(R.drawable.wutu1));
		}
		imgPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the mode, saves it synchronously with commit, updates the icon, then
				// reloads so the new request includes or omits "&i=0".
				isViewImageModel = !isViewImageModel;
				UMUtils.addCustomClick(BLYApplication.getInstance(),
						isViewImageModel ? "9" : "10");

				Editor editor = mySharedPreferences.edit();
				editor.putBoolean("image_model", isViewImageModel);
				editor.commit();

				if (isViewImageModel) {
					imgPic.setImageDrawable(getResources().getDrawable(
							R.drawable.youtu1));

				} else {
					imgPic.setImageDrawable(getResources().getDrawable(
							R.drawable.wutu1));
				}
				initDetailData();
			}
		});

		// 标题部分的收藏
		imgFav = (ImageView) findViewById(R.id.view_detail_funcfav);
		imgFav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickImgFavorite();
			}
		});

		// 标题部分的字体大小控制按钮
		imgFont = (ImageView) findViewById(R.id.view_detail_funcfont);
		imgFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup view is inflated on every tap, and the popView field is replaced so
				// that setFontFuncColor highlights buttons on the popup now showing.
				popView = LayoutInflater.from(ViewDetailActivity.this).inflate(
						R.layout.detail_font_edit, null, false);

				TextView tv_s = (TextView) popView.findViewById(R.id.font_s);
				tv_s.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fontSize = 1;
						onClickFontFunc();
					}
				});

				TextView tv_m = (TextView) popView.findViewById(R.id.font_m);
				tv_m.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fontSize = 2;
						onClickFontFunc();
					}
				});

				TextView tv_l = (TextView) popView.findViewById(R.id.font_l);
				tv_l.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fontSize = 3;
						onClickFontFunc();
					}
				});

				TextView tv_xl = (TextView) popView.findViewById(R.id.font_xl);
				tv_xl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fontSize = 4;
						onClickFontFunc();
					}
				});

				popView.getLayoutParams();
				// Full width and 49 dp tall, converted to pixels.
				popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, // 使用android布局单位dp换算成对应的像素值
						DensityUtils.dip2px(49));

				// The empty background plus focusable and outside-touchable settings let an
				// outside tap or the back key dismiss the popup.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				// Dims the whole window to 0.9 alpha while the popup shows; the dismiss listener
				// restores 1.
				backgroundAlpha(0.9f);
				popupWindow.setAnimationStyle(R.style.popwin_anim_style);
				popupWindow.showAtLocation(webView, Gravity.BOTTOM, 0, 0);

				popupWindow.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						backgroundAlpha(1f);
					}
				});
				// Highlights the button for the current fontSize as soon as the popup appears.
				setFontFuncColor();
			}
		});

		// 标题部分的分享按钮
		imgShare = (ImageView) findViewById(R.id.view_detail_funcshare);
		imgShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSharePopMenu();
			}
		});

		// 加载失败层
		layoutLoadErr = (LinearLayout) findViewById(R.id.result_list_loaderr);
		layoutLoadErr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initDetailData();
			}
		});

		initDetailData();
		checkShareIdIsFav();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Blanks the page, detaches the WebView and destroys it. Setting the field to null
			// lets handler posts that are still pending check for null and skip their work.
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
	 * Applies the size and logs the click, then moves the highlight, then persists the value.
	 */
	protected void onClickFontFunc() {
		setWebViewFontSize(true);
		setFontFuncColor();
		writeSharedPreferences();
	}

	protected void writeSharedPreferences() {
		Editor editor = mySharedPreferences.edit();
		editor.putInt("font_size", fontSize);
		editor.commit();
	}

	protected void setFontFuncColor() {
		// popView stays null until the font popup has been opened once, and then nothing is done
		// here.
		if (popView != null) {
			// The "cur" tag marks the one highlighted button and is cleared before a new one is
			// tagged. Switching from 2 to 4, for example, turns font_m black and gives font_xl the
			// funcText color and the tag.
			TextView tv = (TextView) popView.findViewWithTag("cur");
			if (tv != null) {
				tv.setTextColor(Color.BLACK);
				tv.setTag(null);
			}

			switch (fontSize) {
			case 1:
				TextView tvFontS = (TextView) popView.findViewById(R.id.font_s);
				tvFontS.setTextColor(getResources().getColor(R.color.funcText));
				tvFontS.setTag("cur");
				break;
			case 2:
				TextView tvFontM = (TextView) popView.findViewById(R.id.font_m);
				tvFontM.setTextColor(getResources().getColor(R.color.funcText));
				tvFontM.setTag("cur");
				settings.setTextSize(WebSettings.TextSize.NORMAL);
				break;
			case 3:
				TextView tvFontL = (TextView) popView.findViewById(R.id.font_l);
				tvFontL.setTextColor(getResources().getColor(R.color.funcText));
				tvFontL.setTag("cur");
				settings.setTextSize(WebSettings.TextSize.LARGER);
				break;
			case 4:
				TextView tvFontXL = (TextView) popView
						.findViewById(R.id.font_xl);
				tvFontXL.setTextColor(getResources()
						.getColor(R.color.funcText));
				tvFontXL.setTag("cur");
				settings.setTextSize(WebSettings.TextSize.LARGEST);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * isUserClick only decides whether the matching event (11 to 14) is logged.
	 */
	protected void setWebViewFontSize(boolean isUserClick) {
		switch (fontSize) {
		case 1:
			settings.setTextSize(WebSettings.TextSize.SMALLER);
			if (isUserClick) {
				UMUtils.addCustomClick(BLYApplication.getInstance(), "11");
			}
			break;
		case 2:
			settings.setTextSize(WebSettings.TextSize.NORMAL);
			if (isUserClick) {
				UMUtils.addCustomClick(BLYApplication.getInstance(), "12");
			}
			break;
		case 3:
			settings.setTextSize(WebSettings.TextSize.LARGER);
			if (isUserClick) {
				UMUtils.addCustomClick(BLYApplication.getInstance(), "13");
			}
			break;
		case 4:
			settings.setTextSize(WebSettings.TextSize.LARGEST);
			if (isUserClick) {
				UMUtils.addCustomClick(BLYApplication.getInstance(), "14");
			}
			break;
		default:
			break;

		}

	}

	/**
	 * Changes the alpha of the whole activity window, not just the popup.
	 */
	private void backgroundAlpha(float bgAlpha) {
		LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * 点击收藏后的处理
	 */
	protected void onClickImgFavorite() {
		// Nothing happens before the content has loaded and set fav.
		if (fav != null) {
			UMUtils.addCustomClick(BLYApplication.getInstance(), "15");
			Object tagObj = imgFav.getTag();
			// The button's tag is the only favorite state: null means not saved, "fav" means
			// saved.
			if (tagObj == null) {
				// Checking existence first avoids a duplicate row, and the creation time is
				// stamped at insert.
				if (!favDao.isExist(shareId)) {
					fav.setCreateTime(System.currentTimeMillis());
					favDao.insert(fav);
				}
				imgFav.setImageDrawable(getResources()
						.getDrawable(R.drawable.shoucang_dianji1));
				imgFav.setTag("fav");
				ToastUtils.ShowShortToast("收藏成功");
			} else {
				// Deletes by the id parsed from the response's "s" key, not by the shareId extra.
				favDao.delete(fav.getShareId());
				imgFav.setImageDrawable(getResources().getDrawable(
						R.drawable.shoucang1));
				imgFav.setTag(null);
				ToastUtils.ShowShortToast("取消收藏成功");
			}
			// Sent on both add and remove so that any receiver for this action can refresh.
			sendBroadcast(new Intent("com.telvivia.mamiso.FavActivity.UPDATE"));
		}
	}

	/**
	 * 查看收藏夹，是否保存过该favorite
	 */
	protected void checkShareIdIsFav() {
		// Runs once from onCreate and queries by the intent's shareId. If a row exists, the tag is
		// set so the first tap removes the favorite.
		if (favDao.isExist(shareId)) {
			imgFav.setImageDrawable(getResources().getDrawable(
					R.drawable.shoucang_dianji1));
			imgFav.setTag("fav");
		}
	}

	/**
	 * 页面加载，初始化内容页面数据
	 */
	protected void initDetailData() {
		// 如果网络不可用，提示用户
		if (!HttpUtils.isNetworkAvailable()) {
			// Only a toast is shown here; the request is still attempted.
			ToastUtils.ShowShortToast("没有可用的网络", Gravity.CENTER);
		}
		// Resets the screen for a new load: error layer hidden, WebView shown, progress at 2.
		progressRunning = true;
		layoutLoadErr.setVisibility(View.GONE);//页面加载错误时显示的层
		webView.setVisibility(View.VISIBLE);// webview页面
		progressBar.setVisibility(View.VISIBLE);// 进度条
		progressBar.setProgress(2);

		// 更新进度条线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass posts the last read value plus 3, re-reads the bar and sleeps 5 ms.
				// From 2 it posts 5, 8 and so on up to 98, where the loop ends. Posts run later on
				// the main thread, so a re-read can lag and the same value may be posted twice.
				int progress = progressBar.getProgress();
				while (progressRunning && progress < 98) {
					final int newprogress = progress + 3;
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(newprogress);
						}
					});
					progress = progressBar.getProgress();//重新获取progress的值
					try {
						Thread.sleep(5);//程序休眠5毫秒后重新执行
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		// With an empty id no request starts. progressRunning then stays true, so the animation
		// climbs to 98 and the bar stays visible.
		final String shareIdFinal = shareId;
		if (!shareIdFinal.isEmpty()) {// 根据当前Activity接收到得shareId，加载页面的内容
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The request URL carries the id and AppConstants.UUID.
						String ajaxUrl = "http://api.portal.example/"
								+ "Share?fn=getSD&s=" + shareIdFinal + "&uu="+AppConstants.UUID;// 根据shareId想服务器请求页面内容
						if (!isViewImageModel) {
							ajaxUrl = ajaxUrl + "&i=0";
						}
						// A null result goes to the error layer. An exception, including a missing
						// key or an unparsable "s", goes to the catch and shows the same layer.
						JSONObject obj = HttpUtils.postJson(ajaxUrl, null, "UTF-8");
						// Stops the animation loop before posting the final value of 100.
						progressRunning = false;// 进度循环结束
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressBar.setProgress(100);// 请求完成后设置进度条最后值为100
							}
						});
						if (obj != null) {
							JSONObject shareObj = obj.getJSONObject("share");//根据shareId拿到响应转化为json对象
							if (shareObj != null) {
								final Favorite fav = new Favorite();
								shareUrl = shareObj.getString("h");
								shareTitle = shareObj.getString("t");
								fav.setTitle(shareTitle);
								fav.setType(shareObj.getInt("v"));
								shareDesc = shareObj.getString("cc");
								sourceName = shareObj.getString("f");
								if (shareObj.has("i")) {// 如果json对象中有key为“i”的键值对
									JSONArray imgArray = shareObj.getJSONArray("i");
									if (imgArray != null) {
										int imgLen = imgArray.length();
										imgList = new String[imgLen];
										// 循环拿到图片地址
										for (int i = 0; i < imgLen; i++) {
											imgList[i] = imgArray.getString(i);
											if (i==0) {
												// The first image's URL, with "_big" swapped for
												// "_small", becomes the share thumbnail and is
												// preloaded into ImageCacheManager on the main
												// thread.
												sharePic = imgList[0].replace("_big", "_small");
												handler.post(new Runnable() {
													@Override
													public void run() {
														ImageCacheManager.loadImage(
																sharePic, null,
																null, null);
													}

												});
												
											}
										}
									}
								}
								fav.setHtml(shareObj.getString("c"));
								fav.setSource(shareObj.getString("f"));
								// "s" must parse as a long, or the NumberFormatException lands in
								// the catch below.
								fav.setShareId(Long.parseLong(shareObj
										.getString("s")));
								// The field is assigned only after every key has parsed, so a
								// failed response leaves any earlier fav unchanged.
								ViewDetailActivity.this.fav = fav;
								final String html = fav.getHtml();
								if (html != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// onDestroy may have already nulled the WebView before
											// this post runs.
											if (webView == null) {
												return;
											}
											// The base URL makes relative links and the
											// intercepted custom URLs resolve against the API
											// host.
											webView.loadDataWithBaseURL(
													"http://api.portal.example/",
													html, "text/html", "utf-8",
													null);
										}

									});
								}
							}
						} else {
							Log.d("postJson", "请求网络失败");
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (webView == null) {
										return;
									}
									webView.setVisibility(View.GONE);
									layoutLoadErr.setVisibility(View.VISIBLE);
								}

							});
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (webView == null) {
									return;
								}
								webView.setVisibility(View.GONE);
								layoutLoadErr.setVisibility(View.VISIBLE);
							}
						});
					} finally {
						// Hides the progress bar whether the request succeeded, returned null or
						// threw.
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				}
			}).start();
		}
	}

	PopupWindow popupWindow;
	/**
	 * Shared between the font popup's creation and setFontFuncColor.
	 */
	View popView;
	PopupWindow popupWindowShare;

	/**
	 * 点击分享
	 */
	protected void showSharePopMenu() {
		// Created once and reused for every later share popup.
		if (share == null) {
			share = new ShareUtils(this);
		}
		// This local hides the popView field, so opening the share menu does not affect the font
		// popup's state.
		View popView = LayoutInflater.from(this).inflate(
				R.layout.pop_menu_share, null, false);

		popupWindowShare = new PopupWindow(popView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout layoutCopy = (LinearLayout) popView
				.findViewById(R.id.pop_share_copy);
		layoutCopy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager myClipboard;
				myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData myClip;
				// Copies shareUrl, which is empty until a response has loaded.
				String text = shareUrl;
				myClip = ClipData.newPlainText("text", text);
				myClipboard.setPrimaryClip(myClip);

				ToastUtils.ShowShortToast("复制成功");
				UMUtils.addCustomClick(BLYApplication.getInstance(), "21");
			}
		});

		// An app that is not installed gets a grey icon and no click listener. The try blocks
		// swallow failures when a layout's first child is not an ImageView.
		boolean isHaveWeixin = share.isWXAppInstalled();

		LinearLayout layoutWXHY = (LinearLayout) popView
				.findViewById(R.id.pop_share_wxhy);
		LinearLayout layoutWXPYQ = (LinearLayout) popView
				.findViewById(R.id.pop_share_pyq);
		if (!isHaveWeixin) {
			try {
				Log.d("TEST", "RUN here weixin");
				((ImageView) layoutWXHY.getChildAt(0)).setImageBitmap(share
						.getGreyImageFromDrable(getResources().getDrawable(
								R.drawable.weixinhaoyou)));
				((ImageView) layoutWXPYQ.getChildAt(0)).setImageBitmap(share
						.getGreyImageFromDrable(getResources().getDrawable(
								R.drawable.penyouquan)));
			} catch (Exception e) {
			}
		} else {
			layoutWXHY.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareWeixin(0);
					popupWindowShare.dismiss();
				}
			});
			layoutWXPYQ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareWeixin(1);
					popupWindowShare.dismiss();
				}
			});
		}

		LinearLayout layoutQQ = (LinearLayout) popView
				.findViewById(R.id.pop_share_qqhy);
		LinearLayout layoutQZone = (LinearLayout) popView
				.findViewById(R.id.pop_share_qqkj);
		if (share.isQQClientAvailable(this)) {
			layoutQQ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareQQ();
					popupWindowShare.dismiss();
				}
			});
			layoutQZone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToQzone();
					popupWindowShare.dismiss();
				}
			});
		} else {
			try {
				((ImageView) layoutQQ.getChildAt(0)).setImageBitmap(share
						.getGreyImageFromDrable(getResources().getDrawable(
								R.drawable.qq)));
				((ImageView) layoutQZone.getChildAt(0)).setImageBitmap(share
						.getGreyImageFromDrable(getResources().getDrawable(
								R.drawable.qqkongjian)));
			} catch (Exception e) {
			}
		}

		LinearLayout layoutWeibo = (LinearLayout) popView
				.findViewById(R.id.pop_share_sina);
		if (!share.isWeiboAppInstalled()) {
			try {
				((ImageView) layoutWeibo.getChildAt(0)).setImageBitmap(share
						.getGreyImageFromDrable(getResources().getDrawable(
								R.drawable.sina)));
			} catch (Exception e) {
			}
		} else {
			layoutWeibo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareWeibo();
					popupWindowShare.dismiss();
				}
			});
		}

		LinearLayout layoutCancel = (LinearLayout) popView
				.findViewById(R.id.pop_menu_share_cancel);
		layoutCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindowShare.dismiss();
			}
		});

		popupWindowShare.setBackgroundDrawable(new BitmapDrawable());
		popupWindowShare.setFocusable(true);
		popupWindowShare.setOutsideTouchable(true);
		backgroundAlpha(0.9f);
		popupWindowShare.setAnimationStyle(R.style.popwin_anim_style);
		// Anchored at the bottom of the main layout, with the same dimming and dismiss handling as
		// the font popup.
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
		// Uses the same reverse slide as the title-bar back button.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
