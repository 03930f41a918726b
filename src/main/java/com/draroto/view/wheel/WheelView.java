/*
 * Draws a wheel of adapter-supplied text rows with the current item in the middle, and turns
 * vertical drags and flings into changes of that item. Touch events go to a GestureDetector:
 * onScroll passes pixel deltas to doScroll, and onFling starts the Scroller, whose positions
 * computeScroll replays through doScroll. doScroll adds each delta to scrollingOffset and moves
 * currentItem through setCurrentItem each time the offset passes a whole row, so the changing
 * listeners hear of every step. When a drag or animation ends, justify animates the leftover
 * offset to a whole row, and onDraw places the rows from currentItem and scrollingOffset.
 */
package com.draroto.view.wheel;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.draroto.activity.R;

/**
 * 滚轮控件：上下拖动或甩动选择一项，停下时对齐到中间一项。
 * 文字由 WheelAdapter 提供，中间一项后面可带单位（setLabel）。
 */
public class WheelView extends View {

	/** 文字大小（像素），0 时按屏幕密度取默认值 */
	public int TEXT_SIZE = 0;

	/** 可见项数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 未选中项的文字颜色 */
	private static final int ITEMS_TEXT_COLOR = 0xFF999999;
	/** 选中项的文字颜色 */
	private static final int VALUE_TEXT_COLOR = 0xFF333333;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label;

	private Paint itemsPaint;
	private Paint valuePaint;
	private Drawable centerDrawable;

	/** 拖动中未满一项的偏移（像素） */
	private int scrollingOffset;
	/**
	 * Y of the previous gesture event, so onScroll feeds only the movement since then, not the
	 * total since the down event.
	 */
	private float lastTouchedY;
	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Scroller position already applied through doScroll; reset to 0 before each fling or
	 * startScroll because both start at y 0.
	 */
	private int lastScrollY;
	/**
	 * True while the Scroller drives the wheel; computeScroll steps only then, and a new down
	 * event stops the animation.
	 */
	private boolean isScrollingPerformed;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
		setBackgroundResource(R.drawable.wheel_bg);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Pulls currentItem back into the new range without notifying listeners, e.g. item 9 with
		// 5 items becomes 4; an empty adapter gives 0.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(adapter.getItemsCount() - 1, 0);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/** 是否循环滚动 */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	/** 选中项后面显示的单位，如 "年" */
	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (isCyclic) {
				// Wraps round in both directions, e.g. -1 with 12 items gives ((-1 % 12) + 12) %
				// 12 = 11.
				index = ((index % count) + count) % count;
			} else {
				// A non-cyclic wheel clamps instead, so -3 becomes 0 and 20 becomes count - 1.
				index = Math.max(0, Math.min(index, count - 1));
			}
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getTextSize() {
		if (TEXT_SIZE > 0) {
			return TEXT_SIZE;
		}
		// Default is 18 scaled pixels, e.g. 36 px at a scaledDensity of 2.0.
		return (int) (18 * getResources().getDisplayMetrics().scaledDensity);
	}

	private int getItemHeight() {
		// Each row is twice the text height, so 36 px text gives 72 px rows and a 360 px tall
		// wheel.
		return getTextSize() * 2;
	}

