/*
 * Runs a search screen: a query box above a list of results fetched page by page as JSON, with a
 * panel of suggestions or past queries that replaces the list while the box has focus. Every
 * search sets keyword and keywordUTF8 first; initData then clears the list, records the query in
 * history, fetches page 1 on a worker thread and posts the parsed rows to the main thread through
 * handler. addData, fired by the scroll listener or a footer tap, fetches curPage + 1 the same way
 * and appends its rows. The adapter draws mResults plus a trailing footer whose contents follow
 * isCanLoadMore, which both fetches recompute from the server's total count. The volatile
 * isLoading flag is shared by the suggestion and load-more requests, so while one runs the other
 * is skipped.
 */
package com.telvivia.mamiso;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvivia.mamiso.cache.ClickCache;
import com.telvivia.mamiso.config.AppConstants;
import com.telvivia.mamiso.control.BLYSlidingActivity;
import com.telvivia.mamiso.entity.SearchHistory;
import com.telvivia.mamiso.entity.SearchResult;
import com.telvivia.mamiso.sqlite.SearchHistorySqliteImpl;
import com.telvivia.mamiso.utils.DensityUtils;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.telvivia.mamiso.utils.TextViewUtils;
import com.telvivia.mamiso.utils.ToastUtils;
import com.telvivia.mamiso.utils.UMUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultListActivity extends BLYSlidingActivity {
    private String TAG = ResultListActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    
    private ProgressBar progressBar;
    
    private LinearLayout layoutRecyclerViewMain;
    private LinearLayout layoutLoadErr;
    private LinearLayout layoutNoData;
    private LinearLayout linearLayoutKWTS;

    private SearchResultAdapter mAdapter;
    /**
     * Rows the adapter shows, in display order, with the footer counted after them; initData
     * clears it on the main thread and rows are added only inside runnables posted to handler.
     */
    private List<SearchResult> mResults = new ArrayList<SearchResult>();
    /**
     * Share ids already taken in by initData's first page, so a repeated "s" value there adds no
     * second row; cleared at the start of each new search and not consulted by addData.
     */
    private Set<String> mResultShareIdSet = new HashSet<String>();
    
    private EditText et;
    private TextView tvCancel;

    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper;
     * every worker thread below hands its view changes back through it.
     */
    private Handler handler = new Handler();
    /**
     * Last page fetched: initData resets it to 1, and addData raises it before its request and
     * lowers it again when the request fails, throws or returns no "l" list.
     */
    private int curPage = 1;
    /**
     * Volatile because it is written on worker threads and read on the main thread by initKWTS and
     * addData.
     */
    private volatile boolean isLoading = false;

    /**
     * Current query as typed; keywordUTF8 below holds the same text URL-encoded for the request
     * strings, and every place that sets one sets the other.
     */
    private String keyword = "";
    private String keywordUTF8 = "";

    /**
     * Whether the server reports pages beyond curPage; onBindViewHolder shows the footer's
     * contents only while it is true.
     */
    private boolean isCanLoadMore = false;

    /**
     * Total page count, rounded up from the server's "c" count: c = 23 gives (23 + 4) / 5 = 5
     * pages.
     */
    private int sumPage = 0;

    /**
     * Results per page used in the sumPage rounding.
     */
    private final int onePage = 5;
    /**
     * Number of history entries stored and listed; lowered to 4 in onCreate on screens below high
     * density.
     */
    private int searchHistoryLimit = 5;
    /**
     * SQLite store for past queries; initData inserts into it and initHistoryData reads from it,
     * both with searchHistoryLimit.
     */
    SearchHistorySqliteImpl historyDao = new SearchHistorySqliteImpl(this);

    /**
     * Keeps the progress thread in initData stepping; cleared as soon as the first-page response
     * has come back.
     */
    private boolean progressRuning = false;
    
    /**
     * Menu entries from the "h" array of the response's "b" object; the adapter reads it when
     * binding the encyclopedia row to fill up to four nav labels.
     */
    private JSONArray jaBaike = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.activity_result_list);
        
        // Smaller screens list one history entry fewer.
        if (AppConstants.DENSITYDPI < DisplayMetrics.DENSITY_HIGH) {
        	searchHistoryLimit = 4;
        }

        layoutLoadErr = (LinearLayout)findViewById(R.id.result_list_loaderr);
        // Tapping the error view retries with whatever the box currently holds.
        layoutLoadErr.setOnClickListener(new OnClickListener() {  
		    @Override  
		    public void onClick(View v) {
		    	changeSearchResult(et.getText().toString());
		    }  
        });  

        progressBar = (ProgressBar) findViewById(R.id.result_list_progress);
        
        // The extras may be absent; then keyword stays empty and the history branch at the end of
        // this method runs.
        Bundle bundle = this.getIntent().getExtras();
        linearLayoutKWTS = (LinearLayout) findViewById(R.id.search_result_kwts);
        linearLayoutKWTS.setVisibility(View.INVISIBLE);

        et = (EditText)findViewById(R.id.result_list_edittext);

        if (bundle != null) {
            keyword = bundle.getString("keyword");
            try {
                if (keyword != null) {
                    // An encoding failure is only printed and leaves keywordUTF8 empty.
                    keywordUTF8 = URLEncoder.encode(keyword, "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        layoutNoData = (LinearLayout) findViewById(R.id.result_list_nodata);
        layoutRecyclerViewMain = (LinearLayout) findViewById(R.id.result_list_recyclerview_main);

        mRecyclerView = (RecyclerView) findViewById(R.id.result_list_recyclerview);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter is kept in mAdapter so the fetch code can notify it after changing mResults.
        mRecyclerView.setAdapter(mAdapter = new SearchResultAdapter());

        // Rows are spaced 9 dp apart, the strip painted by SpaceItemDecoration.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtils.dip2px(9)));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The anonymous subclass supplies onLoadMore, so reaching the bottom after a forward
        // scroll fetches the next page.
        mRecyclerView.setOnScrollListener(new RecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                addData();
            }
        });

        tvCancel = (TextView) findViewById(R.id.result_list_cancel);
        // While the box has focus and a search already ran, returns to its results and restores
        // the searched text in the box; otherwise closes the screen with the slide-back animation
        // used by onBackPressed.
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (isEtHasFocus) {
			      	if (keyword != null && !keyword.isEmpty()) {
					      	layoutRecyclerViewMain.setVisibility(View.VISIBLE);
						    mRecyclerView.requestFocus();
						    //关闭软件盘
						    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						    
						    // Restoring the text fires the text watcher; initKWTS then only clears
						    // the panel when the box no longer has focus.
						    et.setText(keyword);
			      	} else {
			      		finish();
			      		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			      	}
            	} else {
            		finish();
            		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            	}
            }

        });
        
        // The keyboard shows a search action, handled by the editor-action listener below.
        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The clear icon needs explicit bounds because setCompoundDrawables draws a drawable at
        // its own bounds; 15 dp square here.
        etInputDrawableRight = BLYApplication.getInstance().getResources().getDrawable(R.drawable.huishan);
        if (etInputDrawableRight != null)
        	etInputDrawableRight.setBounds(0, 0, DensityUtils.dip2px(15), DensityUtils.dip2px(15));

        
        // Ignores touches on an empty box, where no clear icon is shown; always returns false so
        // the EditText still handles the touch itself.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
        		String inputText = et.getText().toString();
        		if (inputText == null || inputText.isEmpty())
        			return false;
        		
        		// The hit area spans the icon's width plus 20 px of slack from the right edge,
        		// over the full height: in a 600 px box with a 45 px icon, x from 535 to 600
        		// clears the text.
        		Rect bounds = etInputDrawableRight.getBounds();
        		int x = (int) event.getX();
                int y = (int) event.getY();

                // a touch on the clear icon at the right edge empties the input
                if (x >= et.getWidth() - bounds.width() -20 && x <= et.getWidth() &&
                		y>=0 && y<=et.getHeight()) {
                	et.setText("");
                	et.setCompoundDrawables(null, null, null, null);
                	// The event goes on to the EditText's own handling because false is returned,
                	// so it is turned into a cancel first.
                	event.setAction(MotionEvent.ACTION_CANCEL);
                	et.requestFocus();
                	// Swaps the panel to history and asks for the keyboard again.
                	initHistoryData();
                }  

                return false;
            }
        });
        
        // A search action on empty text returns true, consuming it so nothing follows; every other
        // case returns false and the action goes on. Searching itself starts in the Enter-key
        // listener below.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = et.getText().toString();
					if (keyword.isEmpty()) {
						return true;
					}
				}

				return false;
			}
		});
        
        // Enter on key-down runs the search and consumes the key; the key-up and all other keys
        // pass through unhandled.
        et.setOnKeyListener(new View.OnKeyListener() {
 
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				
				if (KeyEvent.KEYCODE_ENTER == keyCode && 
						event.getAction() == KeyEvent.ACTION_DOWN) // 修改回车键功能
				{
					changeSearchResult(et.getText().toString());
					ret = true;
				}
				
				return ret;
			}
        });
        
        // isEtHasFocus records the state for the cancel button; gaining focus hides results and
        // the no-data view and loads suggestions for the text, losing it shows the results again
        // and empties the panel.
        et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isEtHasFocus = hasFocus;
				if (hasFocus) {
			      	layoutNoData.setVisibility(View.GONE);
			      	layoutRecyclerViewMain.setVisibility(View.GONE);
			      	String strKeyword = et.getText().toString();
			      	initKWTS(et.getText().toString());
			      	            	
				} else {
					layoutRecyclerViewMain.setVisibility(View.VISIBLE);
					linearLayoutKWTS.removeAllViews();
					layoutNoData.setVisibility(View.GONE);
					linearLayoutKWTS.setVisibility(View.GONE);
				}
			}
		});
        
        // The text watcher is only registered at the end of this method, so the setText calls here
        // start no suggestion request.
        if (keyword != null && !keyword.isEmpty()) {
        	et.setText(keyword);
            
            // Counts one analytics event per search; changeSearchResult sends the same event.
            MobclickAgent.onEvent(this, "1");
            
            initData();
            
            // The clear icon is shown whenever the box holds text.
            et.setCompoundDrawables(null, null, etInputDrawableRight, null);
        } else {
        	et.setCompoundDrawables(null, null, null, null);
        	initHistoryData();
        }
        
        setEtTextChangerListener();
    }
    
    /**
     * Written only by the box's focus listener; the cancel button reads it to decide between going
     * back to results and closing.
     */
    private boolean isEtHasFocus = false;
    /**
     * Shown as the box's right-hand drawable while it holds text; the touch listener reads its
     * bounds for the hit test.
     */
    Drawable etInputDrawableRight;
    
    /**
     * Shows suggestions for the given text while the box has focus; requests run on a worker
     * thread and rows are added through handler.
     */
    protected void initKWTS(final String keyword){
    

    	// Old rows go first, so a skipped or failed request leaves the panel empty rather than
    	// showing rows for earlier text.
    	linearLayoutKWTS.removeAllViews();
    	et.setCompoundDrawables(null, null, etInputDrawableRight, null);
    	
        // No request is made while another suggestion or page request is in flight, or when the
        // box lacks focus, which happens once a search has moved focus to the list.
        if (isLoading || !et.isFocused())
        	return;

        new Thread(new Runnable() {
            @Override
            public void run() {
            	isLoading = true;
            	try {
                    // Encodes the parameter, the text being typed, rather than the field, which
                    // still holds the last searched query.
                    String keywordChangeUTF8 = URLEncoder.encode(keyword, "UTF-8");
                    JSONObject obj = HttpUtils.postJson("http://mobileapi.search.example/Search?fn=getKWTS&w=" + keywordChangeUTF8, null, "UTF-8");
                    if (obj != null) {
                        // getJSONArray throws when "l" is missing; the catch below swallows it and
                        // no rows appear.
                        final JSONArray array = obj.getJSONArray("l");

                        if (array != null && array.length() > 0) {
                            // The views are built inside the posted runnable because only the main
                            // thread may add them to linearLayoutKWTS.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                	// a search started meanwhile took the focus, or the text changed since:
                                	// no rows over its results, nor for the old text
                                	if (!et.isFocused() || !keyword.equals(et.getText().toString()))
                                		return;
                                	linearLayoutKWTS.setVisibility(View.VISIBLE);
                        		    // Rows are inflated without a parent, as plain children
                        		    // appended to the panel.
                        		    LayoutInflater inflater = LayoutInflater.from(BLYApplication.getInstance().getBaseContext());
                        			
                                    for (int i = 0; i < array.length(); i++) {
                                    	try {
                                    		View viewMain = inflater.inflate(R.layout.kwts_one_item, null);
                                    		// Suggestion rows take their index as id; only history
                                    		// rows are later looked up by id.
                                    		viewMain.setId(i);
                                    		
                                			TextView tv = (TextView)viewMain.findViewById(R.id.kwts_textview);
                                			final String kws = array.getString(i);
                                			tv.setText(kws);
                                			// Both the text and its icon run a full search for
                                			// that suggestion.
                                			tv.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													changeSearchResult(kws);
												}
											});
                                			
                                			ImageView ivLishi = (ImageView)viewMain.findViewById(R.id.kwts_img_lishi);
                                			ivLishi.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													changeSearchResult(kws);
												}
											});

                                    		linearLayoutKWTS.addView(viewMain);
                                		} catch (Exception e) {
                                			e.printStackTrace();
                                		}
                                    }
                                }
                            });
                        }
                    } else {
                        // A null response means the request failed; the panel stays as cleared
                        // above.
                        Log.d("postJson", "请求网络失败");
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                } finally {
                	// Released in finally so any exception still lets later suggestion and page
                	// requests through.
                	isLoading = false;
                }
            }
        }).start();
    }

	/**
	 * Reacts to every change of the box's text, including those made by setText: emptying the box
	 * hides the clear icon and, if it held text before, lists history; any other text asks for
	 * suggestions.
	 */
	protected void setEtTextChangerListener() {
    	et.addTextChangedListener(new TextWatcher() {
			// Holds the text from just before the current change; beforeTextChanged always runs
			// ahead of afterTextChanged for the same edit.
			private String preText;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				preText = s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String curKeyword = s.toString();
				
				if (curKeyword.isEmpty()) {
					et.setCompoundDrawables(null, null, null, null);
					// Compares with the old text: "ab" cleared to "" has preText "ab" and rebuilds
					// history, while setText("") on an already empty box has preText "" and leaves
					// the panel alone.
					if (!preText.isEmpty())
				    		initHistoryData();
				} else
					initKWTS(s.toString());
			}

			
		});
	}
    
    /**
     * Runs a new search for the given text, coming from a suggestion or history row, the Enter key
     * or the error view; null or empty text does nothing.
     */
    protected void changeSearchResult(String keyword){
    	try {
    	if (keyword == null || keyword.isEmpty())
    		return;
    	
    	// Each setText runs the text watcher; suggestions are only requested and shown while the
    	// box has focus, and the results list takes it below.
    	et.setText(keyword);
    	 et.setCompoundDrawables(null, null, etInputDrawableRight, null);
        // Both fields are set before initData, whose worker thread reads them to build the request
        // and the history entry.
        this.keyword = keyword;
        keywordUTF8 = URLEncoder.encode(keyword, "UTF-8");
        
    	linearLayoutKWTS.setVisibility(View.GONE);
        layoutRecyclerViewMain.setVisibility(View.VISIBLE);
	    // Moving focus to the list fires the box's focus listener, which shows the results and
	    // empties the panel.
	    mRecyclerView.requestFocus();
       
    	linearLayoutKWTS.removeAllViews();
		layoutNoData.setVisibility(View.GONE);
		linearLayoutKWTS.setVisibility(View.GONE);
    	
	    //关闭软件盘
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the keyboard through the window token of whichever view now has focus.
	    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	    
	    et.setText(keyword);
        // Starts the first-page fetch; the analytics event after it is sent once per search run
        // here.
        initData();
        MobclickAgent.onEvent(this, "1");
        Log.d(TAG, "add MobclickAgent");
    	} catch (Exception ee) {
    		ee.printStackTrace();
    	}
    }
    
    
    /**
     * Decodes a new bitmap on each call; the one-image and encyclopedia bindings call it twice per
     * image, once for each placeholder argument.
     */
    public Bitmap getBitmapFromRes(int resId) {
    	Resources res = getResources();
    	return BitmapFactory.decodeResource(res, resId);
    }
    
    
    /**
     * Spinner animation of the footer row; each new LoadMoreViewHolder replaces it, and addData
     * starts and stops it.
     */
    AnimationDrawable AniDraw;
    /**
     * Fetches the page after curPage on a worker thread and appends its rows, showing a loading
     * tip and spinner in the footer meanwhile.
     */
    public void addData() {
        // Shares the flag with initKWTS, so a running suggestion request also blocks paging.
        if (isLoading)
        	return;
        
        // Without a network only a toast is shown; the request still goes ahead and takes the
        // null-response path.
        if (!HttpUtils.isNetworkAvailable()){
 			ToastUtils.ShowShortToast("没有可用的网络", Gravity.CENTER);
 		}

        AniDraw.start();

        isLoading = true;
        // Takes the last child on screen as the footer; addData is reached from a footer tap or
        // from a scroll that stopped with the last item fully visible, when that child is the
        // footer row.
        final View view = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
        final TextView tv = (TextView) view.findViewById(R.id.result_load_more_tip);
        final ImageView iv = (ImageView) view.findViewById(R.id.result_load_iv);
        iv.setVisibility(View.VISIBLE);
        tv.setText("正在加载数据...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = null;

                    // Raised before the request so the URL carries the new page number; each
                    // failure path below lowers it again.
                    curPage++;
                    obj = HttpUtils.postJson("http://mobileapi.search.example/Search?fn=getS&w=" + keywordUTF8 + "&uu=" + AppConstants.UUID  + "&p=" + curPage, null, "UTF-8");

                    if (obj != null) {
                    	if (obj.has("l")) {
	                        JSONArray array = obj.getJSONArray("l");
	
	                        // Parses rows with the same fields as initData, without the share-id
	                        // check or an encyclopedia row.
	                        List<SearchResult> serachResult = null;
	                        if (array != null) {
	                            serachResult = new ArrayList<SearchResult>();
	                            for (int index = 0; index < array.length(); index++) {
	                            	JSONObject json = array.getJSONObject(index);
	
	                                SearchResult result = new SearchResult();
	                                result.setTitle(json.getString("t"));
	                                result.setContent(json.getString("c"));
	                                result.setSource(json.getString("f"));
	                                result.setType(json.getInt("v"));
	                                result.setShareId(json.getString("s"));
	                                
	                                // getJSONArray throws when an entry lacks "i"; the outer catch
	                                // then lowers curPage and the whole page is dropped.
	                                JSONArray imgArray = json.getJSONArray("i");
	                                if (imgArray != null && imgArray.length() > 0) {
	                                	List<String> listImgs = new ArrayList<String>();
	                                	for (int imgIndex = 0; imgIndex < imgArray.length(); imgIndex++) {
	                                		listImgs.add(imgArray.get(imgIndex).toString());
	                                	}
	                                	result.setImgs(listImgs);
	                                }
	                                serachResult.add(result);
	                            }
	                        }
	                        final List<SearchResult> resultList = serachResult;
	                        if (resultList != null && resultList.size() > 0) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                	// The new rows are inserted as a range after the old ones:
	                                	// with 5 rows and 5 new results they take positions 5 to
	                                	// 9, and the footer moves to 10.
	                                	int beforeSize = mResults.size();
	                                    mResults.addAll(resultList);
	                                    mAdapter.notifyItemRangeInserted(beforeSize, resultList.size());
	                                    // the footer below them is bound again, as the pages may have run out
	                                    mAdapter.notifyItemChanged(mResults.size());
	                                }
	                            });
	                        }
	
	                        // Recomputed from each page's "c" count: c = 12 gives 3 pages, so
	                        // after page 3 the footer hides its contents.
	                        sumPage = (obj.getInt("c")+onePage-1)/onePage;
	                        if (sumPage > curPage) {
	                        	isCanLoadMore = true;
	                        } else {
	                        	isCanLoadMore = false;
	                        }
                    	} else {
                    		// A response without "l" undoes the page step so the same page is
                    		// asked for next time.
                    		curPage--;
                    		handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tv.setText("点击或上拉加载更多");
                                }
                            });
                    	}
                    } else {
                        Log.d("postJson", "请求网络失败");
                        curPage--;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv.setText("点击或上拉加载更多");
                            }
                        });
                    }
                } catch (Exception e) {
                	curPage--;
                	e.printStackTrace();
                } finally {
                    // Runs on every outcome: clears the flag and restores the footer tip and
                    // hidden spinner on the main thread.
                    isLoading = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        	tv.setText("点击或上拉加载更多");
                        	iv.setVisibility(View.GONE);
                        }
                    });
                    		
                    try {
                    	// Wrapped on its own so a failure while stopping the animation cannot
                    	// escape the finally block.
                    	AniDraw.stop();
                    } catch (Exception ee) {
                    	ee.printStackTrace();
                    }
                }
            }
        }).start();
    }

       @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 333 is handled, with the new query in the "keyword" extra; a missing
		// intent or extras throws inside the try and is only printed.
		Log.i("onActivityResult", requestCode + "," + resultCode + "," + data);
        if (resultCode == 333) {
	        try {
	        	String result =  data.getExtras().getString("keyword");
				Log.i("onActivityResult", requestCode + "," + resultCode + "," + result);
	        	// The same query as the current one fetches nothing again.
	        	if (keyword != null && !keyword.equals(result)) {
		            keyword = result;
		            keywordUTF8 = URLEncoder.encode(keyword, "UTF-8");
		            initData();
	        	}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
	}
       
    /**
     * Calls onLoadMore when scrolling comes to rest with the adapter's last item fully on screen
     * and the latest scroll step moved forward.
     */
    abstract class RecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    	public String TAG = RecyclerOnScrollListener.class.getSimpleName();
    	
        private LinearLayoutManager manager;

        public RecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
            manager = linearLayoutManager;
        }
        /**
         * Set by onScrolled from the latest scroll delta; read when the scroll state turns idle.
         */
        boolean isSlidingToLast = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The last item must be completely visible: with 10 results plus the footer,
                // onLoadMore fires only once position 10 is fully shown.
                int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                int totalItemCount = manager.getItemCount();

                // 判断是否滚动到底部
                if (lastVisibleItem == (totalItemCount - 1) && isSlidingToLast) {
                    //加载更多功能的代码
                    onLoadMore();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (dx <= 0 && dy <= 0) {
                // 小于等于0 表示停止或向左滚动
                isSlidingToLast = false;
            } else {
                // A positive delta on either axis counts, so a downward scroll with dx 0 sets it.
                isSlidingToLast = true;
            }
        }

        public abstract void onLoadMore();
    }

    /**
     * Maps mResults to four row layouts plus one footer row at the end; the view type of each row
     * comes from its type and image count.
     */
    class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.BLYViewHolder> {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private final int RESULT_NO_IMAGE = 0;
        private final int RESULT_ONE_IMAGE = 1;
        private final int RESULT_MORE_IMAGE = 2;
        private final int LOAD_MORE = 3;
        private final int RESULT_BK_ITEM = 4;

        /**
         * Number of result rows, not counting the footer.
         */
        public int getContentItemCount() {
            return mResults != null ? mResults.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            int itemType = RESULT_NO_IMAGE;

            if (position == getContentItemCount()) {
                itemType = LOAD_MORE;
            } else {
                SearchResult result = mResults.get(position);
                if (result != null) {
                	// Type -1 is given only to the row that initData builds from the response's
                	// "b" object.
                	if (result.getType() == -1)
                		return RESULT_BK_ITEM;
                    List<String> imgs = result.getImgs();
                    if (imgs != null) {
                        int imgSize = imgs.size();
                        if (imgSize == 1) {
                            itemType = RESULT_ONE_IMAGE;
                        } else if (imgSize > 1) {
                            itemType = RESULT_MORE_IMAGE;
                        } else {
                            itemType = RESULT_NO_IMAGE;
                        }
                    }
                }
            }

            return itemType;
        }

        class BLYViewHolder extends RecyclerView.ViewHolder {
            public BLYViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Inflates the layout for the view type into its matching holder; unknown types fall back
         * to the text-only row.
         */
        @Override
        public BLYViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            BLYViewHolder holder;

            if (viewType == RESULT_ONE_IMAGE) {
                view = LayoutInflater.from(ResultListActivity.this).inflate(R.layout.result_one_image, parent, false);
                holder = new OneImageViewHolder(view);
            } else if (viewType == RESULT_MORE_IMAGE) {
                view = LayoutInflater.from(ResultListActivity.this).inflate(R.layout.result_more_image, parent, false);
                holder = new MoreImageViewHolder(view);
            } else if (viewType == RESULT_BK_ITEM) {
                view = LayoutInflater.from(ResultListActivity.this).inflate(R.layout.result_bk, parent, false);
                holder = new BKViewHolder(view);
            } else if (viewType == LOAD_MORE) {
                view = LayoutInflater.from(ResultListActivity.this).inflate(R.layout.result_load_more, parent, false);
                holder = new LoadMoreViewHolder(view);
            } else {
                view = LayoutInflater.from(ResultListActivity.this).inflate(R.layout.result_no_image, parent, false);
                holder = new NoImageViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BLYViewHolder holder, final int position) {
            // The footer is hidden at position 0, meaning there are no results; otherwise its
            // contents show while isCanLoadMore holds, and a tap on them fetches the next page.
            if (holder.getItemViewType() == LOAD_MORE) {
                LoadMoreViewHolder footerHolder = (LoadMoreViewHolder) holder;
                // With an empty list getItemCount is 1, so the only row is this footer at position
                // 0 and it stays hidden.
                if (position != 0) {
                	if (!isCanLoadMore) {
                		footerHolder.linearLayout.setVisibility(View.GONE);
                	} else {
                		footerHolder.linearLayout.setVisibility(View.VISIBLE);
                		footerHolder.linearLayout.findViewById(R.id.result_load_iv).setVisibility(View.VISIBLE);
                		
                        footerHolder.linearLayout.setOnClickListener(new OnClickListener() {  
    					    @Override  
    					    public void onClick(View v) {
    					    	addData();
    					    }  
                        });
                	}
                } else {
                    footerHolder.linearLayout.setVisibility(View.GONE);
                }
             } else {
                // Both the text rows and the encyclopedia row read their data from mResults at the
                // same position.
                final SearchResult searchResult = mResults.get(position);
                final String shareId = searchResult.getShareId();
                // The three text-row holders extend BLYItemViewHolder directly, so this test picks
                // them; BKViewHolder extends BLYViewHolder and reaches the else-if branch further
                // down.
                if (holder.getClass().getSuperclass().equals(BLYItemViewHolder.class)) {
	            	BLYItemViewHolder holderSuper = (BLYItemViewHolder)holder;
	            	// Rows already opened get the click color; viewDetail records the click and
	            	// rebinds the row so the color changes at once.
	            	boolean isClicked = ClickCache.isClick(searchResult.getShareId());
	            	
	                holderSuper.tvTitle.setText(TextViewUtils.getSpannableStringBuilder(searchResult.getTitle()));
	                if (isClicked)
	                	holderSuper.tvTitle.setTextColor(getResources().getColor(R.color.resultTitleClick));
	                else
	                	holderSuper.tvTitle.setTextColor(getResources().getColor(R.color.linkColor));
	                
	                // Title, content, source and type all open the same detail; the bound position
	                // is passed so viewDetail can refresh this row.
	                holderSuper.tvTitle.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        viewDetail(shareId,position);
	                    }
	                });

	                holderSuper.tvContent.setText(TextViewUtils.getSpannableStringBuilder(searchResult.getContent()));
	                holderSuper.tvContent.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        viewDetail(shareId,position);
	                    }
	                });

	                holderSuper.tvSource.setText(searchResult.getSource());
	                holderSuper.tvSource.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        viewDetail(shareId,position);
	                    }
	                });

	                // TextViewUtils turns the numeric type from "v" into the label shown.
	                final int type = searchResult.getType();
	                holderSuper.tvType.setText(TextViewUtils.getTypeName(type));
	                holderSuper.tvType.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        viewDetail(shareId,position);
	                    }
	                });
                
	                if (holder.getClass().equals(MoreImageViewHolder.class)) {
	                    MoreImageViewHolder holderMoreImageView = (MoreImageViewHolder) holder;
	                    final List<String> imgList = searchResult.getImgs();
	                    if (imgList != null) {
	                        // Two images leave the third slot INVISIBLE, keeping its space so the
	                        // first two stay at the same size; only the first three of a longer
	                        // list are loaded.
	                        if (imgList.size() == 2) {
	                        	holderMoreImageView.imgView3.setVisibility(View.INVISIBLE);
	                        } else {
	                        	holderMoreImageView.imgView3.setVisibility(View.VISIBLE);
	                        }
	                        // One default bitmap is decoded per bind and used as both placeholder
	                        // arguments for every slot.
	                        Bitmap bmpDefault = BitmapFactory.decodeResource(holderMoreImageView.tvTitle.getResources(), R.drawable.default_img);
	                        for (int i = 0; i < imgList.size(); i++) {
	                            if (i == 0) {
	                                ImageCacheManager.loadImage(imgList.get(i),holderMoreImageView.imgView1,bmpDefault,bmpDefault);
	                                holderMoreImageView.imgView1.setOnClickListener(new View.OnClickListener() {
	                                    @Override
	                                    public void onClick(View v) {
	                                    	// Each thumbnail opens the image viewer on the whole
	                                    	// list, starting at its own index.
	                                    	imageBrower(0, imgList.toArray(new String[0]));
	                                    }
	                                });
	                            } else if (i == 1) {
	                                ImageCacheManager.loadImage(imgList.get(i),holderMoreImageView.imgView2,bmpDefault,bmpDefault);
	
	                                holderMoreImageView.imgView2.setOnClickListener(new View.OnClickListener() {
	                                    @Override
	                                    public void onClick(View v) {
	                                    	imageBrower(1, imgList.toArray(new String[0]));
	                                    }
	                                });
	                            } else if (i == 2) {
	                                ImageCacheManager.loadImage(imgList.get(i),holderMoreImageView.imgView3,bmpDefault,bmpDefault);
	
	                                holderMoreImageView.imgView3.setOnClickListener(new View.OnClickListener() {
	                                    @Override
	                                    public void onClick(View v) {
	                                    	imageBrower(2, imgList.toArray(new String[0]));
	                                    }
	                                });
	                            }
	                        }
	                    }
	                } else if (holder.getClass().equals(OneImageViewHolder.class)) {
	                	final OneImageViewHolder holderOneImageView = (OneImageViewHolder) holder;
	                    final List<String>	imgList = searchResult.getImgs();
	                    // A one-image row always has exactly one entry, as getItemViewType chose
	                    // it by list size; the viewer receives only that image.
	                    ImageCacheManager.loadImage(imgList.get(0), holderOneImageView.imgView, getBitmapFromRes(R.drawable.default_img), getBitmapFromRes(R.drawable.default_img));
	                    
	                    holderOneImageView.imgView.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                        	imageBrower(0, new String[]{imgList.get(0)});
	                        }
	                    });
	                }
                
            } else if (holder.getClass().equals(BKViewHolder.class)) {
            	// Binds the encyclopedia row built from the response's "b" object.
            	BKViewHolder bkView = (BKViewHolder) holder;
            	final List<String> imgList = searchResult.getImgs();
                if (imgList != null && imgList.size() > 0) {
                	bkView.imgView.setVisibility(View.VISIBLE);
                	String bkImgage = imgList.get(0);
	            	// The thumbnail loads the "_small." form of the first image address, while the
	            	// viewer below gets the unchanged list.
	            	bkImgage = bkImgage.replace("_big.", "_small.");
	                ImageCacheManager.loadImage(bkImgage, bkView.imgView, getBitmapFromRes(R.drawable.default_img), getBitmapFromRes(R.drawable.default_img));
	                bkView.imgView.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	imageBrower(0, imgList.toArray(new String[0]));
	                    }
	                });
                } else {
                	bkView.imgView.setVisibility(View.GONE);
                }
                // The title is wrapped in em tags with a fixed suffix before TextViewUtils turns
                // it into styled text.
                bkView.tvTitle.setText(TextViewUtils.getSpannableStringBuilder("<em>" + searchResult.getTitle() + "</em>_百科"));
                bkView.tvTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The title and content open the entry without a nav id; the nav labels
                        // below pass their own.
                        viewBK(searchResult, null);
                    }
                });

                bkView.tvContent.setText(searchResult.getContent());
                bkView.tvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewBK(searchResult, null);
                    }
                });
                
                // Up to four nav labels come from jaBaike; its length decides how many labels and
                // separators show: with 2 entries, nav1, split1 and nav2 stay and split2, split3,
                // nav3 and nav4 are hidden.
                JSONArray array = jaBaike;
                if (array != null) {
                	int aLen = array.length();
                	// Everything is made visible first because holders are recycled and may carry
                	// hidden views from an earlier bind.
                	bkView.vSplit1.setVisibility(View.VISIBLE);
                	bkView.vSplit2.setVisibility(View.VISIBLE);
                	bkView.vSplit3.setVisibility(View.VISIBLE);
                	bkView.tvNav2.setVisibility(View.VISIBLE);
                	bkView.tvNav3.setVisibility(View.VISIBLE);
                	bkView.tvNav4.setVisibility(View.VISIBLE);
                	if (aLen == 1) {
                		bkView.vSplit1.setVisibility(View.GONE);
                		bkView.vSplit2.setVisibility(View.GONE);
                		bkView.vSplit3.setVisibility(View.GONE);
                		bkView.tvNav2.setVisibility(View.GONE);
                		bkView.tvNav3.setVisibility(View.GONE);
                		bkView.tvNav4.setVisibility(View.GONE);
                	} else if (aLen == 2) {
                		bkView.vSplit2.setVisibility(View.GONE);
                		bkView.vSplit3.setVisibility(View.GONE);
                		bkView.tvNav3.setVisibility(View.GONE);
                		bkView.tvNav4.setVisibility(View.GONE);
                	} else if (aLen == 3) {
                		bkView.vSplit3.setVisibility(View.GONE);
                		bkView.tvNav4.setVisibility(View.GONE);
                	}
                	
            		for (int i = 0; i < aLen; i++) {
            			try {
	            			JSONObject json = array.getJSONObject(i);
	
		                    String name = json.getString("name");
		                    // The entry's "id" becomes the "nav" extra handed to viewBK.
		                    final int navId = json.getInt("id");

		                    // Entries past the fourth have no slot and are skipped.
		                    switch (i) {
		                    case 0:
		                    	bkView.tvNav1.setText(name);
		                    	bkView.tvNav1.setOnClickListener(new OnClickListener() {
		        					
		        					@Override
		        					public void onClick(View v) {
		        						viewBK(searchResult, navId);
		        					}
		        				});
		                    	break;
		                    case 1:
		                    	bkView.tvNav2.setText(name);
		                    	bkView.tvNav2.setOnClickListener(new OnClickListener() {
		        					
		        					@Override
		        					public void onClick(View v) {
		        						viewBK(searchResult, navId);
		        					}
		        				});
		                    	break;
		                    case 2:
		                    	bkView.tvNav3.setText(name);
		                    	bkView.tvNav3.setOnClickListener(new OnClickListener() {
		        					
		        					@Override
		        					public void onClick(View v) {
		        						viewBK(searchResult, navId);
		        					}
		        				});
		                    	break;
		                    case 3:
		                    	bkView.tvNav4.setText(name);
		                    	bkView.tvNav4.setOnClickListener(new OnClickListener() {
		        					
		        					@Override
		        					public void onClick(View v) {
		        						viewBK(searchResult, navId);
		        					}
		        				});
		                    	break;
		                    }
            				
            			} catch (Exception e) {
            				// A malformed entry leaves its slot with whatever text and listener it
            				// had before.
            				e.printStackTrace();
            			}
            		}
                }
            }
            }
        }

        /**
         * Results plus one footer while canLoadMore holds: 10 results give 11 rows.
         */
        @Override
        public int getItemCount() {
            int itemCount = 0;
            if (mResults != null) {
                itemCount = mResults.size();
            }
            if (isCanLoadMore()) {
                itemCount = itemCount + 1;
            }

            return itemCount;
        }

        SearchResultAdapter() {
        }

        /**
         * Starts true and only setCanLoadMore changes it; while true the footer row is counted,
         * and the activity's isCanLoadMore then only decides whether its contents show.
         */
        public boolean canLoadMore = true;

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean isCanLoadMore() {
            return this.canLoadMore;
        }

        /**
         * Shared text views of the three ordinary row types; onBindViewHolder recognises them by
         * this direct superclass.
         */
        class BLYItemViewHolder extends BLYViewHolder {
        	TextView tvTitle;
        	TextView tvContent;
        	TextView tvSource;
        	TextView tvType;
        	
            public BLYItemViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.result_title);
                tvContent = (TextView) view.findViewById(R.id.result_content);
                tvSource = (TextView) view.findViewById(R.id.result_source);
                tvType = (TextView) view.findViewById(R.id.result_type);
            }
        }
        
        class NoImageViewHolder extends BLYItemViewHolder {

            public NoImageViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Makes the image square by giving it a width equal to the height set in its layout.
         */
        class OneImageViewHolder extends BLYItemViewHolder {
            ImageView imgView;

            public OneImageViewHolder(View view) {
                super(view);
                imgView = (ImageView) view.findViewById(R.id.result_image1);

                android.view.ViewGroup.LayoutParams lp = imgView.getLayoutParams();
                lp.width = lp.height;
                imgView.setLayoutParams(lp);
            }
        }

        class MoreImageViewHolder extends BLYItemViewHolder {

            ImageView imgView1;
            ImageView imgView2;
            ImageView imgView3;

            /**
             * All three thumbnails get the same square size, a third of the screen width less 80
             * px: a 1080 px screen gives (1080 - 80) / 3 = 333 px. The same LayoutParams object is
             * set on all three views.
             */
            public MoreImageViewHolder(View view) {
                super(view);

                WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                int imgWidth = (width - 80) / 3;


                imgView1 = (ImageView) view.findViewById(R.id.result_image1);
                ViewGroup.LayoutParams params1 = imgView1.getLayoutParams();
                params1.height = imgWidth;
                params1.width = imgWidth;
                imgView1.setLayoutParams(params1);

                imgView2 = (ImageView) view.findViewById(R.id.result_image2);
                imgView2.setLayoutParams(params1);

                imgView3 = (ImageView) view.findViewById(R.id.result_image3);
                imgView3.setLayoutParams(params1);
            }
        }
        
        /**
         * Holds the encyclopedia row: an image, title, content, four nav labels and the three
         * separators between them.
         */
        class BKViewHolder extends BLYViewHolder {
        	TextView tvTitle;
        	TextView tvContent;
            TextView	tvNav1;
            TextView	tvNav2;
            TextView	tvNav3;
            TextView	tvNav4;
        	
        	View vSplit1;
        	View vSplit2;
        	View vSplit3;
            ImageView imgView;

            public BKViewHolder(View view) {
                super(view);
                imgView = (ImageView) view.findViewById(R.id.result_image1);
                tvTitle = (TextView) view.findViewById(R.id.result_title);
                tvContent = (TextView) view.findViewById(R.id.result_content);
                tvNav1 = (TextView) view.findViewById(R.id.gridview_1);
                tvNav2 = (TextView) view.findViewById(R.id.gridview_2);
                tvNav3 = (TextView) view.findViewById(R.id.gridview_3);
                tvNav4 = (TextView) view.findViewById(R.id.gridview_4);
                vSplit1 = view.findViewById(R.id.gridview_split1);
                vSplit2 = view.findViewById(R.id.gridview_split2);
                vSplit3 = view.findViewById(R.id.gridview_split3);
            }
        }

        /**
         * Gives the footer its spinner background and stores that animation in the activity's
         * AniDraw, where addData starts and stops it.
         */
        class LoadMoreViewHolder extends BLYViewHolder {
            LinearLayout linearLayout;

            public LoadMoreViewHolder(View itemView) {
                super(itemView);
                linearLayout = (LinearLayout) itemView.findViewById(R.id.result_load_more_main);
                ImageView iv = (ImageView)linearLayout.findViewById(R.id.result_load_iv);
                iv.setBackgroundResource(R.drawable.load_cycler);
                AniDraw = (AnimationDrawable)iv.getBackground();
            }
        }
    }

    /**
     * Leaves a gap of space pixels above every row but the first and fills a strip of the same
     * height below each visible row with a fixed color.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // The row at adapter position 0 gets no top gap, so the list starts flush.
            if (parent.getChildPosition(view) != 0) {
                outRect.top = space;
            }

        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            Paint p = new Paint();
            p.setColor(Color.parseColor("#f7f7f7"));
                
            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The strip starts just below the row's bottom margin and spans the padded
                    // width, matching the gap above the next row.
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + space;
                    Rect rect = new Rect(left, top, right, bottom);
                    c.drawRect(rect, p);
                }
            }
        }
    }

    /**
     * Opens ViewBaiKeActivity with the whole result serialized under "bk"; a null navId, from a
     * title or content tap, adds no "nav" extra.
     */
    protected void viewBK(SearchResult sr,final Integer navId) {
        Intent i = new Intent(this, ViewBaiKeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bk", sr);
        if (navId != null)
        	bundle.putInt("nav", navId);
        i.putExtras(bundle);
        startActivity(i);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    
    /**
     * Records the click once, sends an analytics click and rebinds the row so its title takes the
     * click color, then opens ViewDetailActivity with the share id; a finishing activity opens
     * nothing.
     */
    protected void viewDetail(final String shareId,final int pos) {
        try {
        	if (isFinishing())
        		return;

			UMUtils.addCustomClick(BLYApplication.getInstance(), "8");

			// Only the first click on a share id triggers a rebind; later clicks skip straight to
			// opening the detail.
			if (!ClickCache.isClick(shareId)) {
				ClickCache.addClick(shareId);
				mAdapter.notifyItemChanged(pos);
	        }
        } catch (Exception e) {
        	// A failure in the bookkeeping above is only printed and the detail still opens.
        	e.printStackTrace();
        }
        Intent i = new Intent(this, ViewDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("shareId", shareId);
        i.putExtras(bundle);
        startActivity(i);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        return;
    }

    /**
     * Starts a search for keyword: resets the list, runs a stepping progress bar and, on a worker
     * thread, stores the query in history, fetches page 1 and posts the rows, the no-data view or
     * the error view.
     */
    protected void initData() {
        
        // Without a network only a toast is shown; the request still runs and ends on the error
        // view.
        if (!HttpUtils.isNetworkAvailable()){
 			ToastUtils.ShowShortToast("没有可用的网络", Gravity.CENTER);
 		}
        
        layoutLoadErr.setVisibility(View.GONE);
        layoutNoData.setVisibility(View.GONE);
        linearLayoutKWTS.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        // The bar starts at 2 and the thread below steps it toward 97 until the response arrives;
        // the worker then posts 100.
        progressBar.setProgress(2);
        progressRuning = true;
        new Thread(new Runnable() {

			@Override
			public void run() {
				int progress = progressBar.getProgress();
		        
		        // Each pass posts the value read plus 3 and sleeps 5 ms; the loop ends when
		        // progressRuning is cleared or the bar reaches 97.
		        while (progressRuning && progress < 97) {
		        	final int newprogress = progress + 3;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        	progressBar.setProgress(newprogress);
                        }
                    });
                    progress = progressBar.getProgress();
                    
		        	try {
		        		Thread.sleep(5);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
				
			}
        	
        }).start();
        
        mRecyclerView.setVisibility(View.VISIBLE);
        // The old rows, ids and page number are reset on the main thread before the worker starts,
        // so nothing from the previous search is mixed in.
        mRecyclerView.removeAllViews();
        mResults.clear();
        mAdapter.notifyDataSetChanged();
        mResultShareIdSet.clear();
        curPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
            	
	                SearchHistory sh = new SearchHistory();
	                // Stored in seconds; the history entry is written before the request, so it is
	                // kept even when the search fails.
	                sh.setSearchTime(System.currentTimeMillis()/1000);
	                sh.setKeyword(keyword);
	                
	                historyDao.insert(sh, searchHistoryLimit);
	                
	                // No "p" parameter here, unlike addData's request.
	                JSONObject obj = HttpUtils.postJson("http://mobileapi.search.example/Search?fn=getS&w=" + keywordUTF8 + "&uu=" + AppConstants.UUID, null, "UTF-8");
	                // Cleared right after the request returns, stopping the progress loop whatever
	                // the response holds.
	                progressRuning = false;
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	progressBar.setProgress(100);
	                    }
	                });

	                if (obj != null) {
		                final List<SearchResult> serachResult = new ArrayList<SearchResult>();
		                
		                
		                try {
				                // An optional "b" object becomes a first row of type -1 with
				                // fields "n", "d" and "u"; its failures are caught here so the
				                // ordinary results still load.
				                if (obj.has("b")) {
				                	JSONObject bkObj = obj.getJSONObject("b");
				                	
				                	if (bkObj != null) {
				                    	final SearchResult sr = new SearchResult();
				                    	
				                		sr.setTitle(bkObj.getString("n"));
				                		sr.setType(-1);
				                		sr.setContent(bkObj.getString("d"));
				                		sr.setSource(bkObj.getString("u"));
				                		// This row has no "s" field, so the hash of its source
				                		// text, written in decimal, serves as its share id for
				                		// ClickCache.
				                		sr.setShareId(sr.getSource().hashCode() +"");
				                		
				                    	if (bkObj.has("h")) {
				                    		jaBaike = bkObj.getJSONArray("h"); //获取导航菜单
				                    	}
				                    	
				                    	 if (bkObj.has("l")) {
				                    	 
				                    	 	JSONArray bkArray = bkObj.getJSONArray("l");
				                    	 	if (bkArray != null && bkArray.length() > 0) {
				                    	 		List<String> bkImgs = new ArrayList<String>();
				                    	 		for (int bkIndex = 0; bkIndex < bkArray.length(); bkIndex++) {
				                    	 			bkImgs.add(bkArray.getString(bkIndex));
				                    	 		}
				                    	 		sr.setImgs(bkImgs);
				                    	 	}
				        	            }
				                    	serachResult.add(sr);
				                	}
				                }
		                } catch (Exception e) {
		            		e.printStackTrace();
		                }

	                	if (obj.has("l")) {
	                        JSONArray array = obj.getJSONArray("l");
	
	                        if (array != null) {
	                            for (int i = 0; i < array.length(); i++) {
	                            	JSONObject json = array.getJSONObject(i);
	
	                                SearchResult result = new SearchResult();
	                                result.setShareId(json.getString("s"));
	                                // A share id seen before in this response is skipped entirely,
	                                // with none of its other fields read.
	                                if (!mResultShareIdSet.contains(result.getShareId())) {
	                                	mResultShareIdSet.add(result.getShareId());
		                                result.setTitle(json.getString("t"));
		                                result.setContent(json.getString("c"));
		                                result.setSource(json.getString("f"));
		                                result.setType(json.getInt("v"));
		                                
		                                // An entry without "i" throws and the outer catch shows
		                                // the error view instead of any rows.
		                                JSONArray imgArray = json.getJSONArray("i");
		                                if (imgArray != null && imgArray.length() > 0) {
		                                	List<String> listImgs = new ArrayList<String>();
		                                	for (int imgIndex = 0; imgIndex < imgArray.length(); imgIndex++) {
		                                		listImgs.add(imgArray.get(imgIndex).toString());
		                                	}
		                                	result.setImgs(listImgs);
		                                }
		                                serachResult.add(result);
	                                }
	                            }
	                        }
	                        // Without "c" the previous value stays in sumPage.
	                        if (obj.has("c")) {
	                        	sumPage = (obj.getInt("c")+onePage-1)/onePage;
	                        }
	                        // curPage is 1 here, so more pages exist only when "c" exceeds 5: c =
	                        // 7 gives 2 pages and an active footer.
	                        if (sumPage > curPage) {
	                        	isCanLoadMore = true;
	                        } else {
	                        	isCanLoadMore = false;
	                        }
	                        
	                        final List<SearchResult> resultList = serachResult;
	                        if (resultList != null && resultList.size() > 0) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                	layoutRecyclerViewMain.setVisibility(View.VISIBLE);
	                                    mResults.addAll(resultList);
	                                    // A full refresh, since the list was emptied and the
	                                    // encyclopedia row may come first.
	                                    mAdapter.notifyDataSetChanged();
	                                    
	                                }
	                            });
	                        } else {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                	layoutRecyclerViewMain.setVisibility(View.GONE);
	                                	layoutNoData.setVisibility(View.VISIBLE);
	                                	View v = layoutNoData.findViewById(R.id.result_list_nodata_title);
	                                	if (v != null) {
	                                		TextView tb = (TextView)v;
	                                		// The no-data view names the query that found nothing.
	                                		tb.setText("很抱歉没有找到与“" + keyword + "”相关的结果");
	                                	}
	                                }
	                            });
	                        }
	                    } else {
	                    	 // A response without "l" is shown as an error, the same as a failed
	                    	 // request.
	                    	 handler.post(new Runnable() {
	                             @Override
	                             public void run() {
	                             	layoutRecyclerViewMain.setVisibility(View.GONE);
	                             	layoutLoadErr.setVisibility(View.VISIBLE);
	                             	
	                             }
	                         });
	                    }
	                } else {
	                    Log.d("postJson", "请求网络失败");
	                    handler.post(new Runnable() {
                         @Override
                         public void run() {
                         	layoutRecyclerViewMain.setVisibility(View.GONE);
                         	layoutLoadErr.setVisibility(View.VISIBLE);
                         }
                     });
	                }
            	} catch (Exception e) {
            		e.printStackTrace();
            		handler.post(new Runnable() {
                        @Override
                        public void run() {
                        	layoutRecyclerViewMain.setVisibility(View.GONE);
                        	layoutLoadErr.setVisibility(View.VISIBLE);
                        }
                    });
            	} finally {
            		// The bar is hidden on every outcome, including exceptions.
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

    @Override
    public void onBackPressed() {
        // Leaves with the same slide-back animation as the cancel button.
        super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
	
	/**
	 * Replaces the results with the history panel, listing stored queries with a clear-all item,
	 * focuses the box and shows the keyboard half a second later.
	 */
	protected synchronized void initHistoryData(){
		
        layoutRecyclerViewMain.setVisibility(View.GONE);
        
        linearLayoutKWTS.removeAllViews();
		layoutNoData.setVisibility(View.GONE);
		linearLayoutKWTS.setVisibility(View.VISIBLE);

		// Focus is taken before any rows are added: if the box gains it here, its focus listener
		// runs initKWTS, which empties the panel, and the rows below then survive.
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();

		// The newest entries as returned by the store, at most searchHistoryLimit of them.
		List<SearchHistory> searchHistories = historyDao.findList(searchHistoryLimit);
        if (searchHistories != null && searchHistories.size() > 0) {
		    LayoutInflater inflater = LayoutInflater.from(BLYApplication.getInstance().getBaseContext());
			int pos = 0;
			for (final SearchHistory sh : searchHistories) {
    			try {
            		final View viewMain = inflater.inflate(R.layout.history_one_item, null);
            		final int childId = sh.getId();
            		// Each row's view id is the database id, which deleteHistoryKWTSView uses to
            		// find the row again.
            		viewMain.setId(sh.getId());
            		final int id = sh.getId();
            		
        			TextView tv = (TextView)viewMain.findViewById(R.id.kwts_textview);
        			final String kws = sh.getKeyword();
        			tv.setText(kws);
        			tv.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Tapping a past query, or its icon, searches for it again.
							changeSearchResult(kws);
						}
					});
        			
        			ImageView ivLishi = (ImageView)viewMain.findViewById(R.id.kwts_img_lishi);
        			ivLishi.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							changeSearchResult(kws);
						}
					});
        			
        			ImageView ivChaCha = (ImageView)viewMain.findViewById(R.id.kwts_img_chacha);
        			// The delete icon removes just this entry from the database and the panel.
        			ivChaCha.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							deleteHistoryKWTSView(childId);
						}
					});
        			
        			linearLayoutKWTS.addView(viewMain);
        			pos++;
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
            }

    	        // Added only when there is history; tapping it empties both the panel and the
    	        // database.
    	        View viewClean = inflater.inflate(R.layout.history_clear_item, null);
    		viewClean.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					linearLayoutKWTS.removeAllViews();
					historyDao.deleteAll();
				}
			});
    		linearLayoutKWTS.addView(viewClean);
        }
        
        // show the soft keyboard once the layout has settled
        final Timer timer = new Timer();  
        timer.schedule(new TimerTask()  
        {  
            @Override  
            public void run()  
            {  
            	// TimerTask runs on the timer's own thread, so the keyboard call is posted to the
            	// main thread through handler.
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
							InputMethodManager inputManager = (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) ;
						    inputManager.showSoftInput(et, 0);						
					}
				});
            	// one task only: the timer's thread ends with it
            	timer.cancel();
            }  
        }, 500); 
    }
	
	protected void deleteHistoryKWTSView(int childId){
		try {
			// A row that is no longer there makes view.getId throw; the catch then leaves the
			// database untouched.
			View view = linearLayoutKWTS.findViewById(childId);
    		int id = view.getId();
    		
    		// The entry is deleted from the database before its row leaves the panel.
    		historyDao.delete(id);
			linearLayoutKWTS.removeView(view);
			// only the clear-history item is left
			if (linearLayoutKWTS.getChildCount() == 1) {
				linearLayoutKWTS.removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	  /**
	   * Opens ShowImageActivity with the URL array as "image_urls" and the tapped index as
	   * "image_index".
	   */
	  private void imageBrower(int position, String[] urls) {
	        Intent intent = new Intent(this, ShowImageActivity.class);
	        intent.putExtra("image_urls", urls);
	        intent.putExtra("image_index", position);                          //position表示点击的位置索引。
	        startActivity(intent);
 
	    }
}
