/*
 * Converts dp to px using a screen density captured once by init.
 */
package com.draroto.utils;

import android.content.Context;

/**
 * dp 转 px, 使用前先 init(Context) 取得屏幕密度
 */
public class DensityUtils {

	private static float density;

	public static void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int dip2px(float dpValue) {
		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives 15. Before init,
		// density is 0, so every result is 0.
		return (int) (dpValue * density + 0.5f);
	}
}
