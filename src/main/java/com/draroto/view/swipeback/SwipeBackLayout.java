/*
 * Frame that takes over an activity's window content and lets it be dragged right, but only for a
 * touch that began within 24 dp of the left screen edge. onInterceptTouchEvent takes the gesture
 * from children once it is clearly a rightward drag. onTouchEvent moves the content with the
 * finger, then on release either slides it off and finishes the activity or animates it back.
 * Until attachToActivity is called, mContentView is null and touches fall back to the frame's
 * default handling.
 */
package com.draroto.view.swipeback;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 右滑关闭：从屏幕左边缘向右拖动页面，拖过三分之一宽度松手即关闭页面，否则弹回。
 * attachToActivity 把页面的内容放进本布局。
 */
public class SwipeBackLayout extends FrameLayout {
	/** 可开始拖动的左边缘宽度（dp） */
	private static final int EDGE_SIZE_DIP = 24;
	private Activity mActivity;
	private View mContentView;
	/**
	 * Minimum travel in pixels before a move counts as a drag.
	 */
	private int mTouchSlop;
	private int mEdgeSize;
	private float mDownX;
	private float mDownY;
	private boolean mFromEdge;
	private boolean mIsDragging;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mEdgeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EDGE_SIZE_DIP,
				getResources().getDisplayMetrics());
	}

	/** 把 activity 窗口里的内容移到本布局里，本布局再放回窗口 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The decor's first child is the window's content root. It is moved under this layout, and
		// this layout takes its place in the decor.
		mContentView = decor.getChildAt(0);
		decor.removeView(mContentView);
		addView(mContentView);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			mFromEdge = mDownX < mEdgeSize;
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getRawX() - mDownX;
			float dy = ev.getRawY() - mDownY;
			// Claims the gesture only when it began at the edge and has moved right by more than
			// the slop and by more than its vertical travel, so children keep their vertical
			// scrolling.
			if (mFromEdge && dx > mTouchSlop && dx > Math.abs(dy)) {
				mIsDragging = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mContentView == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 没有子控件接手的按下：从左边缘开始的才继续跟踪
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mFromEdge = mDownX < mEdgeSize;
			// Returning false for a down away from the edge lets the rest of that gesture pass by.
			return mFromEdge;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - mDownX;
			if (!mIsDragging && mFromEdge && dx > mTouchSlop) {
				mIsDragging = true;
			}
			if (mIsDragging) {
				// The offset is measured from the down point and never goes below 0, so dragging
				// back past the start leaves the content in place.
				mContentView.setTranslationX(Math.max(0, dx));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				mIsDragging = false;
				// Uses an integer third of the width: on a 1080 px screen the release must be past
				// 360 px, so a 300 px drag springs back.
				if (mContentView.getTranslationX() > getWidth() / 3) {
					scrollOut();
				} else {
					mContentView.animate().translationX(0).setDuration(200).start();
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** 页面滑出后关闭 */
	private void scrollOut() {
		mContentView.animate().translationX(getWidth()).setDuration(200).withEndAction(new Runnable() {
			@Override
			public void run() {
				mActivity.finish();
				// No window animation, so the slide just played is the only transition.
				mActivity.overridePendingTransition(0, 0);
			}
		}).start();
	}
}
