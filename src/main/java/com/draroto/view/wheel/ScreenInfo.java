/*
 * Reads the default display's height in pixels once, at construction, and returns that stored
 * value.
 */
package com.draroto.view.wheel;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸信息
 */
public class ScreenInfo {
	/** 屏幕高度（像素） */
	private int height;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		height = metric.heightPixels;
	}

	public int getHeight() {
		return height;
	}
}
