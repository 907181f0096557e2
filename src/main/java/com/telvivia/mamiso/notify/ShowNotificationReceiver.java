/*
 * Turns a broadcast carrying title and content extras into a system notification and posts it.
 * Tapping the notification sends a broadcast to NotificationReceiver and dismisses it. Lollipop
 * and later get a separate small icon with an accent color, while older versions reuse the
 * launcher icon.
 */
package com.telvivia.mamiso.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telvivia.mamiso.BLYApplication;
import com.telvivia.mamiso.R;
import com.telvivia.mamiso.utils.LogUtils;

public class ShowNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.Log(this,"ShowNotificationReceiver onReceive");
        Intent intent2startReceiver = new Intent(context, NotificationReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // and its target intent carries no extras of its own.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent2startReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BLYApplication.getInstance());
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        LogUtils.Log(this, "onReceive->" + title+","+content);
        builder.setContentTitle(title).setTicker(title).setContentText(content).setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS| NotificationCompat.DEFAULT_SOUND).setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(BLYApplication.getInstance().getResources(),R.mipmap.ic_launcher));
        // Lollipop and later use a white silhouette icon with an accent color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(R.drawable.notify_white).setColor(Color.parseColor("#ff5261"));
        }else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        LogUtils.Log(this, "showNotification");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2 means a later notification replaces one still on screen instead of adding
        // a second.
        manager.notify(2, builder.build());
    }
}