	private void initPaints() {
		// Paints are created once, but their text size is set again on every call so a later
		// TEXT_SIZE change takes effect.
		if (itemsPaint == null) {
			itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			itemsPaint.setColor(ITEMS_TEXT_COLOR);
			itemsPaint.setTextAlign(Paint.Align.CENTER);
			valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			valuePaint.setColor(VALUE_TEXT_COLOR);
			valuePaint.setTextAlign(Paint.Align.CENTER);
		}
		itemsPaint.setTextSize(getTextSize());
		valuePaint.setTextSize(getTextSize());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		initPaints();
		int length = adapter == null ? -1 : adapter.getMaximumLength();
		if (length <= 0) {
			length = 4;
		}
		float labelWidth = label == null ? 0 : valuePaint.measureText(label);
		// Room for length + 2 digit widths plus the label on both sides keeps the text centred,
		// e.g. 4 digits of 10 px and a 20 px label give 60 + 40 = 100 px.
		int width = (int) (valuePaint.measureText("0") * (length + 2) + labelWidth * 2);
		int height = getItemHeight() * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/** 取第 index 项的文字，越界时（非循环）为 null */
	private String getItemText(int index) {
		if (adapter == null) {
			return null;
		}
		int count = adapter.getItemsCount();
		if (count == 0) {
			return null;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		initPaints();
		int itemHeight = getItemHeight();
		int centerY = getHeight() / 2;
		int centerX = getWidth() / 2;
		// 中间选中项的底色
		centerDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
		centerDrawable.draw(canvas);
		// Half of ascent + descent is negative; subtracting it puts the text's vertical middle on
		// the row centre, e.g. ascent -28 and descent 8 move the baseline 10 px down.
		float baseline = (valuePaint.descent() + valuePaint.ascent()) / 2;
		// For 5 visible rows this draws i from -3 to 3, one row beyond each edge, so rows sliding
		// in during a scroll are already painted.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset - baseline;
			if (i == 0) {
				canvas.drawText(text, centerX, y, valuePaint);
				if (label != null) {
					// Places the label's centre just right of the item text, with a 4 px gap
					// between them.
					float x = centerX + valuePaint.measureText(text) / 2 + valuePaint.measureText(label) / 2 + 4;
					canvas.drawText(label, x, y, valuePaint);
				}
			} else {
				canvas.drawText(text, centerX, y, itemsPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		// A plain lift after a drag is not consumed by the detector, so the wheel settles here;
		// after a fling, computeScroll calls justify once the fling ends.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		return true;
	}

	private SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
		public boolean onDown(MotionEvent e) {
			if (isScrollingPerformed) {
				// A touch during a fling or settle stops the animation so the finger takes over at
				// the current offset.
				scroller.forceFinished(true);
				isScrollingPerformed = false;
			}
			lastTouchedY = e.getY();
			// Keeps parents such as a scroll view from taking the vertical drag away from the
			// wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			doScroll((int) (e2.getY() - lastTouchedY));
			lastTouchedY = e2.getY();
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			lastScrollY = 0;
			// Flings from 0 with an unbounded y range; computeScroll turns each new scroller
			// position into a doScroll delta.
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
			isScrollingPerformed = true;
			invalidate();
			return true;
		}
	};

	/** 按像素滚动，满一项就换当前项 */
	private void doScroll(int delta) {
		scrollingOffset += delta;
		int itemHeight = getItemHeight();
		// Whole rows passed; dragging down (positive offset) moves towards earlier items, e.g.
		// height 72, item 5, offset 80 gives count 1 and pos 4.
		int count = scrollingOffset / itemHeight;
		int pos = currentItem - count;
		int itemsCount = adapter.getItemsCount();
		if (!isCyclic) {
			// 到头时不再越过首项或末项
			if (pos <= 0) {
				// Stops at item 0 and caps the offset, e.g. item 1 with offset 200 gives count 1
				// and offset 72, which leaves 0 after the subtraction below.
				count = currentItem;
				pos = 0;
				if (scrollingOffset > itemHeight * count) {
					scrollingOffset = itemHeight * count;
				}
			} else if (pos >= itemsCount - 1) {
				count = currentItem - itemsCount + 1;
				pos = itemsCount - 1;
				if (scrollingOffset < itemHeight * count) {
					scrollingOffset = itemHeight * count;
				}
			}
		}
		int offset = scrollingOffset;
		if (pos != currentItem) {
			setCurrentItem(pos);
		}
		// Removes the rows already counted into currentItem; the remainder keeps the sign of the
		// offset and is smaller than a row, e.g. 80 - 72 = 8.
		scrollingOffset = offset - count * itemHeight;
		invalidate();
	}

	/** 停下后对齐到最近的一项 */
	private void justify() {
		int itemHeight = getItemHeight();
		int target = -scrollingOffset;
		// Target is the distance still to scroll: under half a row it returns to 0, otherwise it
		// goes on to the next row, e.g. offset 50 of 72 gives 22, which doScroll turns into an
		// item change and offset 0.
		if (scrollingOffset > itemHeight / 2) {
			target = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2) {
			target = -itemHeight - scrollingOffset;
		}
		if (target != 0) {
			lastScrollY = 0;
			// 300 ms animation from 0 to target, stepped by computeScroll.
			scroller.startScroll(0, 0, 0, target, 300);
			isScrollingPerformed = true;
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (isScrollingPerformed && scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			if (y != lastScrollY) {
				// Applies only the change since the last frame, because the scroller reports
				// absolute positions.
				doScroll(y - lastScrollY);
			}
			lastScrollY = y;
			if (scroller.isFinished()) {
				isScrollingPerformed = false;
				// After a fling the wheel settles; after a settle the offset is already 0, so this
				// second justify starts nothing.
				justify();
			} else {
				postInvalidate();
			}
		}
	}
}
