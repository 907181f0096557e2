/*
 * Shows short toasts through the application context, so any caller can use them without holding
 * an activity.
 */
package com.telvivia.mamiso.utils;

import android.widget.Toast;

import com.telvivia.mamiso.BLYApplication;

/**
 * Short toasts from the application context.
 */
public class ToastUtils {

    public static void ShowShortToast(String msg) {
        Toast.makeText(BLYApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void ShowShortToast(String msg, int gravity) {
        Toast toast = Toast.makeText(BLYApplication.getInstance(), msg, Toast.LENGTH_SHORT);
        // Offsets are 0, so the toast sits exactly at the requested gravity.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
