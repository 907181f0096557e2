/*
 * Lists saved favorites from a local SQLite store in pages of ten, appending the next page when a
 * downward scroll stops at the last row. initData resets paging and loads page 1, and addData
 * advances curPage and appends. Both share mResults and sumPage, which is derived from the stored
 * row count. A broadcast with the UPDATE action reloads from page 1; the receiver is registered in
 * onCreate and unregistered in onDestroy. Tapping a row opens ViewBaiKeActivity for type -1 and
 * ViewDetailActivity otherwise. Deleting one row or clearing all updates both the store and the
 * empty-state view.
 */
package com.telvivia.mamiso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivia.mamiso.control.Adapter;
import com.telvivia.mamiso.control.BLYAutoRestartActivity;
import com.telvivia.mamiso.entity.Favorite;
import com.telvivia.mamiso.entity.SearchResult;
import com.telvivia.mamiso.sqlite.FavoriteSqliteImpl;
import com.telvivia.mamiso.utils.UMUtils;

import java.util.ArrayList;
import java.util.List;

public class FavActivity extends BLYAutoRestartActivity implements Adapter.IonSlidingViewClickListener {

    private String TAG = FavActivity.class.getSimpleName();
    /**
     * Rows loaded so far, in page order: cleared on reload and on clear-all, and grown one page at
     * a time.
     */
    public List<Favorite> mResults = new ArrayList<>();
    /**
     * True only while sumPage > curPage, meaning another page remains to fetch.
     */
    private boolean isCanLoadMore = false;
    FavoriteSqliteImpl favDao = new FavoriteSqliteImpl(this);
    /**
     * Page count recomputed only in initData, so single deletions do not change it until the next
     * reload.
     */
    private int sumPage = 0;
    private int curPage = 1;
    private int limit = 10;
    private Handler handler = new Handler();
    private boolean isLoading = false;

    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    private LinearLayout layoutNone;
    ImageView ivBack;
    TextView ivClean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_fav);

        // Registered here and unregistered in onDestroy, so updates arrive for the whole life of
        // the screen, including while another activity covers it.
        receiver = new FavBoardReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE);
        registerReceiver(receiver, filter);

        layoutNone = (LinearLayout)findViewById(R.id.fav_none);
        ivBack = (ImageView) findViewById(R.id.fav_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            }
        });

        ivClean = (TextView) findViewById(R.id.fav_clean);
        ivClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cleanAllFav();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.result_list_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new Adapter(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // onLoadMore runs only when scrolling stops at the last row, and it either appends a page
        // or shows the no-more toast.
        mRecyclerView.setOnScrollListener(new RecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (isCanLoadMore) {
                    addData();
                } else {
                    Toast.makeText(getApplicationContext(),"没有更多收藏信息了",Toast.LENGTH_SHORT).show();
                }
            }
        });

        initData();
    }

    //清空所有收藏
    protected void cleanAllFav() {
        // getChildCount counts attached row views, so the store is cleared only when at least one
        // row is on screen.
        if (mRecyclerView.getChildCount() > 0) {  //已有
            UMUtils.addCustomClick(this, "6");
            mRecyclerView.removeAllViews();
            mResults.clear();
            favDao.deleteAll();
        }

        // A reduced-alpha text colour marks the clear button as inactive; the button itself stays
        // clickable.
        ivClean.setTextColor(Color.parseColor("#90ffffff"));     //禁用
        layoutNone.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    //初始化加载收藏列表
    protected void initData() {

        curPage = 1;
        int count = favDao.getCount();
        Log.d(TAG, "favCount->" + count);
        // Ceiling division: 23 rows with limit 10 give (23+9)/10 = 3 pages, and 0 rows give 0
        // pages and the empty view.
        sumPage = (count + limit - 1) / limit;
        mResults.clear();
        mRecyclerView.removeAllViews();

        // With 3 pages on page 1, more can load; exactly 10 rows give sumPage 1, so loading stops
        // after the first page.
        if (sumPage > curPage) {
            isCanLoadMore = true;
        } else {
            isCanLoadMore = false;
        }

        if (sumPage > 0) {
            ivClean.setTextColor(Color.parseColor("#ffffff"));
            mRecyclerView.setVisibility(View.VISIBLE);
            layoutNone.setVisibility(View.GONE);

            List<Favorite> list = favDao.findList(curPage, limit);
            if (list != null && list.size() > 0) {
                mResults.addAll(list);
                // Posting to the handler, which was created on the main thread, runs the refresh
                // after the current work finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            // No favorites: show the empty view and dim the clear button.
            layoutNone.setVisibility(View.VISIBLE);
            ivClean.setTextColor(Color.parseColor("#90ffffff"));
        }
    }

    //加载更多收藏列表
    protected void addData() {

        // Prevents a second call from running while this one is in progress.
        if(!isLoading) {
            isLoading = true;

            // curPage advances before the query, so the first scroll to the end requests page 2.
            // isCanLoadMore turns false once curPage reaches sumPage, for example on page 3 of 3.
            curPage++;
            if (sumPage > curPage) {
                isCanLoadMore = true;
            } else {
                isCanLoadMore = false;
            }

            List<Favorite> list = favDao.findList(curPage, limit);
            if (list != null && list.size() > 0) {
                // The rows are added and reported in one step, so no layout sees one without the other.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final int beforeSize = mResults.size();
                        mResults.addAll(list);
                        mAdapter.notifyItemRangeInserted(beforeSize, list.size());
                    }
                });
            }

            isLoading = false;
        }
    }

    /**
     * Builds a SearchResult from the stored fields, with type -1 and the saved HTML as content,
     * and passes it serialized under key "bk".
     */
    protected void viewBK(Favorite favorite) {
        Intent intent = new Intent(this, ViewBaiKeActivity.class);
        Bundle bundle = new Bundle();
        SearchResult sr = new SearchResult();
        sr.setShareId("" + favorite.getShareId());
        sr.setType(-1);
        sr.setSource(favorite.getSource());

        sr.setTitle(favorite.getTitle());
        sr.setContent(favorite.getHtml());

        bundle.putSerializable("bk", sr);
        intent.putExtras(bundle);
        startActivity(intent);
        //设置切换动画，从右边进入，左边退出
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    protected void showDetailPage(Favorite favorite) {
        if (favorite != null) {

            // Type -1 marks favorites opened through viewBK; every other type opens the detail
            // screen by share id.
            if(favorite.getType() != -1) {

                String shareId = "" + favorite.getShareId();
                if (!shareId.isEmpty()) {
                    Intent intent = new Intent(this, ViewDetailActivity.class);
                    intent.putExtra("shareId", shareId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                }
            }else{
                viewBK(favorite);
            }
        }
    }

    /**
     * 返回键时做的处理
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onItemClick(View view, Favorite favorite) {
        showDetailPage(favorite);
    }

    @Override
    public void onDeleteBtnCilck(View view, int position, Long shareId) {

        try {
            // The row is removed from the adapter before the store. A null shareId only removes
            // the view row, and any exception is printed and swallowed, leaving earlier steps
            // applied.
            mAdapter.removeData(position);
            if (shareId != null) {
                favDao.delete(shareId);
            }
            UMUtils.addCustomClick(this, "5");
            // Once no rows remain, the screen switches to the same empty state that cleanAllFav
            // shows.
            if(mResults.size() == 0){
                ivClean.setTextColor(Color.parseColor("#90ffffff"));     //禁用
                layoutNone.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义RecycleView滚动事件监听者
     */
    abstract class RecyclerOnScrollListener extends RecyclerView.OnScrollListener {

        public String TAG = RecyclerOnScrollListener.class.getSimpleName();
        private LinearLayoutManager manager;
        boolean isSlidingToLast = false;

        public RecyclerOnScrollListener(LinearLayoutManager manager) {
            this.manager = manager;

        }

        //====滑动监听
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Acts only once scrolling settles: it closes any open row menu, then loads more if
            // the last fully visible row is the final item and the last scroll moved forward. For
            // example, with 10 items, position 9 triggers it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mAdapter.closeMenu();
                //获取最后一个完全显示的itme position
                int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                int totalItemCount = manager.getItemCount();

                if (lastVisibleItem == (totalItemCount - 1) && isSlidingToLast) {
                    onLoadMore();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // A positive delta on either axis counts as moving toward the end; a zero or negative
            // delta clears the flag, so scrolling back up before stopping does not load.
            if (dx > 0 || dy > 0) {
                isSlidingToLast = true;
            } else {
                isSlidingToLast = false;
            }
        }

        public abstract void onLoadMore();
    }

    FavBoardReceiver receiver;

    public static final String UPDATE = "com.telvivia.mamiso.FavActivity.UPDATE";

    class FavBoardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATE.equals(action)) {
                // initData resets to page 1 and clears the list, so an update discards any extra
                // pages already appended.
                initData();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
