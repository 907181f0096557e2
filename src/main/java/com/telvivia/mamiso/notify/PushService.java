package com.telvivia.mamiso.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.telvivia.mamiso.BLYApplication;
import com.telvivia.mamiso.utils.LogUtils;

/**
 * Schedules a single delayed alarm that shows a notification built from the "title" and "content"
 * extras of the start intent.
 */
public class PushService extends Service {
    public static final String SEND_NOTIFY = "com.telvivia.mamiso.PushService.SEND_NOTIFY";
    AlarmManager am;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.Log(this, "onCreate-->");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.Log(this, "onStartCommand-->"+am+","+intent.getStringExtra("title"));
        // The alarm is scheduled only once per service instance, and only from a start that carries a
        // title; later start commands and the restart from onDestroy only log and keep the first
        // title and content.
        if(am == null && intent.hasExtra("title")){
            am = (AlarmManager) BLYApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            Intent intentSend = new Intent(BLYApplication.getInstance(), ShowNotificationReceiver.class);
            intentSend.putExtra("title",intent.getStringExtra("title"));
            intentSend.putExtra("content",intent.getStringExtra("content"));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so any pending
            // alarm for it gets the newest extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(BLYApplication.getInstance(),0,intentSend,PendingIntent.FLAG_UPDATE_CURRENT);
            // The alarm fires 10 seconds from now: 10 * 1000 = 10000 ms on the elapsed-realtime
            // clock, which keeps counting in deep sleep.
            Long alertTime = SystemClock.elapsedRealtime()+10*1000;
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,alertTime,pendingIntent);
            LogUtils.Log(this,"send alert->"+pendingIntent.toString());
        }

        // After a kill the last intent is delivered again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        LogUtils.Log(this, "onDestroy-->");
        // The restart carries no title, so the new instance leaves the pending alarm as it is.
        Intent sevice = new Intent(this,PushService.class);
        startService(sevice);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtils.Log(this, "onStart-->");
    }
}
