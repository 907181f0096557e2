package com.telvivia.mamiso.utils;

/**
 * Debug log; the tag is the string given or the object's class name.
 */
public class LogUtils {

    public static void Log(Object tag, String msg) {
        android.util.Log.d(tag instanceof String ? (String) tag : tag.getClass().getSimpleName(), msg);
    }
}
