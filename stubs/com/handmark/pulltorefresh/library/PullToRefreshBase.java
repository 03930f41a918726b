/*
 * Stand-in for handmark's Android-PullToRefresh library, com.handmark.pulltorefresh.library
 * (not served in a usable form by any reachable registry). A small working pull-to-refresh: a
 * header above the refreshable view grows while the user pulls down from the top; letting go after
 * pulling past the header's height calls the OnRefreshListener, and onRefreshComplete() closes the
 * header again. Views given as children in XML go inside the refreshable view.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only the pull down from the top exists here. The library's Mode also has DISABLED,
	 * PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY.
	 */
	public enum Mode {
		/** Pull down from the top to refresh. */
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header moves half as far as the finger. */
	private static final float FRICTION = 2.0f;
	private static final int HEADER_HEIGHT_DP = 60;

	protected final T mRefreshableView;
	private final Header mHeader;
	private final int mHeaderHeight;
	private final int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private float mInitialY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = (int) (HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density);
		mHeader = new Header(context);
		super.addView(mHeader, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view is scrolled to its top, so a pull down starts a refresh. */
	protected abstract boolean isReadyForPull();

	/** Children from XML go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	/**
	 * Returns the header itself, where the library hands back a proxy over all its loading
	 * layouts.
	 */
	public ILoadingLayout getLoadingLayoutProxy() {
		return mHeader;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * The header shuts at once with no animation, where the library scrolls it back smoothly.
	 */
	public void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderHeight(0);
		}
	}

	private boolean canStartPull() {
		return mMode == Mode.PULL_FROM_START && !mRefreshing && isReadyForPull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged && canStartPull() && event.getY() - mInitialY > mTouchSlop) {
				mBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float pull = Math.max(0, (event.getY() - mInitialY) / FRICTION);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mBeingDragged = false;
			return canStartPull();
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged && canStartPull() && event.getY() - mInitialY > mTouchSlop) {
				mBeingDragged = true;
			}
			if (mBeingDragged) {
				setHeaderHeight((int) pull);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				if (event.getAction() == MotionEvent.ACTION_UP && pull >= mHeaderHeight) {
					mRefreshing = true;
					setHeaderHeight(mHeaderHeight);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh(this);
					}
				} else {
					setHeaderHeight(0);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * This resizes the header's layout height, where the library scrolls the whole view. The
	 * header shows only text, with no arrow or spinner.
	 */
	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
		lp.height = height;
		mHeader.setLayoutParams(lp);
		mHeader.showState(mRefreshing, height >= mHeaderHeight);
	}

	/** The pull header: a label and, under it, the last-updated line. */
	private static class Header extends LinearLayout implements ILoadingLayout {

		private final TextView mLabel;
		private final TextView mSubLabel;
		private CharSequence mPullLabel = "下拉刷新";
		private CharSequence mReleaseLabel = "松开刷新";
		private CharSequence mRefreshingLabel = "正在刷新…";

		Header(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);
			mLabel = new TextView(context);
			mLabel.setTextColor(Color.DKGRAY);
			mLabel.setText(mPullLabel);
			addView(mLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mSubLabel = new TextView(context);
			mSubLabel.setTextColor(Color.GRAY);
			mSubLabel.setVisibility(View.GONE);
			addView(mSubLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		void showState(boolean refreshing, boolean pulledEnough) {
			mLabel.setText(refreshing ? mRefreshingLabel : pulledEnough ? mReleaseLabel : mPullLabel);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mSubLabel.setText(label);
			mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			mPullLabel = pullLabel;
			mLabel.setText(pullLabel);
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			mRefreshingLabel = refreshingLabel;
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			mReleaseLabel = releaseLabel;
		}
	}
}
