/*
 * Sets process-wide values at startup: onCreate keeps the application object for getInstance,
 * copies the screen density into AppConstants, and reads a random per-install id from the "mamiso"
 * preferences, creating it on first launch.
 */
package com.telvivia.mamiso;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.telvivia.mamiso.config.AppConstants;

import java.util.UUID;

/**
 * Application: keeps the instance, the screen density and this install's id.
 */
public class BLYApplication extends Application {

    private static BLYApplication instance;

    public static BLYApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppConstants.DENSITYDPI = getResources().getDisplayMetrics().densityDpi;
        SharedPreferences sp = getSharedPreferences("mamiso", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before onCreate returns and
            // every later launch reads the same value.
            sp.edit().putString("uuid", uuid).commit();
        }
        AppConstants.UUID = uuid;
    }
}
