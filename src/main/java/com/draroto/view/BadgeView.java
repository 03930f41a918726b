/*
 * TextView drawn as a rounded red label that attaches itself over a target view. The constructor
 * styles the label, hides it and calls applyTo, which swaps the target for a FrameLayout holding
 * the target and the label. applyLayoutParams then pins the label to a corner with FrameLayout
 * gravity and margins, and setBadgePosition reruns it. After construction, text and visibility are
 * changed through TextView methods or toggle, and colour through setBadgeBackgroundColor.
 */
package com.draroto.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在目标控件一角的小圆底文字（如购物车数量）。
 * 构造时把目标控件放进一个 FrameLayout，角标叠在上面，先隐藏，toggle() 显示/隐藏。
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	/** 角标离目标边缘的距离（dp） */
	private static final int DEFAULT_MARGIN_DIP = 5;
	/** 默认底色：红 */
	private static final int DEFAULT_BADGE_COLOR = 0xFFFF0000;

	private int badgePosition = POSITION_TOP_RIGHT;
	private GradientDrawable badgeBackground;

	public BadgeView(Context context, View target) {
		super(context);
		badgeBackground = new GradientDrawable();
		badgeBackground.setShape(GradientDrawable.RECTANGLE);
		// A 10 dp radius rounds the ends of a short label into a pill or circle.
		badgeBackground.setCornerRadius(dipToPixels(10));
		badgeBackground.setColor(DEFAULT_BADGE_COLOR);
		setBackgroundDrawable(badgeBackground);
		setTextColor(0xFFFFFFFF);
		setGravity(Gravity.CENTER);
		int padding = dipToPixels(5);
		// Horizontal padding only, so the height follows the text size.
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);
		applyTo(target);
	}

	/** 把目标换成 FrameLayout(目标 + 角标)，放回目标原来的位置 */
	private void applyTo(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout container = new FrameLayout(getContext());
		// Without a parent the container is not attached anywhere, but it still becomes the
		// target's parent, reachable through target.getParent().
		if (parent != null) {
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			int index = parent.indexOfChild(target);
			parent.removeView(target);
			// The container takes the target's index and layout params, so the surrounding layout
			// sees a child of the same size in the same slot.
			parent.addView(container, index, lp);
		}
		// The target's own params become MATCH_PARENT so it fills the container, which now carries
		// its old size.
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after the target, so the label draws on top of it.
		container.addView(this);
		applyLayoutParams();
	}

	private void applyLayoutParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		int margin = dipToPixels(DEFAULT_MARGIN_DIP);
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(margin, margin, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.setMargins(margin, 0, 0, margin);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.setMargins(0, 0, margin, margin);
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		// Any unknown value, as well as POSITION_TOP_RIGHT, uses the top-right placement.
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.setMargins(0, margin, margin, 0);
			break;
		}
		setLayoutParams(lp);
	}

	/** 位置：1 左上，2 右上，3 左下，4 右下，5 居中 */
	public void setBadgePosition(int layoutPosition) {
		this.badgePosition = layoutPosition;
		applyLayoutParams();
	}

	public void setBadgeBackgroundColor(int badgeColor) {
		badgeBackground.setColor(badgeColor);
		// The same GradientDrawable is the background, so changing its colour needs only a redraw.
		invalidate();
	}

	/** 显示或隐藏角标 */
	public void toggle() {
		// GONE and INVISIBLE both count as hidden and become VISIBLE.
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private int dipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getResources().getDisplayMetrics());
	}
}
