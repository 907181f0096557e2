/*
 * WebView that places a horizontal ProgressBar at its top-left corner and drives it from its own
 * WebChromeClient. A later setWebChromeClient call from outside replaces that client, and the bar
 * then stops updating.
 */
package com.telvivia.mamiso.control;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a thin horizontal progress bar along its top that follows the page's load progress
 * and hides at 100.
 */
public class BLY_ProgressWebView extends WebView {

    private final ProgressBar progressBar;

    public BLY_ProgressWebView(Context context) {
        super(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // 3 dp converted to pixels, for example 6 px at density 2.0; the fraction is cut off by
        // the cast.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density);
        // WebView is an AbsoluteLayout, so the bar is pinned at x 0, y 0 across the full width.
        addView(progressBar, new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT, height, 0, 0));
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress == 100 ? GONE : VISIBLE);
                super.onProgressChanged(view, newProgress);
            }
        });
    }
}
