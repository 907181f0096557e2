/*
 * Shows a food list split into ten categories. A left column of category buttons picks a type, and
 * a RecyclerView lists that type's foods with a footer row for paging. First pages come from two
 * sources, a bundled chi.json read on a worker thread and a network request. Both land in
 * initJson, whose "t"+index entries each carry a total count "c" and a first page "l".
 * initDataList rebuilds mResults from that cache, addListData appends later pages for the current
 * type, and pull-to-refresh replaces the type-0 entry. These paths share the paging state and url
 * set with the adapter, which shows the footer only while more pages remain.
 */
package com.telvivia.mamiso.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvivia.mamiso.BLYApplication;
import com.telvivia.mamiso.R;
import com.telvivia.mamiso.ViewUrlActivity;
import com.telvivia.mamiso.control.SuperSwipeRefreshLayout;
import com.telvivia.mamiso.entity.FoodInfo;
import com.telvivia.mamiso.utils.AppJsonFileReader;
import com.telvivia.mamiso.utils.DensityUtils;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.telvivia.mamiso.utils.ToastUtils;
import com.telvivia.mamiso.utils.UMUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChiFragment extends Fragment{
    /**
     * Set in onAttach from the host context; the cast expects the host to be an Activity.
     */
    protected Activity mActivity;
    private View m_vFindWorkFragment;
    private LinearLayout layoutLeftNav;
    RecyclerView mRecyclerView;
    SuperSwipeRefreshLayout swiperefreshlayout;
    FoodResultAdapter mAdapter;
    /**
     * Urls of the entries already in mResults for the current type. parseFoodInfoJsonArray skips
     * any entry whose url is in it, and initDataList empties it whenever a type is shown anew.
     */
    private Set<String> set = new HashSet<String>();
    List<FoodInfo> mResults = new ArrayList<>();
    /**
     * Index of the selected left-nav item, which is also the type number used to pick "t"+index in
     * initJson.
     */
    private int curFT = 0;
    private Integer curST = null;
    /**
     * Page size; it matches the limit of 10 sent in every list request and divides the "c" total
     * into sumPage.
     */
    private final int LIST_LIMIT = 10;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the fragment. The
     * worker thread in initAllData and the load-more callback use it to run view work there.
     */
    private Handler handler = new Handler();
    /**
     * Cache of first pages per type, keyed "t0", "t1" and so on. It stays null until the local
     * file or the network answer arrives, and initDataList does nothing while it is null.
     */
    private JSONObject initJson;
    /**
     * Last page fetched for curType. initDataList resets it to 1, addListData raises it before
     * each request, and a failed request lowers it back.
     */
    private int curPage = 1;
    /**
     * True while pages beyond curPage remain. The adapter adds the footer row only while it holds,
     * and addListData returns at once when it is false.
     */
    private boolean isCanLoadMore = false;
    /**
     * Type whose list mResults currently holds. Load-more requests use it, and answers that arrive
     * after it has changed are dropped.
     */
    int curType = 0;
    int sumPage = 0;
    /**
     * Blocks a second load-more request while one is in flight; both callbacks clear it.
     */
    boolean isLoadMoreing = false;
    private int preSelectPosition = -1;

    /**
     * Spinner of the footer row, taken from the most recently created LoadMoreViewHolder; null
     * until the adapter creates a footer.
     */
    AnimationDrawable AniDraw;
    Thread loadDataThread;
    ProgressBar progressBar;
    TextView textView;
    TextView tvTuiJian;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_vFindWorkFragment = inflater.inflate(
                R.layout.fragment_chi, container,false);

        layoutLeftNav = (LinearLayout) m_vFindWorkFragment.findViewById(R.id.chi_left_nav);
        mRecyclerView = (RecyclerView) m_vFindWorkFragment.findViewById(R.id.chi_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new FoodResultAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A gap of 0.75 dp converted to pixels, used both as the row offset and as the height of
        // the divider drawn in it.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtils.dip2px((float) 0.75)));

        // Scrolling to the end runs the same paging path as tapping the footer.
        mRecyclerView.setOnScrollListener(new RecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                addListData();
            }
        });

        // Must be assigned before initPage, because initDataList, reached from initAllData,
        // toggles this layout's enabled state.
        swiperefreshlayout = (SuperSwipeRefreshLayout) m_vFindWorkFragment.findViewById(R.id.swiperefreshlayout);
        initPage();

        // The header must exist before the listener below fires, since its callbacks write to the
        // progressBar and textView that createHeaderView sets.
        swiperefreshlayout.setHeaderView(createHeaderView());
        swiperefreshlayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                textView.setText("正在刷新数据中...");
                progressBar.setVisibility(View.VISIBLE);
                // The request starts 500 ms after the pull, so the header's spinner shows first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Always asks for page 1 of type 0 with a limit of 10. Pulling is only
                        // enabled while type 0 is shown.
                        String url = "http://api.foodguide.example/Food?fn=getL&t=0&p=1&l=10";
                        OkHttpUtils.post().url(url).build().execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                return HttpUtils.dealResponseToJSONObject(response.body().byteStream());
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                swiperefreshlayout.setRefreshing(false);
                            }

                            @Override
                            public void onResponse(Object response, int id) {
                                try {
                                    JSONObject json = (JSONObject) response;
                                    // An answer that arrives before initJson exists is dropped.
                                    if(json!=null && initJson!=null){
                                        // Only the type-0 cache entry is replaced. The list is
                                        // rebuilt only if type 0 is still selected; otherwise the
                                        // new data is shown when the user returns to it.
                                        initJson.put("t0",json);
                                        if(curFT==0)initDataList(0);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }finally {
                                    // Runs for every answer, even one that fails to parse, so the
                                    // header never stays spinning; onError stops it as well.
                                    swiperefreshlayout.setRefreshing(false);
                                    mRecyclerView.getLayoutParams().height= ViewGroup.LayoutParams.MATCH_PARENT;
                                }
                            }
                        });
                    }
                }, 500);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                progressBar.setVisibility(View.GONE);
                // The header text tells whether letting go now would start a refresh.
                textView.setText(enable ? "松开立刻刷新" : "下拉刷新数据");
            }
        });
        // Pulling starts disabled. initDataList turns it on for type 0, and that happens only
        // after a data source has answered.
        swiperefreshlayout.setEnabled(false);
        return m_vFindWorkFragment;
    }

    private View createHeaderView() {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.layout_head, null);
        progressBar = (ProgressBar) header.findViewById(R.id.pb_view);
        textView = (TextView) header.findViewById(R.id.text_view);
        textView.setText("下拉刷新数据");
        progressBar.setVisibility(View.GONE);
        return header;
    }

    public void initPage(){
        setLeftNav();
        initAllData();
    }
    /**
     * Loads first pages from two sources at once. The bundled chi.json is parsed on a new thread
     * and handed to the handler's thread, where it fills initJson only if nothing is there yet.
     * The network answer below always replaces initJson. Each arrival redraws the selected type.
     */
    public void initAllData(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure reading or parsing the file is only logged; the list then waits
                    // for the network answer.
                    final JSONObject json = new JSONObject(AppJsonFileReader.getJson(getActivity(),"chi.json"));
                    handler.post(new Runnable() {
                        public void run() {
                            if(initJson==null)initJson = json;
                            initDataList(curFT);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        String url = "http://api.foodguide.example/Food?fn=getI&l=10";
        OkHttpUtils.post().url(url).build().execute(new Callback() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                return HttpUtils.dealResponseToJSONObject(response.body().byteStream());
            }

            // A failed request leaves in place whatever the local file provided.
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(Object response, int id) {
                JSONObject json = (JSONObject) response;
                if(json!=null){
                    // This replaces initJson even when the local file filled it first, so network
                    // data wins whichever arrives later.
                    initJson =json;
                    initDataList(curFT);
                }
            }
        });
    }
    /**
     * Shows the first page of one type from initJson and resets paging. Example: a "c" of 25 gives
     * sumPage (25 + 9) / 10 = 3, so the footer appears; a "c" of 10 or 0 gives 1 or 0 and no
     * footer. When "c" is missing, sumPage and isCanLoadMore keep their previous values. Both data
     * sources and the refresh callback call it, hence the synchronized.
     */
    public synchronized void initDataList(int type){
        curType = type;
        // Pull-to-refresh only loads type 0, so it is allowed only while that type is shown.
        if(curType == 0)swiperefreshlayout.setEnabled(true);
        else swiperefreshlayout.setEnabled(false);
        curPage = 1;
        if(initJson!=null){
            // Clearing the url set together with the list lets the same food appear again under
            // another type.
            mResults.clear();
            set.clear();
            String typeName = "t"+type;
            if(initJson.has(typeName)){
                try {
                    JSONObject obj = initJson.getJSONObject(typeName);
                    if (obj.has("c")) {
                        sumPage = (obj.getInt("c") + LIST_LIMIT - 1) / LIST_LIMIT;
                        if(sumPage>1)isCanLoadMore = true;
                        else isCanLoadMore = false;
                    }
                    if (obj.has("l")) {
                        JSONArray array = obj.getJSONArray("l");
                        List<FoodInfo> foodInfos = parseFoodInfoJsonArray(array);
                        if (foodInfos != null) {
                            mResults.addAll(foodInfos);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Runs even when the type has no entry, leaving an empty list with the footer hidden.
            mAdapter.notifyDataSetChanged();
            mRecyclerView.scrollToPosition(0);
        }
    }
    /**
     * Builds one FoodInfo per entry from keys "i", "s", "t" and "u" and the flags "t0" to "t4".
     * Entries whose url is already in set are skipped, and new urls are added to it. A missing key
     * or wrong type throws inside the loop, so only that entry is skipped. The result is never
     * null; a null array gives an empty list.
     */
    public List<FoodInfo> parseFoodInfoJsonArray(JSONArray array){
        List<FoodInfo> list = new ArrayList<>();
        if(array!=null){
            int len = array.length();
            for(int i=0;i<len;i++){
                try {
                    JSONObject objFood = array.getJSONObject(i);
                    String pic = objFood.getString("i");
                    String desc = objFood.getString("s");
                    String name = objFood.getString("t");
                    String url = objFood.getString("u");
                    if(!set.contains(url)){
                        // The url is recorded before the flag reads, so an entry that fails on a
                        // flag still marks its url as seen.
                        set.add(url);
                        int t0 = objFood.getInt("t0");
                        int t1 = objFood.getInt("t1");
                        int t2 = objFood.getInt("t2");
                        int t3 = objFood.getInt("t3");
                        int t4 = objFood.getInt("t4");
                        FoodInfo foodInfo = new FoodInfo();
                        foodInfo.setPic(pic);
                        foodInfo.setUrl(url);
                        foodInfo.setDesc(desc);
                        foodInfo.setName(name);
                        foodInfo.setT0(t0);
                        foodInfo.setT1(t1);
                        foodInfo.setT2(t2);
                        foodInfo.setT3(t3);
                        foodInfo.setT4(t4);
                        list.add(foodInfo);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
    /**
     * Fetches the next page of curType and appends it. It expects the last attached child of the
     * RecyclerView to be the footer row, whose tip text and spinner it shows during the request.
     * The type is captured, so an answer or error that arrives after the user switched category
     * leaves the new list and its curPage alone.
     */
    public void addListData(){
        // 如果没有可以加载的数据，就不要加载了
        if (!isLoadMoreing && isCanLoadMore) {
            // 没有可用网络，不要加载
            if (!HttpUtils.isNetworkAvailable()) {
                if (isCanLoadMore) {
                    try {
                        // With no network the footer row is hidden, and any failure to find it is
                        // only logged.
                        mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ToastUtils.ShowShortToast("没有可用的网络");
            } else {
                isLoadMoreing = true;
                AniDraw.start();
                final View view = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
                final TextView tv = (TextView) view.findViewById(R.id.result_load_more_tip);
                final ImageView iv = (ImageView) view.findViewById(R.id.result_load_iv);
                view.setVisibility(View.VISIBLE);
                iv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
                tv.setText("正在加载数据...");
                // Raised before the request so the URL asks for the next page; onError lowers it
                // again.
                curPage++;
                final int type = curType;
                String url = "http://api.foodguide.example/Food?fn=getL&t="+curType+"&p="+curPage+"&l=10";
                OkHttpUtils.post().url(url).build().execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        return HttpUtils.dealResponseToJSONObject(response.body().byteStream());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Rolled back only for the same type, since initDataList has already reset
                        // curPage to 1 for a new one.
                        if(type == curType)curPage--;
                        isLoadMoreing = false;
                        AniDraw.stop();
                        tv.setText("点击或上拉加载更多");
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        JSONObject json = (JSONObject) response;
                        if(json != null && type == curType){
                            if(json.has("l")){
                                try {
                                    JSONArray array = json.getJSONArray("l");
                                    List<FoodInfo> list = parseFoodInfoJsonArray(array);
                                    if(list!=null && list.size()>0){
                                        final int beforeSize = mResults.size();
                                        mResults.addAll(list);
                                        // reported at once, in the same step as the rows and the
                                        // footer change, so no layout sees one without the other
                                        mAdapter.notifyItemRangeInserted(beforeSize, list.size());
                                        // Example with sumPage 3: after page 3 arrives curPage is
                                        // 3. The footer, now at index mResults.size(), is reported
                                        // removed, and isCanLoadMore turns false below, which
                                        // drops it from getItemCount.
                                        if(curPage>=sumPage)mAdapter.notifyItemRemoved(mResults.size());
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            // Runs even when the page added nothing new, so paging stops after the
                            // last page either way.
                            if(curPage>=sumPage){
                                isCanLoadMore = false;
                            }
                        }
                        // The footer is hidden on every answer, including one for an old type; the
                        // next bind shows it again if pages remain.
                        AniDraw.stop();
                        handler.post(new Runnable() {
                            public void run() {
                                tv.setVisibility(View.GONE);
                                iv.setVisibility(View.GONE);
                                view.setVisibility(View.GONE);
                                swiperefreshlayout.invalidate();
                            }
                        });
                        isLoadMoreing = false;
                    }
                });
            }
        }
    }
    /**
     * Builds ten nav items whose labels and icons share an index. Each view's id is that index,
     * and a click turns it into curFT and the type passed to initDataList. The selected item
     * carries the tag "select" so the next click can find and reset it. The first item starts
     * selected and curFT is reset to 0.
     */
    public void setLeftNav(){
        String[] navLeft = new String[] { "推荐", "主食", "蔬菜","水果","零食","肉/蛋","饮品","豆/奶","水产","干果"};
        Resources res = getResources();
        Drawable drawables[] = new Drawable[]{
                res.getDrawable(R.drawable.caipu),
                res.getDrawable(R.drawable.yinshi),
                res.getDrawable(R.drawable.shucai),
                res.getDrawable(R.drawable.shuiguo),
                res.getDrawable(R.drawable.tangguo),
                res.getDrawable(R.drawable.roudan),
                res.getDrawable(R.drawable.yinliao),
                res.getDrawable(R.drawable.liunan),
                res.getDrawable(R.drawable.haixian),
                res.getDrawable(R.drawable.jianguo)
        };
        layoutLeftNav.removeAllViews();
        curFT = 0;
        int navLen = navLeft.length;
        for(int i=0;i<navLen;i++){

            LinearLayout layoutOne = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.chi_left_nav_one, layoutLeftNav, false);
            TextView tv = (TextView)layoutOne.findViewById(R.id.tv);
            ImageView iv = (ImageView)layoutOne.findViewById(R.id.iv);
            iv.setImageDrawable(drawables[i]);
            layoutOne.setId(i);
            if(i==0){
                layoutOne.setBackground(getResources().getDrawable(R.drawable.layer_chi_select));
                tv.setTextColor(Color.parseColor("#666666"));
                layoutOne.setTag("select");
            }
            tv.setText(navLeft[i]);
            layoutOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View viewBefore = layoutLeftNav.findViewWithTag("select");
                    if(viewBefore !=null ){
                        // Tapping the item that is already selected does nothing, so the list is
                        // not reloaded.
                        if(viewBefore==view){
                            return;
                        }
                        viewBefore.setTag(null);
                        TextView tvBefore = (TextView)viewBefore.findViewById(R.id.tv);
                        tvBefore.setTextColor(getResources().getColor(R.color.topNav));
                        viewBefore.setBackground(null);
                    }
                    view.setTag("select");
                    TextView tvCur = (TextView)view.findViewById(R.id.tv);
                    tvCur.setTextColor(Color.parseColor("#666666"));
                    view.setBackground(getResources().getDrawable(R.drawable.layer_chi_select));
                    curFT = view.getId();
                    initDataList(curFT);
                }
            });
            layoutLeftNav.addView(layoutOne);
        }
    }
    /**
     * Records an analytics event for the current type, then opens ViewUrlActivity with the tapped
     * food's url, name, description and picture. The range check keeps curType inside the ten
     * entries of umevents.
     */
    public void OnChiItemClick(int positoin){
        //友盟事件记录
        if (curType > -1 && curType < 10) {
            UMUtils.addCustomClick(BLYApplication.getInstance(), "" + umevents[curType]);
        }
        FoodInfo info = mResults.get(positoin);
        Intent intent = new Intent(getActivity(), ViewUrlActivity.class);
        intent.putExtra("sourceUrl", info.getUrl());
        intent.putExtra("sourceName", info.getName());
        intent.putExtra("sourceDesc", info.getDesc());
        intent.putExtra("sourceImage", info.getPic());
        startActivity(intent);
        // The slide-in animation replaces the default activity transition.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Calls onLoadMore when scrolling stops with the last item fully visible and the last movement
     * going down or right. Example: ten foods plus the footer make 11 items, so onLoadMore fires
     * once position 10 is fully shown.
     */
    abstract class RecyclerOnScrollListener extends RecyclerView.OnScrollListener {
        public String TAG = RecyclerOnScrollListener.class.getSimpleName();
        boolean isSlidingToLast = false;
        private LinearLayoutManager manager;

        public RecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
            this.manager = linearLayoutManager;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                // 获取最后一个完全显示的ItemPosition
                int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                int totalItemCount = manager.getItemCount();

                // 判断是否滚动到底部，并且是向右或向下滚动
                if (lastVisibleItem == (totalItemCount - 1) && isSlidingToLast) {
                    //加载更多功能的代码
                    onLoadMore();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only the latest scroll step counts, so a final upward nudge before stopping prevents
            // loading.
            super.onScrolled(recyclerView, dx, dy);
            //dx用来判断横向滑动方向，dy用来判断纵向滑动方向
            if (dx > 0 || dy > 0) {
                //大于0表示正在向右向下滚动
                isSlidingToLast = true;
            } else {
                //小于等于0 表示停止或向左向上滚动
                isSlidingToLast = false;
            }
        }


        /**
         * 滚动到底部时加载更多数据。
         */
        public abstract void onLoadMore();
    }

    /**
     * Lists mResults followed by one footer row at index mResults.size() while isCanLoadMore is
     * true. Food rows show the name and picture; for types other than 0 they also show the
     * description and five colored flags.
     */
    class FoodResultAdapter extends RecyclerView.Adapter<FoodResultAdapter.BLYViewHolder> {

        private final int FOOD_ITEM = 0;
        private final int LOAD_MORE = 1;
        public boolean canLoadMore = true;

        FoodResultAdapter() {

        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 10 foods, position 10 is the footer.
            return position == getContentItemCount() ? LOAD_MORE : FOOD_ITEM;
        }

        /**
         * 获取内容项的数量
         */
        public int getContentItemCount() {
            return mResults != null ? mResults.size() : 0;
        }

        @Override
        public BLYViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BLYViewHolder holder;
            if (viewType == FOOD_ITEM) {
                holder = new TingItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.chi_list_item_one, parent, false));
            } else {
                holder = new LoadMoreViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.result_load_more, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BLYViewHolder holder, int position) {
            if (position == getContentItemCount() && holder.getItemViewType() == LOAD_MORE) {
                LoadMoreViewHolder footerHolder = (LoadMoreViewHolder)holder;

                // 没有数据
                if (position == 0) {
                    // Position 0 means the list is empty, so the footer stays hidden even if
                    // paging says more remains.
                    footerHolder.linearLayout.setVisibility(View.GONE);
                } else {
                    // 不可加载更多
                    if (!isCanLoadMore) {
                        footerHolder.linearLayout.setVisibility(View.GONE);
                    } else {
                        footerHolder.linearLayout.setVisibility(View.VISIBLE);
                        mRecyclerView.getHeight();
                        footerHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addListData();
                            }
                        });
                    }
                }
            } else if (holder.getItemViewType() == FOOD_ITEM) {
                FoodInfo food = mResults.get(position);
                TingItemViewHolder foodItemViewHolder = (TingItemViewHolder) holder;
                foodItemViewHolder.tvName.setText(food.getName());

                // The same default bitmap is passed for both bitmap arguments of the image loader.
                BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.default_img);

                ImageCacheManager.loadImage(
                        food.getPic(),
                        foodItemViewHolder.ivPic,
                        bd.getBitmap(),
                        bd.getBitmap());

                // Rows are recycled, so each branch sets bold text, visibility and colors
                // explicitly; otherwise a row bound for another type would keep its old settings.
                if(curType==0){
                    foodItemViewHolder.tvName.getPaint().setFakeBoldText(true);
                    foodItemViewHolder.tvDesc.setVisibility(View.GONE);
                    foodItemViewHolder.layoutStatus.setVisibility(View.GONE);
                }else{
                    foodItemViewHolder.tvName.getPaint().setFakeBoldText(false);
                    foodItemViewHolder.tvDesc.setVisibility(View.VISIBLE);
                    foodItemViewHolder.tvDesc.setText(food.getDesc());
                    foodItemViewHolder.layoutStatus.setVisibility(View.VISIBLE);

                    foodItemViewHolder.tv0.setBackgroundColor(getBackGroundColor(food.getT0()));
                    foodItemViewHolder.tv1.setBackgroundColor(getBackGroundColor(food.getT1()));
                    foodItemViewHolder.tv2.setBackgroundColor(getBackGroundColor(food.getT2()));
                    foodItemViewHolder.tv3.setBackgroundColor(getBackGroundColor(food.getT3()));
                    foodItemViewHolder.tv4.setBackgroundColor(getBackGroundColor(food.getT4()));
                }
            }
        }
        /**
         * Maps a flag to a color: 1 to tip_jichi, 2 to tip_shenchi, and 0 or any other value to
         * tip_tuijian.
         */
        private int getBackGroundColor(int value){
            int color;
            switch (value){
                case 0:
                    color = getResources().getColor(R.color.tip_tuijian);
                    break;
                case 1:
                    color = getResources().getColor(R.color.tip_jichi);
                    break;
                case 2:
                    color = getResources().getColor(R.color.tip_shenchi);
                    break;
                default:
                    color = getResources().getColor(R.color.tip_tuijian);
                    break;
            }
            return color;
        }
        public String getPlayTimeStr(int times) {
            if (times > 10000) {
                return (times / 10000) + "万";
            } else {
                return "" + times;
            }
        }

        @Override
        public int getItemCount() {
            int itemCount = 0;
            if (mResults != null) {
                itemCount = mResults.size();
            }
            // The footer counts as one extra item only while more pages remain.
            if (isCanLoadMore) {
                itemCount++;
            }
            return itemCount;
        }

        class TingItemViewHolder extends BLYViewHolder {
            ImageView ivPic;
            TextView tvName;
            TextView tvDesc;
            TextView tv0;
            TextView tv1;
            TextView tv2;
            TextView tv3;
            TextView tv4;
            LinearLayout layoutStatus;
            public TingItemViewHolder(View view) {
                super(view);
                ivPic = (ImageView)view.findViewById(R.id.pic);
                tvName = (TextView)view.findViewById(R.id.name);
                tvDesc = (TextView)view.findViewById(R.id.desc);
                tv0 = (TextView) view.findViewById(R.id.t0);
                tv1 = (TextView) view.findViewById(R.id.t1);
                tv2 = (TextView) view.findViewById(R.id.t2);
                tv3 = (TextView) view.findViewById(R.id.t3);
                tv4 = (TextView) view.findViewById( R.id.t4);
                layoutStatus = (LinearLayout)view.findViewById(R.id.status);
            }
        }
        class LoadMoreViewHolder extends BLYViewHolder {
            LinearLayout linearLayout;
            public LoadMoreViewHolder(View itemView) {
                super(itemView);
                linearLayout = (LinearLayout) itemView.findViewById(R.id.result_load_more_main);
                ImageView iv = (ImageView) linearLayout.findViewById(R.id.result_load_iv);
                iv.setBackgroundResource(R.drawable.load_cycler);
                // Each new footer holder replaces the fragment's AniDraw, so addListData animates
                // the spinner of the latest footer.
                AniDraw = (AnimationDrawable) iv.getBackground();
            }
        }
        /**
         * Base for both row types; tapping a row sends its adapter position to OnChiItemClick.
         */
        class BLYViewHolder extends RecyclerView.ViewHolder {
            private FoodItemClickListener mListener;
            public BLYViewHolder(final View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int pos = getPosition();
                        OnChiItemClick(pos);
                    }
                });
            }
        }

    }

    public interface FOneBtnClickListener {
        public void onFOneBtnClick();
    };

    public interface FoodItemClickListener {
        public void onItemClick(View view, int position);
    }
    /**
     * One analytics event number per nav item, indexed by curType.
     */
    final int[] umevents = new int[] { 47,48,49,50,51,52,53,54,55,56};
    /**
     * Leaves space pixels above every row but the first and paints a light gray bar of the same
     * height into each gap.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // The first row gets no top offset, so the list starts flush with the top.
            if(parent.getChildPosition(view) != 0)
                outRect.top = space;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            Paint p = new Paint();
            p.setColor(Color.parseColor("#e6e6e6"));

            int childCount = parent.getChildCount();
            // The loop stops one short of the child count, so no bar is drawn under the last
            // attached child; hidden children also get none.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                if(child.getVisibility() == View.VISIBLE){
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + space;
                    Rect rect = new Rect(left,top,right,bottom);
                    c.drawRect( rect, p);
                }
            }
        }
    }
}
