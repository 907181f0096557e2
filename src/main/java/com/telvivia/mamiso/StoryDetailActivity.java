/*
 * Shows one album's episode list, loaded from the server by initData, and keeps each row's playing
 * and paused marks in step with an audio player outside this screen. Taps go through
 * OnTingItemClick, which updates the rows and sends STORY_PLAY or STORY_PAUSE_RESUME broadcasts.
 * StoryDetailActivityReceiver listens for the player's pause, stop, song-change and no-network
 * broadcasts and changes the same rows. The shared state is mResults, the row list, and
 * prePosition, the index of the row marked as playing. onCreate must read the intent extras before
 * initData runs, because the rows' starting play state depends on them.
 */
package com.telvivia.mamiso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvivia.mamiso.control.BLYSlidingActivity;
import com.telvivia.mamiso.control.GivView.GifView;
import com.telvivia.mamiso.fragment.TingFragment;
import com.telvivia.mamiso.mp3.Mp3Info;
import com.telvivia.mamiso.mp3.PlayerListCache;
import com.telvivia.mamiso.utils.DensityUtils;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.telvivia.mamiso.utils.LogUtils;
import com.telvivia.mamiso.utils.ToastUtils;
import com.telvivia.mamiso.utils.UMUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryDetailActivity extends BLYSlidingActivity {
    /**
     * Sent by OnTingItemClick when a different row starts playing, with the album id, the row's
     * list position and this album's parent position as extras; STORY_PAUSE_RESUME is sent when
     * the row that is already playing is tapped again, and carries the new isPause flag.
     */
    public static String STORY_PLAY		= "STORY_PLAY";
    public static String STORY_PAUSE_RESUME= "STORY_PAUSE_RESUME";
    RecyclerView recyclerView;
    Mp3ResultAdapter mAdapter;
    /**
     * Animation of the full-page loading overlay; every exit path of initData stops it.
     */
    AnimationDrawable AniDraw;
    /**
     * Rows behind the adapter. initData fills it, and clicks and broadcasts change each row's play
     * and pause flags in place. The first tap passes it to PlayerListCache.
     */
    List<Mp3Info> mResults = new ArrayList<Mp3Info>();
    private LinearLayout layoutLoading;
    /**
     * Album taken from the "story" extra; its id keys the list request and the STORY_PLAY
     * broadcast, and its name is given to PlayerListCache.
     */
    private Mp3Info mp3Info;
    private boolean isCanLoadMore = true;
    Handler handler = new Handler();
    /**
     * Prefix read from the response's "a" field and put in front of each row's "u" value to build
     * the row's url.
     */
    private String rootUrl;
    /**
     * Makes sure the list and album name are given to PlayerListCache only on the first tap on
     * this screen.
     */
    private boolean isInitPlayList = false;
    /**
     * Set in onCreate when the album the player last played is this one. Together with
     * isLastPlaySelfPause, it decides which parsed row starts out marked as playing or paused.
     */
    private boolean isLastPlaySelfAblum = false;
    private boolean isLastPlaySelfPause = false;
    /**
     * Row index the player was at when this screen opened, from "curPos"; it stays -1 when another
     * album was playing.
     */
    private int prePlayPositoin = -1;
    /**
     * This album's position from the "aPosition" extra. The receiver compares it with each
     * broadcast's "aPos" extra so that events about other albums are ignored, and STORY_PLAY sends
     * it back.
     */
    private int parentPosition = -1;
    private StoryDetailActivityReceiver myReceiver;
    // 正在播放哪个
    int prePosition = -1;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(myReceiver!=null){
            unregisterReceiver(myReceiver);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(myReceiver!=null){
            unregisterReceiver(myReceiver);
        }
        // Registered before the list loads. Broadcasts that arrive while mResults is still empty
        // fail the size checks in the receiver and change nothing.
        myReceiver = new StoryDetailActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TingFragment.PLAYER_PAUSE_RESUME);
        filter.addAction(TingFragment.PLAYER_STOP);
        filter.addAction(TingFragment.PLAYER_CHANGESONG);
        filter.addAction(TingFragment.PLAYER_NO_NETWORK);
        registerReceiver(myReceiver, filter);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        setContentView(R.layout.activity_story_detail);
        layoutLoading = (LinearLayout)findViewById(R.id.story_detail_loading);
        final ImageView ivLoading  =  (ImageView)layoutLoading.findViewById(R.id.story_load_iv);
        ivLoading.setBackgroundResource(R.drawable.load_cycler);
        AniDraw  = (AnimationDrawable) ivLoading.getBackground();
        AniDraw.start();
        ImageView iv = (ImageView)findViewById(R.id.back);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
        });
        Intent intent = getIntent();
        // Example: if "curAblum" is 42 and the story id is 42, with "curPos" 3 and "isPause" true,
        // then row 3 is restored as playing but paused once the list is parsed. prePosition is
        // already 3, so broadcasts can reach that row straight away.
        if(intent.hasExtra("story")){
            mp3Info = (Mp3Info) intent.getSerializableExtra("story");
            int preAblum = intent.getIntExtra("curAblum",-1);
            parentPosition = intent.getIntExtra("aPosition", -1);
            if(mp3Info.getId() == preAblum){
                isLastPlaySelfAblum = true;
                prePlayPositoin = intent.getIntExtra("curPos",-1);
                prePosition = prePlayPositoin;
                isLastPlaySelfPause = intent.getBooleanExtra("isPause",false);
            }
            LogUtils.Log(this, "onCreate()->pre play ablum id:"+preAblum+",pre play mp3 id:"+prePlayPositoin);
            // Fills the header with the album cover, name, description and the counts of episodes
            // and plays.
            ImageCacheManager.loadImage(mp3Info.getUrl(), (ImageView) findViewById(R.id.iv));
            ((TextView)findViewById(R.id.name)).setText(mp3Info.getName());
            ((TextView)findViewById(R.id.desc)).setText(mp3Info.getAblum());
            ((TextView)findViewById(R.id.times)).setText("节目数:"+mp3Info.getCount()+" 播放数:"+mp3Info.getTimes());
        }
        // The list is set up before initData is called, because initData's callbacks notify
        // mAdapter and show recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new Mp3ResultAdapter();
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        initData();
    }

    /**
     * Adapter over mResults. Its content rows are followed by an optional load-more footer placed
     * at index mResults.size().
     */
    class Mp3ResultAdapter extends RecyclerView.Adapter<Mp3ResultAdapter.BLYViewHolder> {
        private int index = 0;
        private final int TING_ITEM  = 0x000;
        private final int STORY_ITEM = 0x001;
        private final int LOAD_MORE  = 0x002 ;
        public boolean canLoadMore = false;
        AnimationDrawable AniDraw;
        /**
         * Returns the list size when the first element is non-null, otherwise 0; getItemViewType
         * and the footer check both use this as the footer's index.
         */
        public int getContentItemCount() {
            return mResults.get(index) != null ? mResults.size() : 0;
        }

        /**
         * Example: with 10 rows, positions 0 to 9 are episode rows and position 10 is the footer.
         */
        public int getItemViewType(int position){
            return position == getContentItemCount() ?  LOAD_MORE: TING_ITEM;
        }
        public Mp3ResultAdapter.BLYViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TING_ITEM
                    ?
                    new TingItemViewHolder(LayoutInflater.from(StoryDetailActivity.this.getBaseContext()).inflate(R.layout.ting_story_list_one_item, parent, false))
                    :
                    new LoadMoreViewHolder(LayoutInflater.from(StoryDetailActivity.this.getBaseContext()).inflate(R.layout.result_load_more, parent, false));
        }
        /**
         * The footer at position 0 means there are no content rows, so it is hidden. Otherwise the
         * activity's isCanLoadMore flag decides whether the footer is shown and whether a click
         * calls addData.
         */
        public void onBindViewHolder(final Mp3ResultAdapter.BLYViewHolder holder, final int position) {
            if(position  == getContentItemCount() && holder.getItemViewType() == LOAD_MORE){
                final  LoadMoreViewHolder footerHolder = (LoadMoreViewHolder)holder;
                if(position!=0){
                    if(!isCanLoadMore){
                        footerHolder.linearLayout.setVisibility(View.GONE);
                    }else{
                        footerHolder.linearLayout.setVisibility(View.VISIBLE);
                        footerHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addData();
                            }
                        });
                    }
                }else{
                    footerHolder.linearLayout.setVisibility(View.GONE);
                }

            }else if(holder.getItemViewType() == TING_ITEM){
                Mp3Info mp3 = mResults.get(position);
                TingItemViewHolder tingItemViewHolder = (TingItemViewHolder)holder;
                tingItemViewHolder.tvName.setText(mp3.getName());
                // Rows are numbered from 1. The first three numbers get their own colours and all
                // later rows share one colour.
                tingItemViewHolder.tvNum.setText(""+(position+1));
                if(position==0){
                    tingItemViewHolder.tvNum.setTextColor(StoryDetailActivity.this.getResources().getColor(R.color.tingNum1));
                }else if(position == 1){
                    tingItemViewHolder.tvNum.setTextColor(StoryDetailActivity.this.getResources().getColor(R.color.tingNum2));
                }else if(position == 2){
                    tingItemViewHolder.tvNum.setTextColor(StoryDetailActivity.this.getResources().getColor(R.color.tingNum3));
                }else {
                    tingItemViewHolder.tvNum.setTextColor(StoryDetailActivity.this.getResources().getColor(R.color.tingNumOther));
                }
                tingItemViewHolder.tvDesc.setText("播放:"+mp3.getTimes());
                // Both branches set the animation, background and name colour, so a recycled
                // holder never keeps the look of the row it showed before. A paused playing row
                // shows the gif's cover frame instead of its animation.
                if(mp3.isPlay()){
                    tingItemViewHolder.ivPic.setGifImage(R.drawable.gif_list_playing);
                    tingItemViewHolder.frameLayout.setBackground(getResources().getDrawable(R.drawable.ting_list_sel_background));
                    tingItemViewHolder.tvName.setTextColor(StoryDetailActivity.this.getResources().getColor(R.color.colorPrimary));
                    if(mp3.isPause()){
                        tingItemViewHolder.ivPic.showCover();
                    }else{
                        tingItemViewHolder.ivPic.showAnimation();
                    }
                }else{
                    tingItemViewHolder.ivPic.setGifImage(R.drawable.list_play);
                    tingItemViewHolder.frameLayout.setBackground(getResources().getDrawable(R.drawable.ting_list_background));
                    tingItemViewHolder.tvName.setTextColor(StoryDetailActivity.this.getResources().getColor(R.color.tingName));
                    // A row that isn't playing shows the first frame of list_play as a static
                    // bitmap.
                    BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.list_play);
                    tingItemViewHolder.ivPic.showStaticImage(drawable.getBitmap());
                }
            }
        }
        /**
         * The count is the list size plus one only when the adapter's own canLoadMore flag is set.
         * Whether the footer is visible is decided separately, by the activity's isCanLoadMore in
         * onBindViewHolder.
         */
        public int getItemCount() {
            int itemCount = (mResults != null) ? (mResults.size()) : 0;
            if (isCanLoadMore()) {
                ++itemCount;
            }
            return itemCount;
        }
        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean isCanLoadMore() {
            return canLoadMore;
        }

        /**
         * Base holder for every row, the footer included: a click passes the holder's adapter
         * position to OnTingItemClick.
         */
        class BLYViewHolder extends RecyclerView.ViewHolder {
            private TingItemClickListener mListener;
            public BLYViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getPosition();
                        OnTingItemClick(pos);
                    }
                });
            }

        }
        /**
         * Gives the footer's spinner drawable to the adapter's own AniDraw field, which is
         * separate from the activity's loading spinner.
         */
        class LoadMoreViewHolder  extends BLYViewHolder{
            LinearLayout linearLayout;
            public LoadMoreViewHolder(View itemView) {
                super(itemView);
                linearLayout = (LinearLayout)itemView.findViewById(R.id.result_load_more_main);
                ImageView iv  =  (ImageView)linearLayout.findViewById(R.id.result_load_iv);
                iv.setBackgroundResource(R.drawable.load_cycler);
                AniDraw  = (AnimationDrawable)  iv.getBackground();
            }
        }

        class TingItemViewHolder extends BLYViewHolder {
            GifView ivPic;
            TextView tvName;
            TextView tvDesc;
            TextView tvNum;
            FrameLayout frameLayout;
            public TingItemViewHolder(View view) {
                super(view);
                ivPic = (GifView) view.findViewById(R.id.pic);
                // The play indicator is shown at 15dp by 15dp, converted to pixels.
                ivPic.setShowDimension(DensityUtils.dip2px(15),DensityUtils.dip2px(15));
                tvName = (TextView) view.findViewById(R.id.name);
                tvDesc= (TextView) view.findViewById(R.id.desc);
                tvNum= (TextView) view.findViewById(R.id.num);
                frameLayout= (FrameLayout) view.findViewById(R.id.music_frame);
            }
        }

    }
    public  void addData(){
    }
    /**
     * Each branch changes only the row at prePosition (and, for a song change, the new row), and
     * checks that index against mResults.size() before using it.
     */
    public class StoryDetailActivityReceiver  extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(TingFragment.PLAYER_PAUSE_RESUME  ==  action){
                // 暂停/继续
                int aPos = intent.getIntExtra("aPos",-1);
                if(aPos!=-1 &&  (StoryDetailActivity.this.parentPosition == aPos)){
                    boolean isPause = intent.getBooleanExtra("isPause",false);
                    LogUtils.Log(this,"TingFragment.PLAYER_PAUSE_RESUME->"+isPause);
                    if(prePosition!=-1 && mResults.size()>prePosition){
                        mResults.get(prePosition).setPause(isPause);
                        mAdapter.notifyItemChanged(prePosition);
                    }
                }
            }else if( TingFragment.PLAYER_STOP == action){
                // 停止
                int aPos = intent.getIntExtra("aPos",-1);
                LogUtils.Log(this,"TingFragment.PLAYER_STOP->"+prePosition +","+aPos+","+StoryDetailActivity.this.parentPosition);
                if( (aPos!=-1 &&  (StoryDetailActivity.this.parentPosition == aPos))
                        && prePosition!=-1 && mResults.size()>prePosition){
                    mResults.get(prePosition).setPlay(false);
                    mResults.get(prePosition).setPause(false);
                    mAdapter.notifyItemChanged(prePosition);
                    prePosition = -1;
                }


            }else if(TingFragment.PLAYER_CHANGESONG== action){
                int current = intent.getIntExtra("current",-1);
                int aPos = intent.getIntExtra("aPos",-1);
                if(aPos!=-1 &&  (StoryDetailActivity.this.parentPosition == aPos)){
                    LogUtils.Log(this,"TingFragment.PLAYER_CHANGESONG->"+current);
                    if(prePosition!=-1 && mResults.size()>prePosition){
                        mResults.get(prePosition).setPlay(false);
                        mResults.get(prePosition).setPause(false);
                        mAdapter.notifyItemChanged(prePosition);
                    }
                    if(current!=-1){
                        if(current<mResults.size()){
                            mResults.get(current).setPlay(true);
                            mResults.get(current).setPause(false);
                            mAdapter.notifyItemChanged(current);
                            recyclerView.scrollToPosition(current);
                            // 记录当前pos
                            prePosition = current;
                            // 更新统计接口
                            final int aId = mResults.get(current).getId();
                            // Reports the new episode's play count on its own thread, since
                            // network calls on the main thread throw.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HttpUtils.reqeust("http://api.app.example/Ting?fn=un&t=2&i="+aId,"POST",null,"UTF-8",10000);
                                }
                            }).start();

                        }else{
                            prePosition = -1;
                        }
                    }else{
                        prePosition = -1;
                    }
                }
            }else if(TingFragment.PLAYER_NO_NETWORK == action){
                // 播放错误,没有可用的网络
                if(prePosition!=-1 && mResults.size()>prePosition){
                    mResults.get(prePosition).setPlay(false);
                    mResults.get(prePosition).setPause(false);
                    mAdapter.notifyItemChanged(prePosition);
                    prePosition = -1;
                }
            }
        }
    }
    /**
     * Handles a tap on the row at position. Tapping the row that is already playing toggles pause
     * and sends STORY_PAUSE_RESUME. Tapping any other row clears the old row, marks the new one,
     * sends STORY_PLAY, records the new prePosition and reports a play count.
     */
    public void OnTingItemClick(int position){
        
        if(!isInitPlayList){
            // 保存到本地
            PlayerListCache.getInstance().setType(mp3Info.getName());
            PlayerListCache.getInstance().setPlayerList(mResults);
            isInitPlayList = true;
        }
        if(prePosition!=-1){
            mAdapter.notifyItemChanged(prePosition);
            // The current paused state is read from PlayerListCache and inverted. Example: if the
            // cache says false (playing), the row is set to paused and the broadcast carries
            // isPause true.
            boolean isPause  = PlayerListCache.getInstance().getIsPause();
            if(prePosition == position){
                // 暂停or继续 发送广播
                if(!isPause){
                    isPause = true;
                }else{
                    isPause = false;
                }
                mResults.get(prePosition).setPause(isPause);
                mAdapter.notifyItemChanged(prePosition);
                Intent intentSend = new Intent(STORY_PAUSE_RESUME);
                intentSend.putExtra("isPause",isPause);
                sendBroadcast(intentSend);
                return;
            }
            // The old row is cleared before the new one is marked, so at most one row shows as
            // playing.
            mResults.get(prePosition).setPlay(false);
            mResults.get(prePosition).setPause(false);
            mAdapter.notifyItemChanged(prePosition);
        }
        mResults.get(position).setPlay(true);
        mResults.get(position).setPause(false);
        mAdapter.notifyItemChanged(position);
        // 发现广播实现其他加载过程
        Intent sendIntent = new Intent(STORY_PLAY);
        sendIntent.putExtra("ablum",mp3Info.getId());
        sendIntent.putExtra("listPosition",position);
        sendIntent.putExtra("aPosition",parentPosition);
        sendBroadcast(sendIntent);
        // 记录当前pos
        prePosition = position;
        // 更新统计接口
        final int aId = mResults.get(position).getId();
        // The count request comes after the broadcast, and its exceptions are caught and printed,
        // so a failed count never stops playback from starting. It runs on its own thread, since
        // network use on the main thread throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    OkHttpUtils.post().url("http://api.app.example/Ting?fn=un&t=2&i="+aId).build()
                            .execute();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
        // Records the tap as a custom analytics click event.
        UMUtils.addCustomClick(BLYApplication.getInstance(),"61");
    }

    //自定义一个接口，内部有回调方法，用来回调item的点击事件
    public interface TingItemClickListener {
        public void onItemClick(View view,int positon);
    }


    /**
     * Loads the episode list for mp3Info's id. Without a network, it shows a toast and drops the
     * loading overlay. Otherwise parseNetworkResponse turns the response body into a JSONObject,
     * and onResponse builds one Mp3Info per entry of "l".
     */
    public void initData() {
        //判断网络
        if (!HttpUtils.isNetworkAvailable()) {
            ToastUtils.ShowShortToast("没有可用的网络", Gravity.CENTER);
            AniDraw.stop();
            layoutLoading.setVisibility(View.GONE);
            return;
        }
        // Emptied before the request, so a repeated load does not append duplicate rows.
        mResults.clear();
        OkHttpUtils.post().url("http://api.app.example/Ting?fn=getSL&s="+ mp3Info.getId()).build()
                .execute(new com.zhy.http.okhttp.callback.Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        return HttpUtils.dealResponseToJSONObject(  response.body().byteStream());
                    }
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request also stops the spinner and shows the list, empty.
                        AniDraw.stop();
                        layoutLoading.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onResponse(Object response, int id) {
                        try {
                            JSONObject json = (JSONObject) response;
                            if (json != null) {
                                if(json.has("a")){
                                    // "a" is read before the loop, so each row's url gets the
                                    // prefix. Example: prefix "A" and "u" "b" give the url "Ab".
                                    rootUrl = json.getString("a");
                                }
                                if(json.has("l")){
                                    JSONArray array  = json.getJSONArray("l");
                                    if(array!=null){
                                        int len = array.length();
                                        LogUtils.Log(this,isLastPlaySelfAblum+","+prePlayPositoin);
                                        for(int i=0;i<len;i++){
                                            JSONObject obj  = array.getJSONObject(i);
                                            Mp3Info mp3 = new Mp3Info();
                                            // Restores the player's state on entry: only the row
                                            // at prePlayPositoin gets the playing flag and the
                                            // saved paused flag.
                                            if(isLastPlaySelfAblum && prePlayPositoin == i){
                                                // 设置播放状态
                                                mp3.setPlay(true);
                                                mp3.setPause(isLastPlaySelfPause);
                                            }
                                            if(obj.has("id"))mp3.setId(obj.getInt("id"));
                                            if(obj.has("n")) mp3.setName(obj.getString("n"));
                                            if(obj.has("p")) mp3.setTimes(obj.getString("p"));
                                            if(obj.has("s")) mp3.setFileSize(obj.getString("s"));
                                            if(obj.has("u")) mp3.setUrl(rootUrl+obj.getString("u"));
                                            mResults.add(mp3);
                                        }
                                        // The adapter refresh and the scroll to the restored row
                                        // go through handler, which was created with the activity,
                                        // so they run on the main thread's queue.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mAdapter.notifyDataSetChanged();
                                                if(isLastPlaySelfAblum  && prePlayPositoin!=-1){
                                                    recyclerView.scrollToPosition(prePlayPositoin);
                                                }
                                            }
                                        });
                                    }
                                }


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            // The finally block always hides the overlay and shows the list, even
                            // when parsing throws or "l" is missing.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AniDraw.stop();
                                    layoutLoading.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }

}
