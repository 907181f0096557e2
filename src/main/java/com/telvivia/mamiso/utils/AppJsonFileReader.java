package com.telvivia.mamiso.utils;

import android.content.Context;

/**
 * Reads a text file from assets; null when it cannot be read.
 */
public class AppJsonFileReader {

    public static String getJson(Context context, String fileName) {
        try {
            return new String(HttpUtils.readBytes(context.getAssets().open(fileName)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
