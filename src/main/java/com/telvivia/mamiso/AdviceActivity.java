/*
 * Collects free-text feedback, shows a live character count against a 500-character cap, and posts
 * accepted text on a background thread. Sending first checks connectivity, then rejects empty or
 * over-long text. Accepted text is sent and the screen closes one second later. Rejected or
 * offline attempts dim the window, restore it after a second, and reopen the keyboard on the input
 * field half a second after that. The keyboard is also requested 500 ms after creation.
 */
package com.telvivia.mamiso;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivia.mamiso.config.AppConstants;
import com.telvivia.mamiso.control.BLYSlidingActivity;
import com.telvivia.mamiso.utils.HttpUtils;
import com.telvivia.mamiso.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdviceActivity extends BLYSlidingActivity {

    ImageView ivBack;
    TextView tvWordNum;
    TextView tvSend;
    EditText etAdvice;
    /**
     * Cap shared by the counter text in afterTextChanged and the length check in sendAdvice, so
     * changing it updates both.
     */
    final int MAX_WORD_NUM = 500;

    /**
     * Sets the alpha of the whole activity window: 0.95 dims it slightly while a toast shows, and
     * 1.0 restores full opacity.
     */
    private void backgroundAlpha(float a) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = a;
        getWindow().setAttributes(lp);
    }

    /**
     * Runs the request on a new thread because Android does not allow network calls on the main
     * thread. The request's return value is not read here, so nothing reports back to the screen.
     */
    protected void startSendAdviceThread(final String txt)
    {
        final Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                Map<String, String> params = new HashMap<String, String>();
                // The feedback text goes in the form field "c", while the value of
                // AppConstants.UUID travels in the query string.
                params.put("c", txt);

                String url = "http://api.example/Home?fn=feedback&uu=" + AppConstants.UUID;
                HttpUtils.reqeust(url, "POST", params, "UTF-8", 10000);
            }
        });
        t.start();
    }

    protected void sendAdvice() {

        // Connectivity is checked before the text is read, so an offline user sees the no-network
        // toast even when the text is empty or too long.
        if(HttpUtils.isNetworkAvailable()) {
            String strAdvice = etAdvice.getText().toString();
            // Only a truly empty field is rejected; whitespace-only text counts as non-empty and
            // is sent.
            if (strAdvice == null || strAdvice.isEmpty()) {
                ToastUtils.ShowShortToast("请说两句吧",Gravity.CENTER);

                backgroundAlpha(0.95f);
                // After one second the dim is cleared, then a one-shot Timer waits another 500 ms
                // before reopening the keyboard, about 1.5 s after the tap.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backgroundAlpha(1.0f);

                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            public void run() {
                                // Each sequence creates a fresh Timer for a single run, and
                                // cancelling it inside its own task lets the Timer's thread end.
                                timer.cancel();
                                InputMethodManager inputManager =
                                        (InputMethodManager) etAdvice.getContext()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(etAdvice, 0);
                                etAdvice.setFocusable(true);
                                etAdvice.setFocusableInTouchMode(true);
                                etAdvice.requestFocus();
                            }

                        }, 500);
                    }
                }, 1000);

            } else if (strAdvice.length() > MAX_WORD_NUM) {
                // Uses the same char count as the on-screen counter, so 501 characters show
                // 501/500 and are refused, while exactly 500 pass.
                ToastUtils.ShowShortToast("最多只能输入" + MAX_WORD_NUM + "个字",Gravity.CENTER);
            } else {

                // The toast that follows does not wait for the request, so it appears as soon as
                // the thread starts.
                startSendAdviceThread(strAdvice);

                ToastUtils.ShowShortToast("发送成功",Gravity.CENTER);

                backgroundAlpha(0.95f);
                // Closes the screen one second after sending, leaving the toast visible, with the
                // same slide-right exit as the back button.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        //关闭页面
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                    }
                }, 1000);

            }
        }else{

            Toast t = Toast.makeText(this, "没有可用的网络", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);

            t.show();

            // Same dim, restore and refocus sequence as the empty-text branch.
            backgroundAlpha(0.95f);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backgroundAlpha(1.0f);

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        public void run() {
                            timer.cancel();
                            InputMethodManager inputManager =
                                    (InputMethodManager) etAdvice.getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(etAdvice, 0);
                            etAdvice.setFocusable(true);
                            etAdvice.setFocusableInTouchMode(true);
                            etAdvice.requestFocus();
                        }

                    }, 500);
                }
            }, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_advice);

        ivBack = (ImageView) findViewById(R.id.advice_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            }
        });

        tvWordNum = (TextView) findViewById(R.id.advice_wordnum);

        tvSend = (TextView) findViewById(R.id.advice_sendBtn);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendAdvice();
            }
        });

        etAdvice = (EditText) findViewById(R.id.advice_edit);
        // Only afterTextChanged does work; for example, 12 typed characters show 12/500.
        etAdvice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int number = s.length();
                tvWordNum.setText(number + "/" + MAX_WORD_NUM);
            }
        });

        // Requests the keyboard for the input field 500 ms after creation, using the same one-shot
        // Timer pattern as sendAdvice.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                InputMethodManager inputManager =
                        (InputMethodManager) etAdvice.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etAdvice, 0);
                etAdvice.setFocusable(true);
                etAdvice.setFocusableInTouchMode(true);
                etAdvice.requestFocus();
            }

        }, 500);
    }

    /**
     * 返回键时做的处理
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
