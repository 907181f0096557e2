/*
 * Shows a splash screen with an optional ad image, then opens HomeActivity after a countdown or
 * when the skip text is tapped. onCreate reads the cached ad JSON from the "mamiso" preferences.
 * When that cache is from another day or empty, httpRequestAdApi fetches it on a background thread
 * and stores it with the day number. parseAdJson picks one random entry, loads its image and
 * restarts the one-second countdown with the entry's "s" seconds. The timer, the skip click and
 * goMainActivity share the runnable, mSecond and isSkip.
 */
package com.telvivia.mamiso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivia.mamiso.config.AppConstants;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ImageCacheManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private ImageView mImageViewAd;
    private TextView mTextViewSkip;

    SharedPreferences mySharedPreferences;

    private final Handler mHideHandler = new Handler();
    /**
     * Number of one-second ticks before leaving. It is static, so a value set from an ad stays for
     * later instances in the same process.
     */
    private static int AUTO_HIDE_DELAY_SECOND = 2;

    /**
     * Ticks counted so far, reset to 0 whenever the countdown restarts.
     */
    private int mSecond = 0;

    /**
     * Set by goMainActivity so a tick still queued on the handler returns without doing anything.
     */
    private boolean isSkip = false;


    /**
     * With the default of 2, the tick at 1 s gives mSecond 1 and reposts, and the tick at 2 s
     * gives 2 and opens the home screen. A delay of 1 or less leaves after the first tick.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(isSkip)return;
            mSecond ++;
            if (mSecond < AUTO_HIDE_DELAY_SECOND) {
                mHideHandler.postDelayed(this, 1000);
            } else {

                goMainActivity();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // 统计时长
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // 统计时长
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_splash);

        mImageViewAd = (ImageView)findViewById(R.id.splash_ad);
        mTextViewSkip = (TextView)findViewById(R.id.splash_skip);
        mTextViewSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMainActivity();
            }
        });


        // Must be set before getAdImage, which reads and writes these preferences.
        mySharedPreferences = getSharedPreferences("mamiso", Context.MODE_PRIVATE);
        getAdImage();

        // First tick after one second; parseAdJson may replace this callback with a restarted
        // countdown.
        mHideHandler.postDelayed(runnable, 1000);

    }




    /**
     * Reached from both the skip click and the timer. The isFinishing check keeps a second
     * HomeActivity from starting once finish has been called.
     */
    protected void goMainActivity() {
        isSkip = true;
        if (!isFinishing()) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.aplha_show_main, 0);
        }
    }


    public void httpRequestAdApi() {
        new Thread(new Runnable() {
            public void run() {
                // day number since the epoch, used to refresh the cached ad once a day
                int cur_ad_date = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));
                int dpi = AppConstants.DENSITYDPI;
                // att is sent as the t parameter: 4 at extra-high density and above, 2 above high,
                // 1 otherwise. For example, a 320 dpi screen (DENSITY_XHIGH) sends t=4.
                int att = 4;
                if (dpi >= DisplayMetrics.DENSITY_XXXHIGH) {
                    att = 4;
                } else if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {
                    att = 4;
                } else if (dpi >= DisplayMetrics.DENSITY_XHIGH) {
                    att = 4;
                } else if (dpi > DisplayMetrics.DENSITY_HIGH) {
                    att = 2;
                } else {
                    att = 1;
                }
                String url = "http://api.splash.example/Home?fn=getSI1&t=" + att;
                JSONObject jsonObject = HttpUtils.postJson(url, null, "UTF-8", 3000);
                // A failed request stores nothing, so the next launch tries again; parseAdJson
                // then gets null and shows no ad.
                if (null != jsonObject) {
                    SharedPreferences.Editor editor = mySharedPreferences.edit();
                    editor.putString("adJson", jsonObject.toString());
                    editor.putInt("adDate", cur_ad_date);
                    editor.commit();
                }
                parseAdJson(jsonObject);
            }
        }).start();
    }

    protected void getAdImage() {
        // -1 never equals a real day number, so a first launch always fetches.
        int SplashAdDate = mySharedPreferences.getInt("adDate", -1);
        int cur_ad_date = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));

        // Day numbers count UTC days, so the cache turns over at UTC midnight.
        if (cur_ad_date != SplashAdDate) {
            httpRequestAdApi();
        } else {
            String adJsonStr = mySharedPreferences.getString("adJson", null);
            if(adJsonStr == null || adJsonStr.isEmpty()){
                httpRequestAdApi();
            }else{
                try{
                    // A malformed cached string throws here and is only logged, with no fetch, so
                    // the splash keeps the default countdown until the day changes.
                    JSONObject jsonObject = new JSONObject(adJsonStr);
                    parseAdJson(jsonObject);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }
    }


    public void parseAdJson(JSONObject jsonObject) {
        try {
            // The chosen entry must have both "s" and "i". If either is missing, the call throws
            // and the ad is skipped, like any other parse error.
            if(jsonObject != null && jsonObject.has("ad")){
                JSONArray adArray = jsonObject.getJSONArray("ad");
                if(adArray != null){
                    int len = adArray.length();
                    Random random = new Random();
                    // Index from 0 to len-1, so launches on the same day can show different
                    // entries from the same cached list.
                    int pos = random.nextInt(len);
                    final JSONObject ojson = adArray.getJSONObject(pos);

                    final int delayTime = ojson.getInt("s");
                    final String imageUrl = ojson.getString("i");


                    // This may run on the request thread, so the image load and the countdown
                    // restart are posted to the handler's thread, where the ticks run.
                    mHideHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageCacheManager.loadImage(imageUrl, mImageViewAd, null, null);

                            // The countdown restarts from the ad's "s" value. An empty "ad" array
                            // makes nextInt throw before this, so the running countdown is kept.
                            mHideHandler.removeCallbacks(runnable);
                            mSecond = 0;
                            AUTO_HIDE_DELAY_SECOND = delayTime;
                            mHideHandler.postDelayed(runnable, 1000);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // the back key is ignored while the splash screen is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown
                (keyCode, event);
    }
}
