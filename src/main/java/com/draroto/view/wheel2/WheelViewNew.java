/*
 * Draws the adapter's item views itself: onDraw takes one view per display slot, measures and lays
 * it out at row size and draws it translated on the canvas, so the views are never attached to
 * this view. currentItem is the centred index and scrollingOffset the part-row scroll; doScroll
 * changes both for drags, flings and settling alike. onTouchEvent passes drags straight to
 * doScroll and on release starts a fling or justify, after which the scrollStep runnable replays
 * Scroller positions each animation frame and chains fling, justify and finishScrolling. A data
 * change drops the cached views and row height.
 */
package com.draroto.view.wheel2;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件: the items of a WheelViewAdapter in a vertical column, the current item in the
 * middle. Dragging scrolls it, a fling keeps it turning, and on release it settles on the nearest
 * item. Changing listeners hear of every change of the current item, scrolling listeners of the
 * start and end of each scroll.
 */
public class WheelViewNew extends View {

	/** 默认显示的条目数 */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/** 没有条目时的条目高度(dp) */
	private static final int DEFAULT_ITEM_HEIGHT = 40;
	/** 停到最近条目的动画时长(ms) */
	private static final int JUSTIFY_DURATION = 200;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean isCyclic = false;

	/** 当前条目离中间位置的偏移(像素)，向上为正 */
	private int scrollingOffset;
	/**
	 * 0 means not yet known: getItemHeight measures it lazily and resetItems sets it back to 0.
	 */
	private int itemHeight;
	/** 各显示位置(相对中间的位置)用过的条目view，交给适配器复用 */
	private final SparseArray<View> slotViews = new SparseArray<View>();

	private final Scroller scroller;
	/**
	 * Scroller position already fed to doScroll; set to 0 before each fling or startScroll, which
	 * both start at 0.
	 */
	private int lastScrollY;
	/**
	 * True while the Scroller runs a settle rather than a fling, so scrollStep knows whether a
	 * finished scroller ends scrolling or starts justify.
	 */
	private boolean isJustifying;
	/**
	 * Set between startScrolling and finishScrolling so each listener hears one start and one
	 * finish per scroll.
	 */
	private boolean isScrollingPerformed;
	private float lastTouchY;
	private VelocityTracker velocityTracker;
	/**
	 * Release speed, in pixels per second, below which the wheel settles instead of flinging.
	 */
	private final int minFlingVelocity;

