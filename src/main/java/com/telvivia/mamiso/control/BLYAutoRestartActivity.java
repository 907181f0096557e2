package com.telvivia.mamiso.control;

import android.content.Intent;
import android.os.Bundle;

import com.telvivia.mamiso.SplashActivity;

/**
 * A BLYSlidingActivity that, when rebuilt from a saved state after the system killed the process,
 * restarts the app from SplashActivity instead of showing the screen.
 */
public class BLYAutoRestartActivity extends BLYSlidingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
