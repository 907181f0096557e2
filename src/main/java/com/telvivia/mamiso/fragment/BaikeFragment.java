/*
 * Shows a nine-item left navigation and three keyword sections filled from the entry of the JSON
 * "r" array that matches the selected item. Data arrives twice: from a bundled asset read on a
 * worker thread and from a network POST, and both go through parseInitJson. parseInitJson and
 * changeNav are synchronized on the fragment, so jsonArray and curPosition are read together. The
 * three section builders post all view work to the handler, which lets them run from the worker
 * thread. Clicks open a URL viewer or a search result list and report an analytics event chosen by
 * nav position and click type.
 */
package com.telvivia.mamiso.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvivia.mamiso.BLYApplication;
import com.telvivia.mamiso.R;
import com.telvivia.mamiso.ResultListActivity;
import com.telvivia.mamiso.ViewUrlActivity;
import com.telvivia.mamiso.utils.AppJsonFileReader;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.LogUtils;
import com.telvivia.mamiso.utils.UMUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaikeFragment extends Fragment {

    private View m_vFindWorkFragment;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the fragment; every view change in setBKTOP, setCJWT and setJBZZ goes through it.
     */
    private Handler handler = new Handler();

    LinearLayout layoutJBZZ;
    LinearLayout layoutCJWT;
    LinearLayout layoutBKTOP;
    LinearLayout layoutBKLEFT;

    TextView tvList_top_label;

    /**
     * The "r" array of the last parsed document, one entry per nav item; null until the first
     * parse, which lets the asset thread tell whether the network reply has already been applied.
     */
    private JSONArray jsonArray = null;
    /**
     * Index of the selected nav item, 0 to 8; it picks the "r" entry to render and the umevents
     * row to report.
     */
    private int curPosition = 0;

    // 统计事件编号, 按左侧导航位置和点击类型索引
    final int[][] umevents = {
            {26, 27, 28},
            {29, 30, 31},
            {29, 30, 31},
            {29, 30, 31},
            {32, 33, 34},
            {35, 36, 37},
            {38, 39, 40},
            {41, 42, 43},
            {44, 45, 46}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the host attaches the returned view, and the lookups below only need
        // the inflated tree.
        m_vFindWorkFragment = inflater.inflate(R.layout.fragment_baike, container, false);
        layoutJBZZ = (LinearLayout) m_vFindWorkFragment.findViewById(R.id.jbzz_layout);
        layoutCJWT = (LinearLayout) m_vFindWorkFragment.findViewById(R.id.cjwt_layout);
        layoutBKTOP = (LinearLayout) m_vFindWorkFragment.findViewById(R.id.bktop_layout);
        layoutBKLEFT = (LinearLayout) m_vFindWorkFragment.findViewById(R.id.bk_left_main);
        tvList_top_label = (TextView) m_vFindWorkFragment.findViewById(R.id.list_top_label);

        // Must follow the findViewById calls, because setLeftNav and the section builders use
        // these fields straight away.
        initPage();

        return m_vFindWorkFragment;
    }

    /**
     * Opens the search result list for one keyword, passing it as the "keyword" extra; used by
     * both keyword grids.
     */
    protected void showSearchInputActivity(String kws) {

        Intent intent = new Intent(getActivity(), ResultListActivity.class);
        intent.putExtra("keyword", kws);
        startActivity(intent);
        // Called after startActivity so the slide animation applies to the transition just
        // started.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Builds the nav, then starts both loads; the two can finish in either order.
     */
    public void initPage() {
        // Runs first, so curPosition is back to 0 before either load can render.
        setLeftNav();

        // Bundled baike.json gives content before the network reply arrives. It is shown only
        // while no reply has been parsed, so the network result is what stays on screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject defaulJSON = new JSONObject(AppJsonFileReader.getJson(getActivity(), "baike.json"));
                    synchronized (BaikeFragment.this) {
                        // Taking the fragment lock makes the null check and the parse one step, so
                        // a reply parsed in between cannot be overwritten by the asset data.
                        if (jsonArray == null) parseInitJson(defaulJSON);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        String url = "http://mobileapi.babyguide.example/Baike";
        OkHttpUtils.post().url(url).build().execute(new Callback() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                // The JSONObject built here is what onResponse receives as its Object argument.
                return HttpUtils.dealResponseToJSONObject(response.body().byteStream());
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(Object response, int id) {
                JSONObject json = (JSONObject) response;
                // A null result is ignored, so whatever the asset load showed stays on screen.
                if (json != null) {
                    parseInitJson(json);
                }
            }
        });
    }

    /**
     * Synchronized with changeNav so a nav change cannot switch curPosition halfway through a
     * render; any JSON type error lands in the catch and leaves the views as they were.
     */
    public synchronized void parseInitJson(JSONObject json) {
        try {
            // A missing "r", no entry for curPosition or a missing "j" on that entry leaves the
            // sections as they are.
            if (json.has("r")) {
                // Stored before the position check, so a later changeNav can use the data even
                // when this parse renders nothing.
                jsonArray = json.getJSONArray("r");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    // For example, with three entries and curPosition 5 nothing is drawn now,
                    // while a later changeNav(1) draws entry 1.
                    if (len > curPosition) {
                        // Renders the entry of the selected nav item, which may have changed
                        // before the data arrived.
                        JSONObject jsonObject = jsonArray.getJSONObject(curPosition);
                        if (jsonObject.has("j")) {
                            jsonObject = jsonObject.getJSONObject("j");
                            if (jsonObject != null) {
                                setBKTOP(jsonObject);
                                setCJWT(jsonObject);
                                setJBZZ(jsonObject);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from a nav click; it sets the label directly, so it must run on the main thread, and
     * then renders the stored entry for the new position.
     */
    public synchronized void changeNav(int position) {
        curPosition = position;
        // Position 0 gets the first label, 1 to 3 share the second, 4 gets the third, and 5 or
        // above the fourth; for example, position 6 gets the fourth.
        if (position == 0) {
            tvList_top_label.setText("备孕指南");
        }
        else if (position >= 1 && position <= 3) {
            tvList_top_label.setText("孕期指南");
        }
        else if (position == 4) {
            tvList_top_label.setText("月子指南");
        }
        else {
            tvList_top_label.setText("育儿指南");
        }

        // With no data yet only the label changes; the next parseInitJson renders this position,
        // because curPosition has already been set.
        if (jsonArray != null && jsonArray.length() > position) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                if (jsonObject.has("j")) {
                    jsonObject = jsonObject.getJSONObject("j");
                    setBKTOP(jsonObject);
                    setCJWT(jsonObject);
                    setJBZZ(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the nine nav rows and marks the selected one with the view tag "select", which the
     * click handler uses to find and clear the previous choice.
     */
    public void setLeftNav() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        layoutBKLEFT.removeAllViews();
        curPosition = 0;

        String[] name = new String[] {
                "备孕",
                "孕早期",
                "孕中期",
                "孕晚期",
                "坐月子",
                "新生儿",
                "婴儿",
                "幼儿",
                "学龄前",
        };

        Resources res = getResources();

        Drawable[] drawables = new Drawable[] {
                res.getDrawable(R.drawable.bk_left_0),
                res.getDrawable(R.drawable.bk_left_1),
                res.getDrawable(R.drawable.bk_left_2),
                res.getDrawable(R.drawable.bk_left_3),
                res.getDrawable(R.drawable.bk_left_4),
                res.getDrawable(R.drawable.bk_left_5),
                res.getDrawable(R.drawable.bk_left_6),
                res.getDrawable(R.drawable.bk_left_7),
                res.getDrawable(R.drawable.bk_left_8),
        };

        // Nine matches the lengths of name and drawables and the row count of umevents, and index
        // i is also the "r" entry index.
        for (int i = 0; i < 9; i++) {
            // A final copy per pass, so each listener keeps its own position instead of the loop
            // counter.
            final int position = i;
            LinearLayout layoutOne = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bk_left_menu_one, layoutBKLEFT, false);
            TextView tv = (TextView) layoutOne.findViewById(R.id.tv);
            ImageView iv = (ImageView) layoutOne.findViewById(R.id.iv);

            // Item 0 starts selected, matching curPosition, reset to 0 above.
            if (i == 0) {
                layoutOne.setTag("select");
                layoutOne.setBackground(getResources().getDrawable(R.drawable.layer_chi_select));
                tv.setTextColor(Color.parseColor("#666666"));
            }

            tv.setText(name[i]);
            iv.setImageDrawable(drawables[i]);

            layoutOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object curTag = view.getTag();
                    // A click on the item that is already selected does nothing, so the sections
                    // are not rebuilt.
                    if (curTag == null || !curTag.equals("select")) {
                        // At most one row carries the tag, because this handler moves it from the
                        // old row to the new one.
                        View viewBefore = layoutBKLEFT.findViewWithTag("select");
                        if (viewBefore != null) {
                            viewBefore.setBackground(null);
                            viewBefore.setTag(null);
                            ((TextView) viewBefore.findViewById(R.id.tv)).setTextColor(getResources().getColor(R.color.topNav));
                        }
                        view.setBackground(getResources().getDrawable(R.drawable.layer_chi_select));
                        view.setTag("select");
                        ((TextView) view.findViewById(R.id.tv)).setTextColor(Color.parseColor("#666666"));

                        // Called after the highlight moves, so the new row is marked even if
                        // rendering throws inside changeNav.
                        changeNav(position);
                    }
                }
            });

            layoutBKLEFT.addView(layoutOne);
        }
    }

    /**
     * Builds the top link area from the "b" array: up to four name and URL pairs, two per row,
     * each opening the URL viewer; the area is hidden when "b" is missing or empty or a build
     * fails.
     */
    public void setBKTOP(JSONObject jsonObject) {
        try {
            if (jsonObject.has("b")) {
                // This local shadows the jsonArray field; it is only the "b" list of one entry.
                final JSONArray jsonArray = jsonObject.getJSONArray("b");
                if (jsonArray != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                layoutBKTOP.removeAllViews();
                                LinearLayout layoutLine = null;
                                int len = jsonArray.length();
                                if (len > 0) {
                                    // Only the first four items are used; for example, six items
                                    // give two full rows and the last two are dropped.
                                    for (int i = 0; i < len && i < 4; i++) {
                                        JSONObject obj = jsonArray.getJSONObject(i);

                                        // A missing "n" or "u" becomes an empty string instead of
                                        // throwing, so one incomplete item does not stop the rest.
                                        String name = "";
                                        if (obj.has("n")) {
                                            name = obj.getString("n");
                                        }

                                        String url = "";
                                        if (obj.has("u")) {
                                            url = obj.getString("u");
                                        }

                                        final String finalUrl = url;
                                        final String finalName = name;
                                        TextView tv;
                                        // Even indexes start a new row in tv1 and odd indexes fill
                                        // tv2 of the row created just before, so index 0 and 1
                                        // share a row and 2 and 3 share the next.
                                        if (i % 2 == 0) {
                                            layoutLine = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bk_jbzz_keywords, layoutCJWT, false);
                                            tv = (TextView) layoutLine.findViewById(R.id.tv1);
                                            layoutBKTOP.addView(layoutLine);
                                        }
                                        else {
                                            tv = (TextView) layoutLine.findViewById(R.id.tv2);
                                        }

                                        if (tv != null) {
                                            tv.setText(name);
                                            tv.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(getActivity(), ViewUrlActivity.class);
                                                    intent.putExtra("sourceUrl", finalUrl);
                                                    intent.putExtra("sourceName", finalName);
                                                    intent.putExtra("menu", true);
                                                    // The "menu" and "isTuiJian" flags are passed to
                                                    // ViewUrlActivity, which reads them; click type 0
                                                    // selects the first column of umevents.
                                                    intent.putExtra("isTuiJian", true);
                                                    startActivity(intent);
                                                    addUMClick(0);
                                                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                }
                                            });
                                        }
                                    }
                                    // The area can be GONE from an earlier empty or failed build,
                                    // so it is shown again once items exist.
                                    if (layoutBKTOP.getVisibility() == View.GONE) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutBKTOP.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                                else {
                                    // An empty "b" array hides the whole area instead of leaving
                                    // an empty block.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            layoutBKTOP.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // A failure partway through hides the area, so half-built rows
                                // stay hidden.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutBKTOP.setVisibility(View.GONE);
                                    }
                                });
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            else {
                // With no "b" key the old views are hidden rather than cleared; the next build
                // with data removes them.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutBKTOP.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one analytics click, with type 0 for a top link, 1 for a "d" keyword and 2 for a "q"
     * keyword; for example, curPosition 2 and type 1 give umevents[2][1], which is 30.
     */
    public void addUMClick(int type) {
        // Keeps the row index inside the nine rows of umevents; the type index is not checked
        // here, and an out-of-range type ends in the catch below.
        if (curPosition > -1 && curPosition < 9) {
            try {
                LogUtils.Log(this, "umevents[curPosition][type] -> " + umevents[curPosition][type]);
                // The event number is sent as its decimal string.
                UMUtils.addCustomClick(BLYApplication.getInstance(), "" + umevents[curPosition][type]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the section from the "q" array of plain strings, two keywords per row; a click opens
     * the search result list for that keyword and reports click type 2.
     */
    public void setCJWT(JSONObject jsonObject) {
        // Posted before the build, and the handler runs posts in order, so the old keywords are
        // always cleared first; a missing or invalid "q" leaves the section empty.
        handler.post(new Runnable() {
            @Override
            public void run() {
                layoutCJWT.removeAllViews();
            }
        });
        try {
            if (jsonObject.has("q")) {
                final JSONArray arrayCJWT = jsonObject.getJSONArray("q");
                if (arrayCJWT != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LinearLayout layoutLine = null;
                                int len = arrayCJWT.length();
                                for (int i = 0; i < len; i++) {
                                    final String name = arrayCJWT.getString(i);

                                    TextView tv;
                                    if (i % 2 == 0) {
                                        layoutLine = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bk_jbzz_keywords, layoutCJWT, false);
                                        tv = (TextView) layoutLine.findViewById(R.id.tv1);
                                        layoutCJWT.addView(layoutLine);
                                    }
                                    else {
                                        tv = (TextView) layoutLine.findViewById(R.id.tv2);
                                    }

                                    if (tv != null) {
                                        tv.setText(name);
                                        tv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showSearchInputActivity(name);
                                                addUMClick(2);
                                            }
                                        });
                                    }

                                    // An odd count leaves the last keyword alone in its row, so
                                    // the unused tv2 and the divider are hidden; for example, five
                                    // keywords give rows 0–1, 2–3 and 4 alone.
                                    if (i == len - 1 && i % 2 == 0 && layoutLine != null) {
                                        layoutLine.findViewById(R.id.tv2).setVisibility(View.GONE);
                                        layoutLine.findViewById(R.id.split).setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-per-row layout as setCJWT but from the "d" array, with clicks reported as type 1.
     */
    public void setJBZZ(JSONObject jsonObject) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                layoutJBZZ.removeAllViews();
            }
        });
        try {
            if (jsonObject.has("d")) {
                final JSONArray arrayJBZZ = jsonObject.getJSONArray("d");
                if (arrayJBZZ != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Clears again inside the build itself, so the rows are rebuilt
                                // from empty even though the earlier clear was posted first.
                                layoutJBZZ.removeAllViews();

                                LinearLayout layoutLine = null;
                                int len = arrayJBZZ.length();
                                for (int i = 0; i < len; i++) {
                                    String name = arrayJBZZ.getString(i);

                                    final String finalName = name;
                                    TextView tv;
                                    if (i % 2 == 0) {
                                        layoutLine = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bk_jbzz_keywords, layoutJBZZ, false);
                                        tv = (TextView) layoutLine.findViewById(R.id.tv1);
                                        layoutJBZZ.addView(layoutLine);
                                    }
                                    else {
                                        tv = (TextView) layoutLine.findViewById(R.id.tv2);
                                    }

                                    if (tv != null) {
                                        tv.setText(finalName);
                                        tv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showSearchInputActivity(finalName);
                                                addUMClick(1);
                                            }
                                        });
                                    }

                                    // Same odd-count rule as in setCJWT: with three keywords,
                                    // index 2 sits alone and its row hides tv2 and the divider.
                                    if (i == len - 1 && i % 2 == 0 && layoutLine != null) {
                                        layoutLine.findViewById(R.id.tv2).setVisibility(View.GONE);
                                        layoutLine.findViewById(R.id.split).setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
