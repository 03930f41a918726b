/*
 * Base activity that wraps its window content in a swipe-back layout once creation has finished.
 */
package com.draroto.view.swipeback;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.draroto.activity.R;

/**
 * 可右滑关闭的页面：内容建好后放进 SwipeBackLayout（layout swipeback_layout）。
 */
public class BackActivity extends Activity {
	protected SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate, so the content to be moved already
		// exists.
		mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swipeback_layout, null);
		mSwipeBackLayout.attachToActivity(this);
	}
}
