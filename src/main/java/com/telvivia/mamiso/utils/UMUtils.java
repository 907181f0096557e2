/*
 * Reports a custom event id to Umeng analytics.
 */
package com.telvivia.mamiso.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Umeng custom click events.
 */
public class UMUtils {

    public static void addCustomClick(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }
}
