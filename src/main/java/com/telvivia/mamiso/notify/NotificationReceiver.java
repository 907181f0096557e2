package com.telvivia.mamiso.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvivia.mamiso.SplashActivity;

/**
 * Target of a reminder notification's tap: opens the app at SplashActivity in a new task.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent start = new Intent(context, SplashActivity.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
