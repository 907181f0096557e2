/*
 * Hosts the app's four main pages in a pager that the bottom navigation bar drives, and handles
 * back-key exit, closing the player list, foreground and timeout broadcasts, and a startup update
 * check. onCreate builds the pager and tab listeners, then starts an asynchronous download of
 * update JSON. The parsed result is stored in updateJson, and a message to handler triggers
 * checkIsNeedUpdate. The same handler clears isExit, which gives the two-second double-press exit
 * window. lastPauseTime links onPause and onResume, and AppConstants.isPlayerListShow decides
 * whether back or closing the menu first hides the player list.
 */
package com.telvivia.mamiso;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivia.mamiso.config.AppConstants;
import com.telvivia.mamiso.control.NoScrollViewPager;
import com.telvivia.mamiso.fragment.BaikeFragment;
import com.telvivia.mamiso.fragment.ChiFragment;
import com.telvivia.mamiso.fragment.MainFragment;
import com.telvivia.mamiso.fragment.TingFragment;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.UpdateManager;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class HomeActivity extends FragmentActivity {
	LinearLayout nav_bar;
	LinearLayout layoutBaike;
	LinearLayout layoutHome;
	LinearLayout layoutChi;
	LinearLayout layoutTing;
	NoScrollViewPager viewpage;
	Fragment fragmentMain;
	Fragment fragmentBaike;
	Fragment fragmentTing;
	Fragment fragmentChi; 
	private FragmentManager fragmentManager;
	private int offset = 0;// 动画图片偏移量
	/**
	 * Only written by MyOnPageChangeListener.onPageSelected.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Orientation is fixed to portrait before the layout is inflated.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_home);
		
		initUi();
		downloadUpdateJson();

	}

	/**
	 * Each call resets the resource configuration to defaults before returning it, so values such
	 * as font scale come from the default configuration rather than the device setting.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
	/**
	 * 初始化view
	 */
	private void initUi() {
		// nav_bar is searched by tag in itemClick to find the tab selected before.
		nav_bar = (LinearLayout) findViewById(R.id.nav_bar);		
		layoutHome = (LinearLayout) findViewById(R.id.layoutHome);
		layoutHome.setOnClickListener(itemClick);

		layoutBaike = (LinearLayout) findViewById(R.id.layoutBaike);
		layoutBaike.setOnClickListener(itemClick);

		layoutChi = (LinearLayout) findViewById(R.id.layoutChi);
		layoutChi.setOnClickListener(itemClick);

		layoutTing = (LinearLayout) findViewById(R.id.layoutTing);
		layoutTing.setOnClickListener(itemClick);
				
		viewpage = (NoScrollViewPager)findViewById(R.id.viewpage);
		// The order of adds fixes the page indexes 0 to 3 that itemClick passes to setCurrentItem,
		// so both must change together.
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		
		fragmentMain = new MainFragment();
		fragmentList.add(fragmentMain);
		
		fragmentBaike = new BaikeFragment();
		fragmentList.add(fragmentBaike);
		
		fragmentChi = new ChiFragment();
		fragmentList.add(fragmentChi);
		
		fragmentTing = new TingFragment();
		fragmentList.add(fragmentTing);
		
		viewpage.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
		viewpage.setCurrentItem(0);// 初始页编号
		viewpage.setOnPageChangeListener(new MyOnPageChangeListener());
		// With four pages, a limit of 3 keeps every page alive on either side, so switching tabs
		// does not destroy fragment views.
		viewpage.setOffscreenPageLimit(3);
	}

	/**
	 * 底部 导航按钮点击事件
	 */
	private View.OnClickListener itemClick = new View.OnClickListener() {
		// Selection is tracked only through the view tag "select", and each tab's icon and label
		// are found by the child tags "iv" and "tv". Clicking the tab that is already selected
		// first resets it and then selects it again, so it ends selected.
		public void onClick(View v) {
			// 取 原有选中view
			View vBefore = nav_bar.findViewWithTag("select");
			if (vBefore != null) {// 将原选中view 图标换成 未选中状态
				ImageView iv = (ImageView) vBefore.findViewWithTag("iv");
				if (vBefore.getId() == R.id.layoutHome)
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.home));
				else if (vBefore.getId() == R.id.layoutBaike)
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.baike));
				else if (vBefore.getId() == R.id.layoutChi)
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.chi));
				else if (vBefore.getId() == R.id.layoutTing)
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.ting));
				// Clearing the tag stops this view from being found as selected again.
				vBefore.setTag(null);
				TextView tv = (TextView) vBefore.findViewWithTag("tv");
				tv.setTextColor(getResources().getColor(R.color.textHint));
			}
			// 设置当前view为选中状态
			v.setTag("select");
			ImageView ivCur = (ImageView) v.findViewWithTag("iv");
			TextView tcCur = (TextView) v.findViewWithTag("tv");
			tcCur.setTextColor(getResources().getColor(R.color.colorPrimary));
			// Each tab id maps to a page index that must match the order of fragmentList in
			// initUi.
			if (v.getId() == R.id.layoutHome) {
				ivCur.setImageDrawable(getResources().getDrawable(R.drawable.home_sel));
				viewpage.setCurrentItem(0);
			} else if (v.getId() == R.id.layoutBaike) {
				ivCur.setImageDrawable(getResources().getDrawable(
						R.drawable.baike_sel));
				viewpage.setCurrentItem(1);
			} else if (v.getId() == R.id.layoutChi) {
				ivCur.setImageDrawable(getResources().getDrawable(
						R.drawable.chi_sel));
				viewpage.setCurrentItem(2);
			} else if (v.getId() == R.id.layoutTing) {
				ivCur.setImageDrawable(getResources().getDrawable(
						R.drawable.ting_sel));
				viewpage.setCurrentItem(3);
			}

		}
	};

	boolean isExit = false;

	/**
	 * 返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open player list takes priority: the broadcast asks TingFragment to close it, and
			// the key is consumed by returning true.
			if (AppConstants.isPlayerListShow) {
				AppConstants.isPlayerListShow = false;
				Intent intent2 = new Intent(TingFragment.TF_CLOSE_PLAYERLIST);
				sendBroadcast(intent2);
				flag = true;
			} else
				exit();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 当menu关闭事件
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// The player list is also closed when the options menu closes, through the same flag and
		// broadcast as the back key.
		if (AppConstants.isPlayerListShow) {
			AppConstants.isPlayerListShow = false;
			Intent intent2 = new Intent(TingFragment.TF_CLOSE_PLAYERLIST);
			sendBroadcast(intent2);
		}
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * 退出事件
	 */
	private void exit() {
		// The first press sets isExit, shows a toast and schedules message 0 for 2000 ms later,
		// and handler then clears the flag. For example, presses at 0 s and 1.5 s exit, but a
		// second press at 2.5 s only shows the toast again.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			try {
				// Analytics are flushed before System.exit ends the process.
				MobclickAgent.onKillProcess(this);// 友盟
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 通过定时器和Handler来控制是否退出程序
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// UPDATE_JSON_DOWN_FINISH runs the update check, and every message, including this
			// one, also clears isExit.
			if (msg.what == UPDATE_JSON_DOWN_FINISH) {
				checkIsNeedUpdate();
			}
			isExit = false;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * -1 means onPause has not run yet.
	 */
	private long lastPauseTime = -1;

	@Override
	protected void onResume() {
		super.onResume();
		// Checks only the top activity of the first running task; if it belongs to this package,
		// the app counts as foreground and TingFragment is told to open its float.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
		if (!runningTaskInfo.isEmpty()) {
			ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
			// 当前栈顶Actvity是已APP包名开头的，认为处于前台显示
			if (componentInfo.getPackageName().equals(this.getPackageName())) {
				Intent intent = new Intent(TingFragment.FOREGROUND_OPEN_FLOAT);
				sendBroadcast(intent);
			}
		}

		MobclickAgent.onResume(this);// 友盟
		try {
			// The first resume after creation has no pause time, so the timeout check is skipped.
			if (lastPauseTime == -1)
				return;
			long now = System.currentTimeMillis();

			// For example, a pause of 31 minutes gives 1,860,000 ms, which exceeds 1,800,000, so
			// TingFragment is told to restart.
			if (now - lastPauseTime > 1800000) {// 30分钟
				Intent intent2 = new Intent(TingFragment.PAUSE_TIMEOUT_RESTART);
				sendBroadcast(intent2);
			}
		}

		finally {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 友盟
		// Recorded for the timeout check in the next onResume.
		lastPauseTime = System.currentTimeMillis();
	}
	// ---------------更新--------------------------
	protected void downloadUpdateJson() {
		// parseNetworkResponse turns the body into a JSONObject, and its return value is what
		// onResponse receives. Errors are ignored, so a failed download simply skips the update
		// check.
		OkHttpUtils.post().url("http://mobileapi.example/update/android.json")
				.build().execute(new Callback() {
					@Override
					public Object parseNetworkResponse(Response response,
							int id) throws Exception {
						return HttpUtils.dealResponseToJSONObject(response
								.body().byteStream());
					}

					@Override
					public void onError(Call call, Exception e, int id) {
					}

					@Override
					public void onResponse(Object response, int id) {
						// The message is sent only for a non-null result, so checkIsNeedUpdate
						// never sees a null updateJson from this path.
						updateJson = (JSONObject) response;
						if (updateJson != null)
							handler.sendEmptyMessage(UPDATE_JSON_DOWN_FINISH);
					}
				});
	}

	/**
	 * Reads updateJson, which the download callback stored before it sent the handler message.
	 */
	protected void checkIsNeedUpdate() {
		UpdateManager um = new UpdateManager(this, updateJson);
		um.checkUpdate(false);
	}

	/**
	 * Message code that tells handler to run the update check, as distinct from the exit-reset
	 * message 0.
	 */
	private final int    UPDATE_JSON_DOWN_FINISH = 999;
	private JSONObject   updateJson = null;
	
	/**
	 * Serves the fragment instances built earlier in initUi by position, rather than creating new
	 * ones in getItem.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return list.get(arg0);
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		private int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Only the selected index is recorded; scroll callbacks are ignored.
			currIndex = arg0;
		}

	}

	
	

}
