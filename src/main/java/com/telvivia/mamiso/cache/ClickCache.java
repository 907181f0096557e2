/*
 * Keeps, for the life of the process only, a synchronized set of share ids marked as opened;
 * duplicates are ignored by the set.
 */
package com.telvivia.mamiso.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * Results opened while the app runs.
 */
public class ClickCache {
    private static final Set<String> clicked = new HashSet<String>();

    public static synchronized boolean isClick(String shareId) {
        return clicked.contains(shareId);
    }

    public static synchronized void addClick(String shareId) {
        clicked.add(shareId);
    }
}
