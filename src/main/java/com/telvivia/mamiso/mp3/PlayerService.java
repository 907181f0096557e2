/*
 * Plays the tracks held in PlayerListCache through one MediaPlayer, taking each URL through a
 * local HttpProxyCacheServer. Screens send broadcasts that the inner receiver turns into calls to
 * play, stop, pause, resume, next and previous, and the service answers with broadcasts for
 * duration, the position every second, track changes, lost network and call-driven pauses. The
 * cache's index and pause flag, together with isPlaying and currentTime, carry the state shared by
 * all these paths. onCreate must run first, since it builds the player and the proxy that play
 * needs. Audio-focus loss and phone calls pause playback and later resume it only when they were
 * the cause of that pause.
 */
package com.telvivia.mamiso.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telvivia.mamiso.ScreenLockActivity;
import com.telvivia.mamiso.fragment.TingFragment;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.LogUtils;
import com.danikula.videocache.HttpProxyCacheServer;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

	public static final String MUSIC_DURATION="PlayerServicie.MUSIC_DURATION"; //总时长
	public static final String MUSIC_CURRENTTIME="PlayerServicie.MUSIC_CURRENT"; //当前播放时间
	public static final String MUSIC_CHANGE="PlayerServicie.MUSIC_CHANGE"; //歌曲改变
	public static final String PHONECALL_PAUSE="PlayerService.PHONECALL_PAUSE";
	public static final String PHONECALL_RESUME="PlayerService.PHOCALL_RESUME";
	public  static final  String NO_NETWORK="PlayerService.NO_NETWORK";
	private  MediaPlayer  mediaPlayer;  //媒体播放器对象
	private  int mBufferedLPercent = 0; //记录缓冲的进度
	private   int mDuratoin=0;
	private boolean isPlaying=false;
	private  boolean isCallPause=false; //True 来电话导致资源暂定的
	/**
	 * Message 1 re-posts itself every second while a player exists, and sends the position only
	 * while isPlaying is true; once onDestroy sets the player to null the loop ends.
	 */
	private  Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case  1:
					if (mediaPlayer!=null)
					{
						if(isPlaying) {
							currentTime = mediaPlayer.getCurrentPosition();
							Intent intent = new Intent();
							intent.setAction(MUSIC_CURRENTTIME);
							intent.putExtra("currentTime", currentTime);
							sendBroadcast(intent);
						}
						handler.sendEmptyMessageDelayed(1, 1000);
					}
					break;
			}
		}

	};

	private  String path;
	private int currentTime;
	private int msg;
	/**
	 * msg and dration are not read anywhere in this class.
	 */
	private int dration;
	private  PlayerServiceReceiver myReceiver;
	MobliePhoneStateListener mPhoneStateListener;
	@Override
	public void onCreate() {
		super.onCreate();
		if (myReceiver!=null)
			unregisterReceiver(myReceiver);
		myReceiver = new PlayerServiceReceiver(this);
		mPhoneStateListener = new MobliePhoneStateListener();
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TingFragment.TF_CHANGE_SONG);
		filter.addAction(TingFragment.TF_STOP_SONG);
		filter.addAction(TingFragment.TF_PAUSE_SONG);
		filter.addAction(TingFragment.TF_RESUME_SONG);
		filter.addAction(TingFragment.TF_CHAGE_PLAYMODE);
		filter.addAction(ScreenLockActivity.NEXT_SONG);
		filter.addAction(ScreenLockActivity.PREV_SONG);
		registerReceiver(myReceiver, filter);
		// The proxy must exist before any play call, as play asks it for the URL to load.
		initProxy();
		LogUtils.Log("service", "service created");
		mediaPlayer = new MediaPlayer();
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		// Returning true marks the error as handled, so MediaPlayer does not then call
		// onCompletion and the list does not advance by itself after an error.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
				return true;
			}
		});
		// Starts the once-a-second position loop.
		handler.sendEmptyMessage(1);

	}

	/**
	 * 音频加载完毕 框架自动调用
	 * @param mp
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// If a pause arrived while the track was still loading, it stays loaded but is not
		// started.
		if(PlayerListCache.getInstance().getIsPause())
		{
			LogUtils.Log(this, "PreparedListener return");
			return;
		}
		mediaPlayer.start();
		// play(0) sets this to 0 and stop sets -1, so only a positive stored position leads to a
		// seek.
		if(currentTime>0)
		{
			mediaPlayer.seekTo(currentTime);
		}
		mDuratoin = mediaPlayer.getDuration();

		Intent intent = new Intent();
		intent.setAction(MUSIC_DURATION);
		intent.putExtra("duration", mDuratoin);
		sendBroadcast(intent);
	}

	/**
	 * True only while playback is paused because audio focus was lost.
	 */
	private boolean isAudioPause = false;

	/**
	 * Each action maps to one cache update or service call; the change-song action reads
	 * "listPosition" with -1 as default, and the play-mode action reads "mode" with 0 as default.
	 */
	public class  PlayerServiceReceiver extends  BroadcastReceiver
	{
		PlayerService service=null;
		public PlayerServiceReceiver(PlayerService send)
		{
			service=send;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(TingFragment.TF_CHAGE_PLAYMODE==action)
			{
				int mode = intent.getIntExtra("mode", 0);
				LogUtils.Log(this,"TF_CHAGE_PLAYMODE->"+mode);
				PlayerListCache.getInstance().setPlayMode(mode);
			}
			else if (TingFragment.TF_CHANGE_SONG==action)
			{
					//歌曲切换
					int current = intent.getIntExtra("listPosition", -1);
					PlayerListCache.getInstance().setCurrent(current);
					PlayerListCache.getInstance().setIsPause(false);
					LogUtils.Log(this,"TingFragment.CTL_CHANGE_SONG->"+current);
					service.play(0);

			}
			else if(TingFragment.TF_STOP_SONG==action)
			{
				service.isPlaying=false;
				PlayerListCache.getInstance().setIsPause(false);
				LogUtils.Log(this,"TingFragment.CTL_STOP_SONG->"+PlayerListCache.getInstance().getCurrent());
				service.stop();

			}
			else if(TingFragment.TF_PAUSE_SONG==action)
			{
				LogUtils.Log(this,"TingFragment.TF_PAUSE_SONG->"+PlayerListCache.getInstance().getCurrent());
				service.pause();
			}
			else if(TingFragment.TF_RESUME_SONG==action)
			{
				LogUtils.Log(this,"TingFragment.TF_RESUME_SONG->"+PlayerListCache.getInstance().getCurrent());
				service.resume();
			}
			else if(ScreenLockActivity.NEXT_SONG==action)
			{
				service.next();
			}
			else if(ScreenLockActivity.PREV_SONG==action)
			{
				service.previous();
			}
		}
	}
	AudioManager am ;
	@Override
	public void onAudioFocusChange(int focusChange) {

		// All three loss kinds are handled alike: playback pauses rather than lowering volume.
		if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			if(isPlaying && !PlayerListCache.getInstance().getIsPause()) {
				pause();
				isAudioPause = true;
				Intent sendIntent=new Intent(PHONECALL_PAUSE);
                sendBroadcast(sendIntent);
			}
		} else if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Resumes only when focus loss caused the pause and the track is still paused, so a
			// pause the user chose is not undone.
			if (isAudioPause&&PlayerListCache.getInstance().getIsPause()) {
				resume();
				Intent sendIntent=new Intent(PHONECALL_RESUME);
                sendBroadcast(sendIntent);
				isAudioPause = false;
			}
		}
	}

	private  class MobliePhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					// The resume broadcast and its "isPlay" extra go out on every return to idle,
					// even when no call paused playback.
					if(isCallPause&&mediaPlayer!=null&&isPlaying&&PlayerListCache.getInstance().getIsPause())
						resume();
					Intent intent=new Intent(PHONECALL_RESUME);
					intent.putExtra("isPlay",isPlaying);
					sendBroadcast(intent);
					isCallPause=false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					// A track that was already paused is left as it is, so isCallPause stays false
					// and the later idle state does not start it.
					if(mediaPlayer!=null&&isPlaying&&!PlayerListCache.getInstance().getIsPause())
					{
						pause();
						isCallPause=true;
						Intent sendIntent=new Intent(PlayerService.PHONECALL_PAUSE);
                        sendBroadcast(sendIntent);
					}
					break;
			}
		}
	}



	@Override
	public void onCompletion(MediaPlayer mp) {

		// Nothing moves on for an empty list or after stop, since stop clears isPlaying.
		if(PlayerListCache.getInstance().getPlayerList().size()==0)
		{
			return ;
		}
		if(!isPlaying)
			return ;

		if(!HttpUtils.isNetworkAvailable())
		{
			Intent intent=new Intent(NO_NETWORK);
			sendBroadcast(intent);
			isPlaying=false;
			return ;
		}
		int current=PlayerListCache.getInstance().getCurrent();
		// Mode 0 steps through the list with wrap, e.g. index 2 in a three-track list becomes 3,
		// which is past the end, so it becomes 0; mode 1 starts the same track again; any other
		// mode leaves playback ended.
		if(PlayerListCache.getInstance().getPlayMode()==0) {
			current++;
			if (current > PlayerListCache.getInstance().getPlayerList().size() - 1) {
				current = 0;
			}
			//发送广播通知UI
			PlayerListCache.getInstance().setCurrent(current);
			Intent sendIntent = new Intent(MUSIC_CHANGE);
			sendIntent.putExtra("current", current);
			sendBroadcast(sendIntent);
			currentTime = -1 ; //source changed;
			play(0);
		}else if (PlayerListCache.getInstance().getPlayMode()==1)
		{
			currentTime=-1; //source changed;
			mediaPlayer.start();
		}
	}
	/**
	 * For a positive end this gives 0 to end-1, e.g. end 5 gives 0 to 4.
	 */
	protected int getRandomIndex(int end){
		return (int) (Math.random() * end);
	}


	private final IBinder binder=new MyBinder();
	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	/**
	 * Each start command resets the cache index to the first track.
	 */
	@Override
	public void onStart(Intent intent, int startId) {

		PlayerListCache.getInstance().setCurrent(0);

		super.onStart(intent, startId);
	}
	/**
	 * Clients that bind get this service object directly.
	 */
	public class MyBinder extends Binder
	{
		public PlayerService getService()
		{
			return PlayerService.this;
		}
	}
	 /**
	  * The position argument is kept in currentTime for onPrepared, which seeks only when it is
	  * positive.
	  */
	 private synchronized void play(int currentTime)
	{
		isPlaying=true;
		mBufferedLPercent=0;
		try
		{
			PlayerListCache.getInstance().setIsPause(false);
		int finalCurent=PlayerListCache.getInstance().getCurrent();
		this.currentTime=currentTime;
		// reset puts the player back in its idle state, the only state in which a new data source
		// can be set.
		mediaPlayer.reset();
		try {
			// An index past the end leaves the player reset with nothing loaded while isPlaying
			// stays true; an index of -1 throws in get and is handled by the inner catch.
			if (finalCurent<PlayerListCache.getInstance().getPlayerList().size())
			{
				Mp3Info mp3Info=PlayerListCache.getInstance().getPlayerList().get(finalCurent);
				 if(mp3Info!=null)
				 {
					 String pathPlay = mp3Info.getUrl();
					 pathPlay=proxyServer.getProxyUrl(pathPlay);
					 LogUtils.Log("PlayerService", "start play url ->" + pathPlay);
					 mediaPlayer.setDataSource(pathPlay);
					 // Loading happens in the background, and playback begins in onPrepared.
					 mediaPlayer.prepareAsync();

				 }
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A track that cannot be loaded ends playback and tells the screens, as onCompletion does.
			isPlaying=false;
			sendBroadcast(new Intent(NO_NETWORK));
		}
		}
		catch (Exception e){e.printStackTrace();}
	}
	private  void pause()
	{
		if(mediaPlayer!=null)
		{
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			// The cache flag is set even when the player was not running, so resume will call
			// start.
			PlayerListCache.getInstance().setIsPause(true);
		}
	}
	private  void resume()
	{
		if(PlayerListCache.getInstance().getIsPause())
		{
			mediaPlayer.start();
			PlayerListCache.getInstance().setIsPause(false);
		}
		// isPlaying becomes true even when the cache was not paused and start was not called.
		isPlaying=true;
	}

	private void previous()
	{
		Intent sendIntent = new Intent(MUSIC_CHANGE);
		// The index moves before the broadcast, so screens get the new value, e.g. index 0 in a
		// three-track list gives 2.
		sendIntent.putExtra("current", PlayerListCache.getInstance().getPrevCurrent());
		sendBroadcast(sendIntent);
		play(0); //开始播放
	}
	private void next()
	{
		Intent sendIntent = new Intent(MUSIC_CHANGE);
		sendIntent.putExtra("current", PlayerListCache.getInstance().getNextCurrent());
		sendBroadcast(sendIntent);
		play(0); //开始播放
	}
	private void stop()
	{
		if(mediaPlayer!=null)
		{
			isPlaying=false;
			mediaPlayer.stop();
			// -1 keeps onPrepared from seeking on the next load.
			currentTime=-1;
		}
	}
	HttpProxyCacheServer proxyServer=null;
	/**
	 * The proxy is tied to this service's context.
	 */
	public  void  initProxy()
	{
		proxyServer=new HttpProxyCacheServer(this);
	}
	@Override
	public void onDestroy() {
		// Setting the player to null also ends the once-a-second handler loop.
		if (mediaPlayer!=null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
		if (proxyServer!=null)
		{
			proxyServer.shutdown();
		}
		if(myReceiver!=null)
			unregisterReceiver(myReceiver);
		if (am!=null)
		am.abandonAudioFocus(this);
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// LISTEN_NONE stops call-state callbacks to this service's listener.
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
}
