/*
 * Frame that stacks a ViewPager under a row of page-marker images aligned bottom-centre, and can
 * turn the pages on a timer. setAdapter builds one marker per page and a PagerAdapter whose pages
 * come from the OnGetView callback. Every page change repaints the markers and restarts the timer.
 * The timer is one Runnable posted on a Handler; scheduleNext cancels any pending post before
 * posting again, and detaching from the window cancels it too. init and setAutoNext must come
 * before setAdapter, because setAdapter reads the marker sizes and starts the timer.
 */
package com.draroto.view.autoscroll;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 轮播图：ViewPager 加底部居中的页码标记，可定时自动翻到下一页。
 * 每页的 View 由 OnGetView 提供（由它自己 addView 到 container）。
 * 用法：init(..) → setAutoNext(..) → setOnGetView(..) → setAdapter(页数)。
 */
public class TagViewPager extends FrameLayout {
	private ViewPager mViewPager;
	private LinearLayout mTagLayout;
	private OnGetView mOnGetView;
	/**
	 * Drawable resource ids for the current page's marker and for all the others.
	 */
	private int mFocusedRes;
	private int mNormalRes;
	/**
	 * Marker size and side margin in pixels, converted from dp by init.
	 */
	private int mTagWidth;
	private int mTagHeight;
	private int mTagMargin;
	private boolean mAutoNext;
	/**
	 * Delay between automatic turns, in milliseconds.
	 */
	private int mNextTime;
	/**
	 * Page count from setAdapter, read by both the adapter and the timer.
	 */
	private int mCount;
	private Handler mHandler = new Handler();

	public TagViewPager(Context context) {
		super(context);
		initView(context);
	}

	public TagViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		mViewPager = new ViewPager(context);
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTagLayout = new LinearLayout(context);
		mTagLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		addView(mTagLayout, lp);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTag(position);
				// 手动翻页后重新计时
				scheduleNext();
			}
		});
	}

	/**
	 * @param focusedRes
	 *            当前页标记的图
	 * @param normalRes
	 *            其他页标记的图
	 * @param tagWidth
	 *            标记宽（dp）
	 * @param tagHeight
	 *            标记高（dp）
	 * @param tagMargin
	 *            标记之间的间距（dp）
	 * @param bottomMargin
	 *            标记离底边的距离（dp）
	 */
	public void init(int focusedRes, int normalRes, int tagWidth, int tagHeight, int tagMargin, int bottomMargin) {
		mFocusedRes = focusedRes;
		mNormalRes = normalRes;
		mTagWidth = dp2px(tagWidth);
		mTagHeight = dp2px(tagHeight);
		mTagMargin = dp2px(tagMargin);
		// These frame params exist because initView added mTagLayout with them; only the bottom
		// margin changes here.
		LayoutParams lp = (LayoutParams) mTagLayout.getLayoutParams();
		lp.bottomMargin = dp2px(bottomMargin);
		mTagLayout.setLayoutParams(lp);
	}

	/**
	 * @param autoNext
	 *            是否自动翻页
	 * @param nextTime
	 *            翻页间隔（毫秒）
	 */
	public void setAutoNext(boolean autoNext, int nextTime) {
		mAutoNext = autoNext;
		mNextTime = nextTime;
	}

	public void setOnGetView(OnGetView onGetView) {
		mOnGetView = onGetView;
	}

	/** 按页数建适配器和页码标记，从第一页开始 */
	public void setAdapter(int count) {
		mCount = count;
		// Clearing the old markers keeps exactly one marker per page across repeated calls.
		mTagLayout.removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView tag = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mTagWidth, mTagHeight);
			// The margin goes on both sides, so neighbouring markers end up 2 × mTagMargin apart.
			lp.setMargins(mTagMargin, 0, mTagMargin, 0);
			tag.setLayoutParams(lp);
			tag.setScaleType(ImageView.ScaleType.FIT_XY);
			mTagLayout.addView(tag);
		}
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mCount;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The callback both adds the page to container and returns it. isViewFromObject
				// compares by identity, so the returned object must be that added view.
				return mOnGetView.getView(container, position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes whatever view instantiateItem returned for this position.
				container.removeView((View) object);
			}
		});
		selectTag(0);
		scheduleNext();
	}

	private void selectTag(int position) {
		// Repaints every marker each time: the one at position gets mFocusedRes, all the others
		// get mNormalRes.
		for (int i = 0; i < mTagLayout.getChildCount(); i++) {
			((ImageView) mTagLayout.getChildAt(i)).setImageResource(i == position ? mFocusedRes : mNormalRes);
		}
	}

	private void scheduleNext() {
		// Cancelling first keeps a single pending turn, so a manual swipe midway through the
		// interval restarts the full mNextTime wait. Nothing is scheduled when there is one page
		// or none.
		mHandler.removeCallbacks(mNextTask);
		if (mAutoNext && mCount > 1) {
			mHandler.postDelayed(mNextTask, mNextTime);
		}
	}

	/**
	 * Wraps with modulo: with 3 pages, page 2 goes to (2 + 1) % 3 = 0.
	 */
	private Runnable mNextTask = new Runnable() {
		@Override
		public void run() {
			// 最后一页之后回到第一页；onPageSelected 会再计时
			mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mCount);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the timer when the view comes back to a window, matching the cancellation in
		// onDetachedFromWindow.
		scheduleNext();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the Handler from turning pages while the view is off the window.
		mHandler.removeCallbacks(mNextTask);
		super.onDetachedFromWindow();
	}

	private int dp2px(int dp) {
		// Scales by screen density and truncates, e.g. 5 dp at density 1.5 gives 7.5, which
		// becomes 7 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/** 提供第 position 页的 View，并把它加进 container */
	public interface OnGetView {
		View getView(ViewGroup container, int position);
	}
}
