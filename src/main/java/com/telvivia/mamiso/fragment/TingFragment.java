/*
 * Shows the story albums fetched from the server, and relays playback broadcasts between album
 * pages, PlayerService and the lock screen. onCreate starts the service and registers
 * TingFragmentReceiver on the application context, and onCreateView fills the list through
 * initData. When a page asks to play, the receiver records the album id and list row in curAblum
 * and curAPosition, passes the track index on to the service, and tags each state message it sends
 * back with that row as "aPos". mResults is shared by the adapter, openAlbum and the receiver, and
 * is replaced whole only after a full parse.
 */
package com.telvivia.mamiso.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivia.mamiso.R;
import com.telvivia.mamiso.ScreenLockActivity;
import com.telvivia.mamiso.StoryDetailActivity;
import com.telvivia.mamiso.mp3.Mp3Info;
import com.telvivia.mamiso.mp3.PlayerListCache;
import com.telvivia.mamiso.mp3.PlayerService;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 听故事：专辑列表，并在专辑页(StoryDetailActivity)、播放服务(PlayerService)、锁屏页和首页之间转发播放广播。
 */
public class TingFragment extends Fragment {
    // 发给 PlayerService
    public static final String TF_CHANGE_SONG = "TingFragment.TF_CHANGE_SONG";
    public static final String TF_STOP_SONG = "TingFragment.TF_STOP_SONG";
    public static final String TF_PAUSE_SONG = "TingFragment.TF_PAUSE_SONG";
    public static final String TF_RESUME_SONG = "TingFragment.TF_RESUME_SONG";
    public static final String TF_CHAGE_PLAYMODE = "TingFragment.TF_CHAGE_PLAYMODE";
    // 首页发出
    public static final String TF_CLOSE_PLAYERLIST = "TingFragment.TF_CLOSE_PLAYERLIST";
    public static final String FOREGROUND_OPEN_FLOAT = "TingFragment.FOREGROUND_OPEN_FLOAT";
    /**
     * Of the three constants in this group, only this one is in the receiver's filter; it makes
     * the fragment reload the album list.
     */
    public static final String PAUSE_TIMEOUT_RESTART = "TingFragment.PAUSE_TIMEOUT_RESTART";
    // 发给 StoryDetailActivity，带 "aPos"
    public static final String PLAYER_PAUSE_RESUME = "TingFragment.PLAYER_PAUSE_RESUME";
    public static final String PLAYER_STOP = "TingFragment.PLAYER_STOP";
    public static final String PLAYER_CHANGESONG = "TingFragment.PLAYER_CHANGESONG";
    public static final String PLAYER_NO_NETWORK = "TingFragment.PLAYER_NO_NETWORK";

    private View m_vFindWorkFragment;
    RecyclerView mRecyclerView;
    AlbumAdapter mAdapter;
    /**
     * Album list read by the adapter, by openAlbum and by the receiver's cover lookup; any row
     * given to them must index into it.
     */
    List<Mp3Info> mResults = new ArrayList<Mp3Info>();
    /** 正在播放的专辑id及其在列表中的位置，-1 表示没有 */
    private int curAblum = -1;
    private int curAPosition = -1;
    private TingFragmentReceiver receiver;
    private Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept because the receiver is registered on it and sends its broadcasts through it, so
        // neither needs an attached activity.
        appContext = getActivity().getApplicationContext();
        // 先启动服务，使其接收器在第一次播放请求前注册
        appContext.startService(new Intent(appContext, PlayerService.class));
        // Registered in onCreate rather than onCreateView, so it keeps listening while the view is
        // destroyed and until onDestroy.
        receiver = new TingFragmentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(StoryDetailActivity.STORY_PLAY);
        filter.addAction(StoryDetailActivity.STORY_PAUSE_RESUME);
        filter.addAction(PlayerService.MUSIC_CHANGE);
        filter.addAction(PlayerService.NO_NETWORK);
        filter.addAction(PlayerService.PHONECALL_PAUSE);
        filter.addAction(PlayerService.PHONECALL_RESUME);
        filter.addAction(ScreenLockActivity.PAUSE_SONG);
        // System broadcast; it is what opens the lock screen while a track plays.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(PAUSE_TIMEOUT_RESTART);
        appContext.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_vFindWorkFragment = inflater.inflate(R.layout.fragment_ting, container, false);
        mRecyclerView = (RecyclerView) m_vFindWorkFragment.findViewById(R.id.ting_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new AlbumAdapter();
        mRecyclerView.setAdapter(mAdapter);
        initData();
        return m_vFindWorkFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must stay paired with the registration in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        appContext.unregisterReceiver(receiver);
    }

