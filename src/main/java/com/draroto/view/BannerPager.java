/*
 * ViewPager for the banner with three independent extras. canScroll gates touch handling, and
 * setOvalLayout builds dot indicators driven by page changes. startScroll posts scrollTask on an
 * internal Handler, and the task reposts itself to advance one page each interval. It keeps
 * running while the Activity given to startScroll is not finishing and an adapter is set.
 */
package com.draroto.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 首页轮播：可禁止手势滑动，带圆点指示，startScroll 后定时翻到下一页。
 */
public class BannerPager extends ViewPager {
	/** 自动翻页间隔（毫秒） */
	private static final int SCROLL_INTERVAL = 4000;
	private boolean canScroll = true;
	private Handler handler = new Handler();
	private Activity activity;

	public BannerPager(Context context) {
		super(context);
	}

	public BannerPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 是否允许手势滑动 */
	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When canScroll is false, the pager neither takes touches from its children nor scrolls.
		// setCurrentItem still works, so auto-scroll continues.
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}

	/**
	 * 在 ovalLayout 里放 count 个圆点，当前页的圆点不透明，其余半透明
	 */
	public void setOvalLayout(Activity context, final LinearLayout ovalLayout, final int count, int ovalRes) {
		ovalLayout.removeAllViews();
		// Dots are 6 dp with 3 dp on each side, so for example 9 dots need 9 × 12 = 108 dp.
		int size = BGAFlowLayout.dp2px(context, 6);
		int margin = BGAFlowLayout.dp2px(context, 3);
		for (int i = 0; i < count; i++) {
			View dot = new View(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, 0, margin, 0);
			dot.setLayoutParams(lp);
			dot.setBackgroundResource(ovalRes);
			ovalLayout.addView(dot);
		}
		// With count 0 there are no dots, and the modulo below would divide by zero.
		if (count == 0) {
			return;
		}
		// The modulo maps any adapter position to a dot, for example with count 4, item 10 lights
		// dot 2.
		selectOval(ovalLayout, getCurrentItem() % count);
		// This replaces any page change listener set earlier through setOnPageChangeListener.
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectOval(ovalLayout, position % count);
			}
		});
	}

	private void selectOval(LinearLayout ovalLayout, int index) {
		for (int i = 0; i < ovalLayout.getChildCount(); i++) {
			ovalLayout.getChildAt(i).setAlpha(i == index ? 1f : 0.4f);
		}
	}

	/**
	 * 开始自动翻页，页面关闭后停止
	 */
	public void startScroll(Activity context) {
		this.activity = context;
		// Removing first keeps repeated startScroll calls from running several timers at once.
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, SCROLL_INTERVAL);
	}

	private Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			// Returning without reposting ends the loop; only a later startScroll restarts it.
			if (activity.isFinishing() || getAdapter() == null) {
				return;
			}
			// A single page is not advanced, but the task keeps rescheduling, so more pages added
			// later start moving.
			if (getAdapter().getCount() > 1) {
				// setCurrentItem keeps the index within the adapter's range.
				setCurrentItem(getCurrentItem() + 1);
			}
			handler.postDelayed(scrollTask, SCROLL_INTERVAL);
		}
	};
}
