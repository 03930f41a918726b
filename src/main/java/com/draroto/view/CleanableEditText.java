/*
 * EditText that shows a clear icon as its right compound drawable only while it is focused and not
 * empty. The text watcher and onFocusChanged both recompute that state. onTouchEvent treats a
 * finger lifted over the right drawable area as a tap on the icon and calls clearText, which
 * subclasses override to react to clearing.
 */
package com.draroto.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.draroto.activity.R;

/**
 * 带清除图标的输入框：获得焦点且有内容时右侧显示清除图标，点图标清空内容。
 */
public class CleanableEditText extends EditText {
	private Drawable mClearDrawable;

	public CleanableEditText(Context context) {
		super(context);
		init();
	}

	public CleanableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CleanableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mClearDrawable = getResources().getDrawable(R.drawable.wenben_shanchu);
		// Bounds must be set because setCompoundDrawables, unlike the WithIntrinsicBounds variant,
		// draws with the drawable's existing bounds.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		// The icon starts hidden, while any left, top and bottom drawables from XML are kept.
		setClearIconVisible(false);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also runs for setText, so the setText("") in clearText hides the icon
				// itself.
				setClearIconVisible(hasFocus() && s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 is the right drawable, so touches are ignored while the icon is hidden.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// 抬起点落在右侧图标上即清空
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			// The hit area runs from width minus the total right padding to width minus the plain
			// right padding. For example, width 600, right padding 20 and a 40 px icon give x
			// between 540 and 580.
			if (touchable) {
				clearText();
				// Returning true keeps this lift from reaching EditText's own touch handling.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/** 清空内容 */
	protected void clearText() {
		setText("");
	}

	protected void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// Only the right slot is replaced; the other three are read back so they stay unchanged.
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}
}
