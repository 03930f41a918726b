/*
 * Adds one full-width view to the top of an activity's decor view, sized to the system status bar
 * height. It starts hidden; callers show it and give it a colour or a drawable through the
 * setters.
 */
package com.draroto.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 状态栏着色：在窗口顶部状态栏的位置放一块色块（配合透明状态栏使用）。
 */
public class SystemStatusManager {
	private View mStatusBarTintView;

	public SystemStatusManager(Activity activity) {
		ViewGroup decorViewGroup = (ViewGroup) activity.getWindow().getDecorView();
		mStatusBarTintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(activity.getResources()));
		params.gravity = Gravity.TOP;
		mStatusBarTintView.setLayoutParams(params);
		// Stays hidden until setStatusBarTintEnabled(true) is called.
		mStatusBarTintView.setVisibility(View.GONE);
		// Added last, so it is drawn above the decor's existing content.
		decorViewGroup.addView(mStatusBarTintView);
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name. If it is missing the id is 0,
	 * so the height is 0 and the tint view takes no space.
	 */
	private static int getStatusBarHeight(Resources res) {
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
	}

	/** 显示或隐藏状态栏色块 */
	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** 色块颜色 */
	public void setStatusBarTintColor(int color) {
		mStatusBarTintView.setBackgroundColor(color);
	}

	/** 色块背景资源，0 为无背景 */
	public void setStatusBarTintResource(int res) {
		mStatusBarTintView.setBackgroundResource(res);
	}
}
