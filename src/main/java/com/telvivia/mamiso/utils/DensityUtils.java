package com.telvivia.mamiso.utils;

import com.telvivia.mamiso.BLYApplication;

/**
 * dp to px at the display density.
 */
public class DensityUtils {

    public static int dip2px(float dp) {
        float density = BLYApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
