/*
 * Reads the display metrics of a context's resources once at construction and exposes the density
 * and the screen width and height.
 */
package com.wellelia.yyc_doctor.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Title: ScreenManager
 * Description: 管理
 *
 */
public class ScreenManager {
	/**
	 * 屏幕显示参数
	 */
	private DisplayMetrics displayMetrics;

	/*
	 * 构造方法
	 */
	public ScreenManager(Context context) {
		displayMetrics = context.getResources().getDisplayMetrics();
	}

	/**
	 * 
	 * @return densityDpi
	 */
	public int getDensityDpi() {
		return displayMetrics.densityDpi;
	}

	/*
	 * 返回屏幕宽度
	 */
	public int getScreenWidth() {
		// Width and height are in pixels, not density-independent units.
		return displayMetrics.widthPixels;
	}

	/*
	 * 返回屏幕高度
	 */
	public int getScreenHeight() {
		return displayMetrics.heightPixels;
	}
}