	private final Paint centerPaint = new Paint();
	private final Paint linePaint = new Paint();

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetItems();
		}

		@Override
		public void onInvalidated() {
			resetItems();
		}
	};

	public WheelViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		centerPaint.setColor(0x11000000);
		linePaint.setColor(0xFFBBBBBB);
		linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			// Detaching from the old adapter stops its data changes from resetting this wheel.
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		resetItems();
	}

	private void resetItems() {
		// Views cached for an earlier adapter or data set must not be reused; currentItem is kept
		// as it is.
		slotViews.clear();
		itemHeight = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes the item current. Out of range it wraps round on a cyclic wheel and is ignored
	 * otherwise; the changing listeners hear of it only when the current item really changes.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = wrap(index, count);
		}
		if (index != currentItem) {
			// Drops any part-row scroll so the new item sits exactly in the middle.
			scrollingOffset = 0;
			changeCurrentItem(index);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		int old = currentItem;
		currentItem = index;
		// Iterates over a copy so a listener may add listeners during the call without a
		// ConcurrentModificationException.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		// Java's % keeps the sign of the dividend, so adding count and taking % again maps
		// negatives into 0 .. count - 1, e.g. -13 with 12 gives -1 + 12 = 11.
		return ((index % count) + count) % count;
	}

	private int getItemHeight() {
		if (itemHeight == 0) {
			if (getItemsCount() > 0) {
				// Measures item 0 unconstrained in the middle slot's view; every row is then drawn
				// at that one height.
				View view = getSlotView(0, 0);
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemHeight = view.getMeasuredHeight();
			} else {
				itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ITEM_HEIGHT, getResources().getDisplayMetrics());
			}
		}
		return itemHeight;
	}

	/** The adapter's view of the item at index, for the display position slot (0 is the middle). */
	private View getSlotView(int slot, int index) {
		// the items are drawn by this view, not attached to a parent
		View view = viewAdapter.getItem(index, slotViews.get(slot), null);
		slotViews.put(slot, view);
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = widthSize;
		// Without an exact width, the widest item measured unconstrained plus padding is used,
		// e.g. items 80 and 120 px with 10 px padding each side give 140 px.
		if (widthMode != MeasureSpec.EXACTLY) {
			width = 0;
			View view = null;
			for (int i = 0; i < getItemsCount(); i++) {
				// One view is passed back through the loop, so the adapter can reuse it for every
				// item.
				view = viewAdapter.getItem(i, view, null);
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				width = Math.max(width, view.getMeasuredWidth());
			}
			width += getPaddingLeft() + getPaddingRight();
			width = Math.max(width, getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		int height = heightSize;
		if (heightMode != MeasureSpec.EXACTLY) {
			// Height fits the visible rows, e.g. 5 rows of 60 px with no padding give 300 px.
			height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int h = getItemHeight();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		// Top of the middle row, e.g. height 300, no padding and 60 px rows give 120.
		int centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;

		// 中间选中条目的底色和上下两条线
		canvas.drawRect(0, centerTop, getWidth(), centerTop + h, centerPaint);
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + h, getWidth(), centerTop + h, linePaint);

		// The centre band and lines are drawn even when there is nothing to show.
		if (count == 0 || w <= 0) {
			return;
		}
		// One extra slot above and below the visible rows is drawn so rows sliding in are painted.
		int half = visibleItems / 2 + 1;
		for (int slot = -half; slot <= half; slot++) {
			int index = currentItem + slot;
			if (isCyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			View view = getSlotView(slot, index);
			// Every item view is forced to exactly the content width and row height before
			// drawing.
			view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			view.layout(0, 0, w, h);
			canvas.save();
			// Positive offset moves rows up; slot -1 sits one row above the middle row.
			canvas.translate(getPaddingLeft(), centerTop + slot * h - scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Scrolls by delta pixels (positive: towards the following items), changing the current item
	 * on the way. Returns false when a non-cyclic wheel stops at its first or last item.
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		int h = getItemHeight();
		if (count == 0) {
			return false;
		}
		scrollingOffset += delta;
		// Integer division truncates toward zero, e.g. height 60, offset 0 and delta 130 give skip
		// 2 and a remaining offset of 10.
		int skip = scrollingOffset / h;
		int index = currentItem + skip;
		scrollingOffset -= skip * h;
		boolean moved = true;
		if (isCyclic) {
			index = wrap(index, count);
		} else {
			if (index < 0) {
				index = 0;
				scrollingOffset = 0;
			} else if (index >= count) {
				index = count - 1;
				scrollingOffset = 0;
			}
			// A non-cyclic wheel never shows space before its first or after its last item.
			if ((index == 0 && scrollingOffset < 0) || (index == count - 1 && scrollingOffset > 0)) {
				scrollingOffset = 0;
			}
			// false when the wheel is held at an end and the delta pushes further, e.g. item 0
			// with delta -5; scrollStep uses it to cut a fling short.
			moved = !(scrollingOffset == 0 && (index == 0 && delta < 0 || index == count - 1 && delta > 0));
		}
		if (index != currentItem) {
			changeCurrentItem(index);
		}
		invalidate();
		return moved;
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/** Settles on the nearest item. */
	private void justify() {
		int h = getItemHeight();
		int target = 0;
		// Past half a row it settles on the neighbouring row, e.g. height 60 and offset 35 give
		// target 60 and distance 25, while offset -20 gives distance 20 back to 0.
		if (Math.abs(scrollingOffset) > h / 2) {
			target = scrollingOffset > 0 ? h : -h;
		}
		int distance = target - scrollingOffset;
		if (distance == 0) {
			finishScrolling();
			return;
		}
		isJustifying = true;
		lastScrollY = 0;
		// The Scroller runs from 0 to distance in 200 ms, and scrollStep feeds its steps to
		// doScroll.
		scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
		postOnAnimation(scrollStep);
	}

	/** One animation frame of a fling or of settling on an item. */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (!scroller.computeScrollOffset()) {
				return;
			}
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			// A fling that hits a non-cyclic end stops at once; during a settle a false result is
			// ignored.
			if (delta != 0 && !doScroll(delta) && !isJustifying) {
				scroller.forceFinished(true);
			}
			if (scroller.isFinished()) {
				if (isJustifying) {
					isJustifying = false;
					finishScrolling();
				} else {
					justify();
				}
			} else {
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets a disabled or empty wheel leave the touch to other views.
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any fling or settle and drops the pending frame so the finger
			// takes over.
			scroller.forceFinished(true);
			removeCallbacks(scrollStep);
			isJustifying = false;
			lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up, which scrolls towards the following items.
			int delta = (int) (lastTouchY - event.getY());
			if (delta != 0) {
				// Subtracting the whole-pixel delta instead of storing the new Y keeps the
				// fraction for the next event, e.g. 100.0 to 97.6 gives delta 2 and lastTouchY
				// 98.0.
				lastTouchY -= delta;
				startScrolling();
				doScroll(delta);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A cancelled gesture never flings; it only settles.
			if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
				startScrolling();
				lastScrollY = 0;
				// Negated because an upward flick has negative velocity while doScroll treats
				// positive as towards the following items.
				scroller.fling(0, 0, 0, (int) -velocity, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				postOnAnimation(scrollStep);
			} else {
				justify();
			}
			break;
		}
		return true;
	}
}
