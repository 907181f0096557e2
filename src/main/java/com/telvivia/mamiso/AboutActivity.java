/*
 * Shows a portrait-locked about screen whose version label is filled from the installed package's
 * version name. Both the back image and the system back key close it with the same
 * slide-to-the-right transition.
 */
package com.telvivia.mamiso;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivia.mamiso.control.BLYSlidingActivity;

public class AboutActivity extends BLYSlidingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_about);

        TextView tvVersion = (TextView) findViewById(R.id.about_version);
        // The package lookup can throw if the name is not installed. The catch only prints the
        // trace and leaves the version label as the layout defined it.
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            String text = packageInfo.versionName;
            String versionValue = getPackageManager().getPackageInfo("com.telvivia.mamiso", 0).versionName;
            int versionCode = getPackageManager().getPackageInfo("com.telvivia.mamiso", 0).versionCode;
            tvVersion.setText("版本信息：" + versionValue);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ImageView ivBack = (ImageView) findViewById(R.id.about_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishView();
            }
        });
    }

    protected void finishView() {
        finish();
        // Must run right after finish so the closing screen uses the left-entering, right-leaving
        // animation instead of the default one.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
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
