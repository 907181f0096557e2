/*
 * Shows a full-screen music page above the keyguard with a clock, date, cover art and previous,
 * play/pause and next buttons. The buttons do not control playback directly: they send broadcasts
 * and update the icon and title at once from PlayerListCache. A receiver for
 * PlayerService.MUSIC_CHANGE refreshes the title, and a Timer ticking each second posts clock and
 * date updates through the main-thread handler. The receiver and timer are created in onCreate and
 * released in onDestroy. Back is ignored, so the page is left through SwipeBackLayout's left-edge
 * gesture.
 */
package com.telvivia.mamiso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ViewDragHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivia.mamiso.fragment.TingFragment;
import com.telvivia.mamiso.mp3.Mp3Info;
import com.telvivia.mamiso.mp3.PlayerListCache;
import com.telvivia.mamiso.mp3.PlayerService;
import com.telvivia.mamiso.utils.DensityUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class ScreenLockActivity extends FragmentActivity {

	private TextView tvTime;
	private TextView tvWeekDay;
	private TextView tvSongName;
	ImageView ivConver;
	private ImageView ivPrev;
	private ImageView ivPlayPause;
	private ImageView ivNext;
	ScreenLockActivityReceiver receiver;
	AnimationDrawable AniDraw;
	/**
	 * Created with the activity, so timer ticks from the Timer thread are passed through it to the
	 * UI thread.
	 */
	Handler handler = new Handler();
	Timer timer;
	SimpleTimerTask timerTask;

	/**
	 * Actions broadcast by the buttons for other components to act on.
	 */
	public static final String PREV_SONG  = "ScreenLockActivity.PREV_SONG";
	public static final String PAUSE_SONG = "ScreenLockActivity.PAUSE_SONG";
	public static final String NEXT_SONG  = "ScreenLockActivity.NEXT_SONG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_lock);
				
		// Lets this window show over the lock screen and dismiss the keyguard.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Clears both the window and decor backgrounds so the layout's own content defines what is
		// seen.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().getDecorView().setBackgroundDrawable(null);
		
		receiver = new ScreenLockActivityReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PlayerService.MUSIC_CHANGE);
		this.registerReceiver(receiver, filter);
				
		SwipeBackLayout layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(
				R.layout.swipeback_layout, null);
		layout.attachToActivity(this);
		layout.setEnableGesture(true);
		
		// The first tick comes after 1000 ms and then every 1000 ms, so the time and date are also
		// set directly below to avoid an empty first second.
		timer = new Timer();
		timerTask = new SimpleTimerTask();
		timer.schedule(timerTask, 1000, 1000);
	
		layout.setSwipeMode(1);

		layout.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);

		ImageView ivFlash = (ImageView) findViewById(R.id.flash);
		ivFlash.setBackgroundResource(R.drawable.lock_screen_flash_cycle);

		tvTime = (TextView) findViewById(R.id.time);
		tvTime.setText(getCurTime());
		tvWeekDay = (TextView) findViewById(R.id.week_day);
		tvWeekDay.setText(getCurWeekDay());
		tvSongName = (TextView) findViewById(R.id.song_name);
		ivConver = (ImageView) findViewById(R.id.cover);
		// 高等于宽
		ViewGroup.LayoutParams lp = ivConver.getLayoutParams();
		int widthPix = getResources().getDisplayMetrics().widthPixels;

		// Sets the cover height to the screen width minus 40 dp converted by DensityUtils. For
		// example, if dip2px(40) gives 120 on a 1080 px wide screen, the height is 960 px.
		lp.height = widthPix - DensityUtils.dip2px(40.0F);

		String cover = PlayerListCache.getInstance().getCoverImg();
		// The default bitmap is used both as the placeholder and as the error image. With no cover
		// URL nothing is loaded, and the layout's own image stays.
		Bitmap defaulImg = ((BitmapDrawable) BLYApplication.getInstance().getResources().getDrawable(R.drawable.morentu)).getBitmap();
		if (cover != null) {
			ImageCacheManager.loadImage(cover, ivConver, defaulImg, defaulImg);
		}
		ivPrev = (ImageView) findViewById(R.id.prev);
		ivPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After asking for the previous song, the icon switches to pause because playback
				// is taken to be running, and the title is read in advance from the cache's
				// previous entry. ivPlayPause is assigned below, before any click can happen.
				Intent intent = new Intent(PREV_SONG);
				sendBroadcast(intent);
				ivPlayPause.setImageDrawable(getResources().getDrawable(
						R.drawable.lockscreen_pause));
				tvSongName.setText(PlayerListCache.getInstance().getPrevSongName() + "\n" + PlayerListCache.getInstance().getType());
			}
		});

		ivPlayPause = (ImageView) findViewById(R.id.pause);
		// A paused player shows the play icon, and a playing one shows the pause icon.
		if (PlayerListCache.getInstance().getIsPause()) {
			ivPlayPause.setImageDrawable(getResources().getDrawable(
					R.drawable.lockscreen_play));
		} else {
			ivPlayPause.setImageDrawable(getResources().getDrawable(
					R.drawable.lockscreen_pause));
		}
		ivPlayPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles based on the cache's pause state: it tells TingFragment to resume or
				// pause, flips the icon, and sends PAUSE_SONG with the new isPause value.
				if (PlayerListCache.getInstance().getIsPause()) {
					Intent intent2 = new Intent(TingFragment.TF_RESUME_SONG);
					sendBroadcast(intent2);
					ivPlayPause.setImageDrawable(getResources().getDrawable(
							R.drawable.lockscreen_pause));

					Intent intentSend = new Intent(PAUSE_SONG);
					intentSend.putExtra("isPause", false);
					sendBroadcast(intentSend);
				} else {
					Intent intent2 = new Intent(TingFragment.TF_PAUSE_SONG);
					sendBroadcast(intent2);
					ivPlayPause.setImageDrawable(getResources().getDrawable(
							R.drawable.lockscreen_play));

					Intent intentSend = new Intent(PAUSE_SONG);
					intentSend.putExtra("isPause", true);
					sendBroadcast(intentSend);
				}
			}
		});

		ivNext = (ImageView) findViewById(R.id.next);
		ivNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NEXT_SONG);
				sendBroadcast(intent);
				ivPlayPause.setImageDrawable(getResources().getDrawable(
						R.drawable.lockscreen_pause));
				tvSongName.setText(PlayerListCache.getInstance().getNextSongName() + "\n" +PlayerListCache.getInstance().getType());
			}
		});

		// Fills the title from the current track, if there is one.
		setSongNameType();

		// The background is an AnimationDrawable only because the lock_screen_flash_cycle resource
		// was set just above.
		AniDraw = (AnimationDrawable) ivFlash.getBackground();
		AniDraw.start();// 开始播放

	}

	/**
	 * Shows the name and type on two lines. If there is no current track, the text is left
	 * unchanged.
	 */
	public void setSongNameType() {
		Mp3Info currentMp3Info = PlayerListCache.getInstance().getCurrentMp3Info();
		if (currentMp3Info != null) {
			tvSongName.setText(currentMp3Info.getName() +"\n"+
					PlayerListCache.getInstance().getType());
		}

	}

	public String getCurTime() {

		// 24-hour format, for example "21:07".
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

		Date curDate = new Date();
		return formatter.format(curDate);
	};

	public String getCurWeekDay() {
		
		Date date = new Date();
		// getMonth is zero-based, hence the +1. For example, a Tuesday on March 5 gives getMonth()
		// 2, getDate() 5 and getDay() 2, which produces "3月5日 星期二".
		int day = date.getDay();
		return (date.getMonth() + 1)+"月" + date.getDate() + "日 " + getDayOfWeekChinese(day);
	}
	
	// Date.getDay(): 0 = Sunday, 1..6 = Monday..Saturday
	private String getDayOfWeekChinese(int intDayOfWeek) {
		// A value outside 0 to 6 leaves the day name empty.
		String dayOfWeekChinese = "";

		switch (intDayOfWeek) {
		case 1:
			dayOfWeekChinese = "星期一";
			break;
		case 2:
			dayOfWeekChinese = "星期二";
			break;
		case 3:
			dayOfWeekChinese = "星期三";
			break;
		case 4:
			dayOfWeekChinese = "星期四";
			break;
		case 5:
			dayOfWeekChinese = "星期五";
			break;
		case 6:
			dayOfWeekChinese = "星期六";
			break;
		case 0:
			dayOfWeekChinese = "星期日";
			break;
		}

		return dayOfWeekChinese;
	}

	/**
	 * Back is swallowed so the page is not closed by the back key.
	 */
	@Override
	public void onBackPressed() {
	}

	public class ScreenLockActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The title is refreshed only for the music-change action, the only one registered.
			if (PlayerService.MUSIC_CHANGE == action) {
				setSongNameType();
			}
		}
	}

	private class SimpleTimerTask extends TimerTask {

		@Override
		public void run() {
			// run executes on the Timer's thread, so the view updates are posted to the UI-thread
			// handler.
			handler.post(new Runnable() {

				@Override
				public void run() {
					tvTime.setText(getCurTime());
					tvWeekDay.setText(getCurWeekDay());
				}
			});
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks and unregisters the receiver, and any exception is only printed so that
		// teardown continues.
		try {
			if (timerTask != null)
				timerTask.cancel();
			if (timer != null)
				timer.cancel();
			if (receiver != null)
				this.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
