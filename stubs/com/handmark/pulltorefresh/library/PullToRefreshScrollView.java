/*
 * Stand-in for handmark's Android-PullToRefresh library, com.handmark.pulltorefresh.library
 * (not served in a usable form by any reachable registry): PullToRefreshBase round a ScrollView.
 * The single child given in XML becomes the ScrollView's child.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		return mRefreshableView.getScrollY() == 0;
	}
}
