package com.telvivia.mamiso.config;

/**
 * Values shared across the app at run time.
 */
public class AppConstants {
    /** id of this install, sent as "uu" */
    public static String UUID;
    public static int DENSITYDPI;
    public static boolean isPlayerListShow = false;
}
