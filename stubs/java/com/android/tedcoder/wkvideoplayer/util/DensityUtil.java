// Stand-in for com.android.tedcoder.wkvideoplayer.util.DensityUtil of the SuperVideoPlayer library
// (an outside Android library that cannot be had here): screen sizes from the DisplayMetrics.
package com.android.tedcoder.wkvideoplayer.util;

import android.content.Context;

public class DensityUtil {

    public static float getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
