/*
 * Home screen fragment that shows tappable hot search keywords and a title/text card, and opens a
 * top-right menu and a share sheet. At startup, initPage parses the last cached response (or a
 * bundled home.json) on a background thread and also requests fresh data over HTTP. Both paths
 * feed parseHotKeywordJson and parseJKHBB, which post view updates through the shared handler.
 * Only a network response saves itself under "homeJson" and may schedule a reminder alarm whose
 * time is kept under "notifyTime". showPopMenu creates the ShareUtils instance that the share
 * sheet and the share methods later use.
 */
package com.telvivia.mamiso.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvivia.mamiso.AboutActivity;
import com.telvivia.mamiso.AdviceActivity;
import com.telvivia.mamiso.BLYApplication;
import com.telvivia.mamiso.FavActivity;
import com.telvivia.mamiso.R;
import com.telvivia.mamiso.ResultListActivity;
import com.telvivia.mamiso.config.AppConstants;
import com.telvivia.mamiso.notify.ShowNotificationReceiver;
import com.telvivia.mamiso.utils.AppJsonFileReader;
import com.telvivia.mamiso.utils.DensityUtils;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ShareUtils;
import com.telvivia.mamiso.utils.ToastUtils;
import com.telvivia.mamiso.utils.UMUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends Fragment {
	/**
	 * Log tag used only when parseJKHBB receives a null root object.
	 */
	private String TAG = "telvivia.test";
	/**
	 * Created lazily by showPopMenu; the share sheet and the share helpers below rely on it
	 * already being set, which holds because the share sheet can only be opened from that menu.
	 */
	ShareUtils share=null;
	//PopupWindow窗口相关变量
	PopupWindow popupWindow;
	//分享弹出窗口
	PopupWindow popupWindowShare;
	//控件变量
	LinearLayout layoutMain;
	/**
	 * Tapping it opens the result list with no keyword.
	 */
	TextView tvInput;
	/**
	 * Anchor view for the top menu popup; its position is read when the menu is placed.
	 */
	ImageView ivTopBtn;
	/**
	 * Container that receives one inflated row per pair of hot keywords.
	 */
	LinearLayout layoutHot;
	
	/**
	 * Private "mamiso" preferences; holds "homeJson" (last home response) and "notifyTime" (millis
	 * of the last scheduled reminder).
	 */
	SharedPreferences mySharedPreferences;
	private View m_vFindWorkFragment;
	/**
	 * Created when the fragment object is built, so posted runnables run on that thread's looper;
	 * view updates from the background parse thread go through it.
	 */
	private Handler handler=new Handler();
	

	//热词变量
	TextView tvHot;
	/**
	 * Guards showHotKeyword against overlapping refreshes; cleared by the refresh's onError and in
	 * the finally of every parseHotKeywordJson call, including the startup parses.
	 */
	private boolean isHotKeywordLoading=false;
	/**
	 * Title and body text passed to every share call below.
	 */
	private String ShareTitle="生娃养娃，我一直用她！";
	private String ShareContent="搜索怀孕育儿健康饮食知识;宝宝听胎教儿歌童话故事，千万妈妈们的选择！";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	@Nullable 
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and wires the clicks; the preferences must be loaded before
		// initPage, because initPage reads "homeJson" from them at once.
		m_vFindWorkFragment = inflater.inflate(R.layout.fragment_main, container, false);
		layoutMain=(LinearLayout) m_vFindWorkFragment.findViewById(R.id.main_mainview);
		
		tvInput=(TextView) m_vFindWorkFragment.findViewById(R.id.main_input);
		tvInput.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSearchInputActivity();
			}
		});
		
		ivTopBtn=(ImageView) m_vFindWorkFragment.findViewById(R.id.main_top_btn);
		ivTopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports a custom click event with id "3" before opening the menu.
				UMUtils.addCustomClick(BLYApplication.getInstance(), "3");
				showPopMenu();
			}
		});
		
		layoutHot=(LinearLayout) m_vFindWorkFragment.findViewById(R.id.main_hot_kwd_area);
		tvHot=(TextView) m_vFindWorkFragment.findViewById(R.id.tv_hot_change);
		tvHot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHotKeyword();
			}
		});
		
		//载入本地保存的参数
		mySharedPreferences=getActivity().getSharedPreferences("mamiso",Activity.MODE_PRIVATE);
		
		//请求HTTP初始页面数据
		initPage();
		
		return m_vFindWorkFragment;
	}
	
	//http请求，获取初始化hot字符串和孕检报报告
	public void httpRequestInitPage(){
		// Keyword count requested from the server, chosen by screen density: 10 below
		// DENSITY_XHIGH, 14 at exactly DENSITY_560, 12 for any other density from XHIGH up; for
		// example a 480 dpi screen asks for 12.
		int intLen=10;
		if(AppConstants.DENSITYDPI>=DisplayMetrics.DENSITY_XHIGH){
			if(AppConstants.DENSITYDPI==DisplayMetrics.DENSITY_560){
				intLen=14;
			}else{
				intLen=12;
			}
		}
		
		// Posts to the home endpoint; the parsed JSONObject from parseNetworkResponse arrives in
		// onResponse as res.
		OkHttpUtils
        .post()
        .url("http://api.babysearch.example/Home?fn=getIWT&l="+intLen)
        .build()
        .execute(new Callback() {
        	@Override
            public JSONObject parseNetworkResponse(Response response, int id) throws Exception {
        		return HttpUtils.dealResponseToJSONObject(response.body().byteStream());
            }
            // Errors are ignored, so the cached or bundled content shown by initPage stays on
            // screen.
            @Override
            public void onError(Call call, Exception e, int id) {
            }
            @Override
            public void onResponse(Object res, int id) {
            	JSONObject json=(JSONObject)res;
            	// Only a non-null response replaces the cached "homeJson" that the next initPage
            	// starts from.
            	if(json!=null){
            		SharedPreferences.Editor editor=mySharedPreferences.edit();
    				editor.putString("homeJson", json.toString());
    				editor.commit();
            	}
            	
            	// Passing true lets this fresh response schedule the reminder, which the cached
            	// parse in initPage never does.
            	parseHotKeywordJson(json);
            	parseJKHBB(json,true);
            }
        });
	}
	
	//刷新hot关键词
	public void showHotKeyword(){
		// A second tap while a request is pending does nothing.
		if(isHotKeywordLoading==false){
			isHotKeywordLoading=true;
			// Same density rule as httpRequestInitPage: 10, 12 or 14 keywords.
			int intLen=10;
			if(AppConstants.DENSITYDPI>=DisplayMetrics.DENSITY_XHIGH){
				if(AppConstants.DENSITYDPI==DisplayMetrics.DENSITY_560){
					intLen=14;
				}else{
					intLen=12;
				}
			}
			
			UMUtils.addCustomClick(BLYApplication.getInstance(), "23");
			
			// Adds h=0 to the request and uses the response only for keywords; it is neither
			// cached nor used for the card or the reminder.
			OkHttpUtils
	        .post()
	        .url("http://api.babysearch.example/Home?fn=getIWT&l="+intLen+"&h=0")
	        .build()
	        .execute(new Callback() {
	        	@Override
	            public JSONObject parseNetworkResponse(Response response, int id) throws Exception {
	        		return HttpUtils.dealResponseToJSONObject(response.body().byteStream());
	            }
	            @Override
	            public void onError(Call call, Exception e, int id) {
	            	// Clears the guard so the next tap can retry.
	            	isHotKeywordLoading=false;
	            }
	            @Override
	            public void onResponse(Object res, int id) {
	            	JSONObject json=(JSONObject)res;
	            	// Resets isHotKeywordLoading in its finally block, even when json is null.
	            	parseHotKeywordJson(json);
	            }
	        });
		}
	}
	
	//分析hot键词
	public void parseHotKeywordJson(JSONObject rootJson){
		// Reads the "r" array and rebuilds the keyword area on the handler thread; a missing key
		// or null root leaves the current keywords unchanged.
		try{
			if(rootJson!=null && rootJson.has("r")){
				final JSONArray array=rootJson.getJSONArray("r");
				if(array!=null){
					// The rebuild runs later, while isHotKeywordLoading is cleared in finally as
					// soon as the runnable is queued.
					handler.post(new Runnable(){
						@Override
						public void run(){
							try{
			            		// Clears old rows first so a refresh replaces the keywords instead
			            		// of appending.
			            		layoutHot.removeAllViews();
			            		TextView tv=null;
			            		LinearLayout layout=null;
			            		final int len=array.length();
			            		for(int i=0;i<len;i++){
			            			// Two keywords per row: even indexes inflate a new row and
			            			// fill tv1, odd indexes fill tv2 of the row made just before.
			            			if(i%2==0){
			            				layout=(LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.home_hot_keywords,layoutHot, false);
					            		layoutHot.addView(layout);
					            		tv=(TextView) layout.findViewById(R.id.tv1);
			            			}else{
			            				tv=(TextView) layout.findViewById(R.id.tv2);
			            			}
			            			
				            		if(tv!=null){
				            			// Any entry type is shown by its toString text and becomes
				            			// the search keyword when tapped.
				            			final String keyword=array.get(i).toString();
					            		tv.setText(keyword);
					            		tv.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												showSearchInputActivity(keyword);
											}
										});
				            		}
				            		
				            		// With an odd count the last row holds one word, so its tv2 is
				            		// hidden; for 5 keywords rows are built at i=0, 2, 4 and the
				            		// third row shows only tv1.
				            		if(i==len-1 && i%2==0){
				            			layout.findViewById(R.id.tv2).setVisibility(View.GONE);
				            		}
			            		}
		            		}catch(Exception ex){
		            			ex.printStackTrace();
		            		}
						}
					});
            	}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			isHotKeywordLoading=false;
		}
	}
	//分析孕检报报告
	public void parseJKHBB(JSONObject rootJson,boolean isSendNitify){
		// Element 0 of the "h" array fills the title/text card; element 1, when isSendNitify is
		// true, becomes the content of a reminder notification.
		if(rootJson!=null){
            		try{
            			if(rootJson.has("h")){
		            		JSONArray jsonBBArray=rootJson.getJSONArray("h");
		            		JSONObject jsonBB=null;
		            		if(jsonBBArray!=null ){
		            			if(jsonBBArray.length()>0){
			            			// getString throws if "Title" or "Text" is missing; the outer
			            			// catch then skips the card and the reminder.
			            			jsonBB=jsonBBArray.getJSONObject(0);
			            			if(jsonBB!=null){
					            		final String bbTitle=jsonBB.getString("Title");
					            		final String bbText=jsonBB.getString("Text");
					            		// Posted so the text views are set on the handler thread,
					            		// even when called from initPage's background thread.
					            		handler.post(new Runnable(){
											@Override
											public void run(){
							            		((TextView)m_vFindWorkFragment.findViewById(R.id.main_bb_title)).setText(bbTitle);
							            		((TextView)m_vFindWorkFragment.findViewById(R.id.main_bb_text)).setText(bbText);
		            						}
					            		});
					            	}
		            			}
		            			// Needs at least two entries; a one-entry array updates only the
		            			// card.
		            			if(isSendNitify==true && jsonBBArray.length()>1){
			            			try{
			            				jsonBB=jsonBBArray.getJSONObject(1);
				            			// -1 when no reminder was ever set, so the first network
				            			// load always schedules one.
				            			long lastTime=mySharedPreferences.getLong("notifyTime", -1);
				            			//如果当前时间大于上次设置时间
				            			if(lastTime<System.currentTimeMillis()){
				            				//设置闹钟
				            				AlarmManager am=(AlarmManager) BLYApplication.getInstance().getSystemService(Service.ALARM_SERVICE);
				            				// The notification title and content travel as extras
				            				// to ShowNotificationReceiver.
				            				Intent intentSend=new Intent(BLYApplication.getInstance(),ShowNotificationReceiver.class);
				            				intentSend.putExtra("title", jsonBB.getString("Title"));
				            				intentSend.putExtra("content", jsonBB.getString("Text"));
				            				// Request code 0 with FLAG_UPDATE_CURRENT reuses one
				            				// PendingIntent, so a new schedule updates the extras
				            				// of any earlier one and am.set replaces its alarm.
				            				PendingIntent pendingIntent=PendingIntent.getBroadcast(BLYApplication.getInstance(), 0, intentSend,PendingIntent.FLAG_UPDATE_CURRENT);
				            				// Stored below as notifyTime, so further loads before
				            				// that moment skip scheduling; a reminder is set at
				            				// most once per such interval.
				            				Long alertTime=get7Day9_30();
				            				am.set(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent);
				            				
				            				SharedPreferences.Editor editor=mySharedPreferences.edit();
				            				editor.putLong("notifyTime", alertTime);
				            				editor.commit();
				            			}
			            			}catch(Exception ex){
			            				ex.printStackTrace();
			            			}
		            			}
		            		}
            			}
            		}catch(Exception ex){
            			ex.printStackTrace();
            		}
            	}else{
            		// Reached when a null object comes in, e.g. a network response that did not
            		// parse.
            		Log.d(TAG,"本地缓存异常");
            	}
	}
	
	//设置提醒的时间为7天后上午9:30
	public Long get7Day9_30(){
		// Uses the default time zone; the hour is set after the days are added, so the result is
		// on the seventh calendar day, not exactly 168 hours ahead.
		Calendar calendar = Calendar.getInstance(); 
		calendar.add(Calendar.DATE, 7);
		// Seconds and milliseconds are not cleared. For example, from Monday 15:42:10 this gives
		// next Monday 09:30:10, and from 08:05:00 it gives 09:30:00 seven days later.
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 30);
		// From Monday 15:42:10 this returns next Monday 09:30:10, 6 days 17 h 48 min later.
		return calendar.getTimeInMillis();
	}
	public Long getAfterSecond120(){
		// Now plus 120,000 ms (2 × 60 × 1000).
		return System.currentTimeMillis()+2*60*1000;//测试时间
	}
	
	//读取上次停止前缓存的json字符串，然后请求最新数据
	public void initPage(){
		// Read on the calling thread before the worker starts; null when no network response has
		// been cached yet.
		final String homeJsonStr=mySharedPreferences.getString("homeJson", null);
		
		// Parsing runs off the calling thread, while the view updates it makes are posted through
		// handler.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					JSONObject rootJson=null;
					if(homeJsonStr==null){
						// Falls back to the home.json read by AppJsonFileReader when nothing is
						// cached; a parse failure is caught below and leaves the views as
						// inflated.
						rootJson=new JSONObject(AppJsonFileReader.getJson(getActivity(),"home.json"));
					}else{
						rootJson=new JSONObject(homeJsonStr);
					}
					
					// The startup parse never schedules the reminder; only httpRequestInitPage's
					// response can.
					parseHotKeywordJson(rootJson);//分析hot键词
					parseJKHBB(rootJson,false);//分析孕检报报告
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		// Starts at once, not after the local parse; both results post view updates, and the one
		// posted last is what stays on screen.
		httpRequestInitPage();
	}
	
	protected void showSearchInputActivity() {
			// Opens the result list with no "keyword" extra, then slides it in from the right.
			Intent intent=new Intent(getActivity(),ResultListActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	
	/**
	 * 跳转到搜索结果页面
	 *
	 * @param kws 搜索关键词
	 */
	protected void showSearchInputActivity(String kws) {
		Intent intent=new Intent(getActivity(),ResultListActivity.class);
		// The tapped hot keyword is passed under "keyword"; the click is reported with id "2".
		intent.putExtra("keyword", kws);
		UMUtils.addCustomClick(BLYApplication.getInstance(), "2");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	/**
	 * The menu item for this one reports event "4"; the About item below reports nothing.
	 */
	protected void showFavActivity() {
		Intent intent=new Intent(getActivity(),FavActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	protected void showAboutActivity() {
		Intent intent=new Intent(getActivity(),AboutActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	protected void showAdviceActivity() {
		Intent intent=new Intent(getActivity(),AdviceActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	/**
	 * 关闭弹出窗口
	 */
	@SuppressWarnings("deprecation")
	protected void closePopupWindow() {
		// Acts only on the window most recently created by showPopMenu, since each call replaces
		// the field.
		if(popupWindow!=null)
		{
			if(popupWindow.isShowing())
			{
				popupWindow.dismiss();
			}
		}
	}
	
	/**
	 * Sets the alpha of the whole activity window: below 1 dims it while a popup is open, and 1f
	 * restores it on dismiss.
	 */
	private void backgroundAlpha(float f) 
	{ 
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes(); 
		lp.alpha = f; 
		getActivity().getWindow().setAttributes(lp); 
	} 
	/**
	 * 显示popup窗口
	 *
	 */
	@SuppressWarnings("deprecation")
	protected void showPopMenu() 
	{ 
		// Kept across menu openings so the share sheet reuses one ShareUtils.
		if(share==null){
			share=new ShareUtils(getActivity());
		}
		
		// A new popup is built on each call; the field keeps only the latest.
		View popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_menu_main, null, false);
	  
	    popupWindow=new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT,  
	                WindowManager.LayoutParams.WRAP_CONTENT);
	    
	    //设置按钮的点击事件
	    LinearLayout llFav=(LinearLayout)popView.findViewById(R.id.pop_menu_item_fav);
	    // Each menu item launches its screen, then dismisses the menu.
	    llFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UMUtils.addCustomClick(BLYApplication.getInstance(), "4");
				showFavActivity();
				closePopupWindow();
			}
	    });
	    
	    LinearLayout llAbout=(LinearLayout)popView.findViewById(R.id.pop_menu_item_about);
	    llAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAboutActivity();
				closePopupWindow();
			}
	    });
	    
	    LinearLayout llAdvice=(LinearLayout)popView.findViewById(R.id.pop_menu_item_advice);
	    llAdvice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UMUtils.addCustomClick(BLYApplication.getInstance(), "7");
				showAdviceActivity();
				closePopupWindow();
			}
	    });
	    
	    LinearLayout llShare=(LinearLayout)popView.findViewById(R.id.pop_menu_item_share);
	    llShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is closed before the share sheet opens, and its dismiss listener
				// restores the alpha before the share sheet dims it to 0.85.
				closePopupWindow();
				showSharePopMenu();
			}
	    });

	    //声明一个BitmapDrawable对象作为背景
		Drawable dw=new BitmapDrawable();
		// A non-null background plus focusable and outside-touchable lets a tap outside or the
		// back key dismiss the popup, which then runs the dismiss listener.
		popupWindow.setBackgroundDrawable(dw);
		//将窗口设置为获取焦点状态，默认取值是通过touchable的值来定的
		popupWindow.setFocusable(true);
		//将窗口设置为该属性表示：点击窗口外的其他位置的时候事件可以传递出去，也就是说能够触发外面的点击事件，比如说按钮之类的
		//其实这种属性更适用于下拉框
		popupWindow.setOutsideTouchable(true);
		
		//计算窗口位置
		//得到按钮控件在其所在窗口中的左上角位置
		int[] location=new int[2];
		// The computed location is not passed to the show call below, which places the menu by
		// fixed offsets.
		ivTopBtn.getLocationInWindow(location);
		location[0]=location[0]-ivTopBtn.getWidth()-popupWindow.getWidth();
		location[1]=location[1]+ivTopBtn.getHeight();
		
		//背景变暗
	    backgroundAlpha((float)0.95);
	    	
	    popupWindow.setAnimationStyle(R.style.popwin_anim_style);  
	    // Drops below the button shifted 75 dp left and 39 dp up, converted to pixels by
	    // DensityUtils.
	    popupWindow.showAsDropDown(ivTopBtn,-DensityUtils.dip2px(75),-DensityUtils.dip2px(39));  
	    popupWindow.update();
	    // Restores full window opacity whenever the menu closes, by item tap or outside touch.
	    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { 
            @Override 
            public void onDismiss() { 
            	// 设置背景颜色变亮         
            	backgroundAlpha(1f);     
            } 
        });
    } 
	
	protected void showSharePopMenu() 
	{ 
		UMUtils.addCustomClick(BLYApplication.getInstance(), "25");
		// Built fresh on each opening; the full-width sheet appears at the bottom of layoutMain.
		View popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_menu_share, null, false);
	    //以下设置窗口从下方往上方弹出，底部嵌入  
	    popupWindowShare=new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT,  
	                WindowManager.LayoutParams.WRAP_CONTENT);
	    	
	    // Copies the share page link as plain text and shows a toast; the sheet stays open
	    // afterwards.
	    LinearLayout layoutCopy=(LinearLayout)popView.findViewById(R.id.pop_share_copy);
	    layoutCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager myClipboard;
			    myClipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

			    ClipData myClip;
			    String text = "http://api.babysearch.example/share.html";
			    myClip = ClipData.newPlainText("text", text);
			    myClipboard.setPrimaryClip(myClip);
				ToastUtils.ShowShortToast("复制成功");
				
				UMUtils.addCustomClick(BLYApplication.getInstance(), "21");
			}
		});
	    
	    //判断有没有安装微信
	    boolean isHaveWeixin=share.isWXAppInstalled();
	    // When the app is missing, both icons are greyed and get no click listener, so tapping
	    // them does nothing; image errors are swallowed.
	    LinearLayout layoutWXHY=(LinearLayout)popView.findViewById(R.id.pop_share_wxhy);
	    LinearLayout layoutWXPYQ=(LinearLayout)popView.findViewById(R.id.pop_share_pyq);
	    //判断是否安装微信
	    if(isHaveWeixin==false){
	    	try{
	    		((ImageView) layoutWXHY.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.weixinhaoyou)));
	    		((ImageView) layoutWXPYQ.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.penyouquan)));
	    	}catch(Exception ex){}
	    }else{
	    	layoutWXHY.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each share action runs, then the sheet is dismissed.
					shareWeixin(0);//0-share to WeChat;1-share to friends space
					popupWindowShare.dismiss();
				}
			});
		    layoutWXPYQ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareWeixin(1);//0-share to WeChat;1-share to friends space
					popupWindowShare.dismiss();
				}
			});
	    }
	    
	    //判断有没有安装手机QQ
	    LinearLayout layoutQQ=(LinearLayout)popView.findViewById(R.id.pop_share_qqhy);
	    LinearLayout layoutQZone=(LinearLayout)popView.findViewById(R.id.pop_share_qqkj);
	    // Same rule for the two targets checked by isQQClientAvailable: greyed and inert when
	    // unavailable.
	    if(share.isQQClientAvailable(getActivity())==false){
	    	try{
	    		((ImageView) layoutQQ.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.qq)));
	    		((ImageView) layoutQZone.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.qqkongjian)));
	    	}catch(Exception ex){}
	    }else{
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
	    
	    //判断是否安装微博客户端     
	    LinearLayout layoutWeibo=(LinearLayout)popView.findViewById(R.id.pop_share_sina);
	    // Same rule for the single target checked by isWeiboAppInstalled.
	    if(share.isWeiboAppInstalled()==false){
	    	try{
	    		((ImageView) layoutWeibo.getChildAt(0)).setImageBitmap(ShareUtils.getGreyImageFromDrable(getResources().getDrawable(R.drawable.sina)));
	    	}catch(Exception ex){}
	    }else{
	    	layoutWeibo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareWeibo();
					popupWindowShare.dismiss();
				}
			 });
	    }
	    
	    // Cancel only dismisses; the dismiss listener restores window opacity.
	    LinearLayout layoutCancel=(LinearLayout)popView.findViewById(R.id.pop_menu_share_cancel);
	    layoutCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindowShare.dismiss();
			}
	    });

	    //声明一个BitmapDrawable对象作为背景
		Drawable dw=new BitmapDrawable();
		// Same outside-touch dismissal setup as the top menu.
		popupWindowShare.setBackgroundDrawable(dw);
		//将窗口设置为获取焦点状态，默认取值是通过touchable的值来定的
		popupWindowShare.setFocusable(true);
		//将窗口设置为该属性表示：点击窗口外的其他位置的时候事件可以传递出去，也就是说能够触发外面的点击事件，比如说按钮之类的
		//其实这种属性更适用于下拉框
		popupWindowShare.setOutsideTouchable(true);
		
		//背景变暗
	    backgroundAlpha((float)0.85);
	    	
	    popupWindowShare.setAnimationStyle(R.style.popwin_anim_style);  
	    // Shown at the bottom of the fragment's main layout with no offset.
	    popupWindowShare.showAtLocation(layoutMain, Gravity.BOTTOM, 0, 0); 
	    // Restores opacity on any dismissal, including after a share action.
	    popupWindowShare.setOnDismissListener(new PopupWindow.OnDismissListener() { 
            @Override 
            public void onDismiss() { 
                backgroundAlpha(1f);     
            } 
        });
    } 
	
	
	private void shareQQ(){
		// Shares the page link with the common title, text and logo image URL.
		share.shareQQ("http://api.babysearch.example/share.html", ShareTitle, ShareContent, "http://api.babysearch.example/img/logoShare.png");
	}
	private void shareToQzone(){
		share.shareToQzone("http://api.babysearch.example/share.html", ShareTitle, ShareContent, "http://api.babysearch.example/img/logoShare.png");
	}
	/**
	 * shareCode is passed through unchanged; the callers use 0 and 1.
	 */
	private void shareWeixin(int shareCode){
		//shareCode:0-share to WeChat;1-share to friends space
		share.shareWeixin(shareCode,"http://api.babysearch.example/share.html", ShareTitle, ShareContent, "http://api.babysearch.example/img/logoShare.png");
	}
	protected void shareWeibo() {
		// Same link and texts as the other targets, but with a null image URL.
		share.shareWeibo("http://api.babysearch.example/share.html", ShareTitle, ShareContent, null);
	}

}