    public void initData() {
        // Asynchronous, so the list stays as it was until a reply arrives; an error leaves it
        // unchanged.
        OkHttpUtils.post().url("http://api.app.example/Ting?fn=getAL").build().execute(new Callback() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                // Gives null for a body that is not a JSON object, which onResponse then ignores.
                return HttpUtils.dealResponseToJSONObject(response.body().byteStream());
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(Object response, int id) {
                JSONObject json = (JSONObject) response;
                // A reply without the "l" array keeps the old list.
                if (json == null || !json.has("l")) return;
                try {
                    JSONArray array = json.getJSONArray("l");
                    List<Mp3Info> list = new ArrayList<Mp3Info>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Mp3Info album = new Mp3Info();
                        // JSON keys id, n, d, i, c and p become id, name, description, cover url,
                        // track count and play count; a missing key throws, and the catch below
                        // drops the whole reply.
                        album.setId(obj.getInt("id"));
                        album.setName(obj.getString("n"));
                        album.setAblum(obj.getString("d"));
                        album.setUrl(obj.getString("i"));
                        album.setCount(obj.getString("c"));
                        album.setTimes(obj.getString("p"));
                        list.add(album);
                    }
                    // Swapped in only after every entry parsed, so one bad entry never leaves a
                    // half-filled list.
                    mResults.clear();
                    mResults.addAll(list);
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 打开专辑 */
    protected void openAlbum(int position) {
        Intent intent = new Intent(getActivity(), StoryDetailActivity.class);
        intent.putExtra("story", mResults.get(position));
        // Together with curPos and isPause from PlayerListCache this hands the page the current
        // playing state; curAblum is -1 when nothing has been played yet.
        intent.putExtra("curAblum", curAblum);
        intent.putExtra("aPosition", position);
        intent.putExtra("curPos", PlayerListCache.getInstance().getCurrent());
        intent.putExtra("isPause", PlayerListCache.getInstance().getIsPause());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * With a null key the intent carries no extra and value goes unused.
     */
    private void send(String action, String key, int value) {
        Intent intent = new Intent(action);
        if (key != null) intent.putExtra(key, value);
        appContext.sendBroadcast(intent);
    }

    class TingFragmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlayerListCache cache = PlayerListCache.getInstance();
            if (StoryDetailActivity.STORY_PLAY.equals(action)) {
                // -1 stands for an extra that was not sent.
                int ablum = intent.getIntExtra("ablum", -1);
                int aPosition = intent.getIntExtra("aPosition", -1);
                // Switching albums stops the page of the old one. For example, with album 12
                // playing from row 3, a request for album 40 from row 5 sends PLAYER_STOP with
                // aPos 3, then sets curAblum to 40 and curAPosition to 5. The first request, or
                // one for the album already playing, sends no stop.
                if (curAblum != -1 && curAblum != ablum) {
                    send(PLAYER_STOP, "aPos", curAPosition);
                }
                curAblum = ablum;
                curAPosition = aPosition;
                // The row comes from another component and the list may have been reloaded since,
                // so an out-of-range row leaves the cover unchanged.
                if (aPosition >= 0 && aPosition < mResults.size()) {
                    cache.setCoverImg(mResults.get(aPosition).getUrl());
                }
                // The track index goes on to the service as received, -1 when absent.
                send(TF_CHANGE_SONG, "listPosition", intent.getIntExtra("listPosition", -1));
            } else if (StoryDetailActivity.STORY_PAUSE_RESUME.equals(action)) {
                // A missing isPause counts as false, which resumes.
                send(intent.getBooleanExtra("isPause", false) ? TF_PAUSE_SONG : TF_RESUME_SONG, null, 0);
            } else if (PlayerService.MUSIC_CHANGE.equals(action)) {
                // The service's new track index goes back to the pages with the row of the playing
                // album.
                Intent send = new Intent(PLAYER_CHANGESONG);
                send.putExtra("current", intent.getIntExtra("current", -1));
                send.putExtra("aPos", curAPosition);
                appContext.sendBroadcast(send);
            } else if (PlayerService.NO_NETWORK.equals(action)) {
                send(PLAYER_NO_NETWORK, "aPos", curAPosition);
            } else if (PlayerService.PHONECALL_PAUSE.equals(action) || PlayerService.PHONECALL_RESUME.equals(action)
                    || ScreenLockActivity.PAUSE_SONG.equals(action)) {
                // Phone calls and the lock screen all produce the same message, carrying the pause
                // state read from PlayerListCache rather than one implied by the action, so the
                // page follows the cache.
                Intent send = new Intent(PLAYER_PAUSE_RESUME);
                send.putExtra("isPause", cache.getIsPause());
                send.putExtra("aPos", curAPosition);
                appContext.sendBroadcast(send);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Opens the lock screen only when an album was started, a track is current and
                // playback is not paused.
                if (curAblum != -1 && cache.getCurrentMp3Info() != null && !cache.getIsPause()) {
                    Intent lock = new Intent(appContext, ScreenLockActivity.class);
                    // Required because the activity is started from the application context, not
                    // from an activity.
                    lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(lock);
                }
            } else if (PAUSE_TIMEOUT_RESTART.equals(action)) {
                // Depends on onCreateView having run, since the reply handler calls mAdapter.
                initData();
            }
        }
    }

    class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlbumViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.ting_album_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            Mp3Info album = mResults.get(position);
            // Asynchronous; binding this holder to another album replaces the pending picture
            // request for its view.
            ImageCacheManager.loadImage(album.getUrl(), holder.ivCover);
            holder.tvName.setText(album.getName());
            holder.tvDesc.setText(album.getAblum());
            // For count "20" and times "3500" this shows "节目数:20 播放数:3500".
            holder.tvTimes.setText("节目数:" + album.getCount() + " 播放数:" + album.getTimes());
        }

        @Override
        public int getItemCount() {
            return mResults.size();
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder {
            ImageView ivCover;
            TextView tvName, tvDesc, tvTimes;

            AlbumViewHolder(View view) {
                super(view);
                ivCover = (ImageView) view.findViewById(R.id.iv);
                tvName = (TextView) view.findViewById(R.id.name);
                tvDesc = (TextView) view.findViewById(R.id.desc);
                tvTimes = (TextView) view.findViewById(R.id.times);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when tapped, not when bound, so it follows the list
                        // as it is at that moment.
                        openAlbum(getAdapterPosition());
                    }
                });
            }
        }
    }
}
