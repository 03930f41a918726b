/*
 * ViewGroup that places children left to right and wraps to a new row when the next child plus the
 * gap would pass the available width. onMeasure measures the children, groups them into Line
 * objects stored in mLines, and sizes the layout from them. onLayout then positions children only
 * from those lines, so it depends on the preceding measure pass. Margins are honoured because
 * every child carries MarginLayoutParams.
 */
package com.draroto.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.draroto.activity.R;

/**
 * 流式布局：子控件从左到右排，排不下换行。
 * 属性：fl_horizontalChildGap 横向间距，fl_verticalChildGap 行间距，
 * fl_isDistributionWhiteSpacing 是否把每行（末行除外）剩下的空白平分给该行的子控件。
 */
public class BGAFlowLayout extends ViewGroup {
	private int mHorizontalChildGap;
	private int mVerticalChildGap;
	private boolean mIsDistributionWhiteSpacing;
	/**
	 * Rebuilt on every measure pass and read by onLayout.
	 */
	private List<Line> mLines = new ArrayList<Line>();

	public BGAFlowLayout(Context context) {
		this(context, null);
	}

	public BGAFlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BGAFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// These 10 dp defaults apply when the attributes are absent from XML.
		mHorizontalChildGap = dp2px(context, 10);
		mVerticalChildGap = dp2px(context, 10);
		mIsDistributionWhiteSpacing = false;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BGAFlowLayout);
		mHorizontalChildGap = typedArray.getDimensionPixelSize(R.styleable.BGAFlowLayout_fl_horizontalChildGap,
				mHorizontalChildGap);
		mVerticalChildGap = typedArray.getDimensionPixelSize(R.styleable.BGAFlowLayout_fl_verticalChildGap,
				mVerticalChildGap);
		mIsDistributionWhiteSpacing = typedArray.getBoolean(R.styleable.BGAFlowLayout_fl_isDistributionWhiteSpacing,
				mIsDistributionWhiteSpacing);
		// recycle returns the array to the pool, so it must come after all the reads above.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With an UNSPECIFIED width nothing ever wraps, so all children go on one row.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		mLines.clear();
		Line line = new Line();
		int maxUsedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no space and are left out of mLines, so onLayout never positions
			// them.
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Children are measured against the whole parent spec with no used width, so a
			// MATCH_PARENT child takes the full inner width and ends up alone on its row.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The first child of a row is always added even if it is wider than the row, so an
			// oversized child gets a row of its own instead of an empty row.
			if (!line.views.isEmpty() && line.width + mHorizontalChildGap + childWidth > maxLineWidth) {
				mLines.add(line);
				maxUsedWidth = Math.max(maxUsedWidth, line.width);
				line = new Line();
			}
			// For example, with maxLineWidth 300, gap 10 and children 100 wide, the row grows to
			// 100 and then 210. The third child needs 210 + 10 + 100 = 320 > 300, so it starts a
			// new row.
			line.width += (line.views.isEmpty() ? 0 : mHorizontalChildGap) + childWidth;
			line.height = Math.max(line.height, childHeight);
			line.views.add(child);
		}
		if (!line.views.isEmpty()) {
			mLines.add(line);
			maxUsedWidth = Math.max(maxUsedWidth, line.width);
		}

		// Spreading is skipped for an UNSPECIFIED width because maxLineWidth is then
		// Integer.MAX_VALUE.
		if (mIsDistributionWhiteSpacing && widthMode != MeasureSpec.UNSPECIFIED) {
			// The loop stops before the last row, which keeps its natural widths.
			for (int i = 0; i < mLines.size() - 1; i++) {
				Line l = mLines.get(i);
				// Integer division. For example, width 300 and a row of 210 with 2 children gives
				// 45 extra each, and the row becomes 300. Any remainder pixel stays at the right
				// end.
				int extra = (maxLineWidth - l.width) / l.views.size();
				if (extra <= 0) {
					continue;
				}
				for (View child : l.views) {
					// Remeasures with EXACTLY specs, keeping the height from the first pass.
					child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth() + extra, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
				}
				l.width += extra * l.views.size();
				maxUsedWidth = Math.max(maxUsedWidth, l.width);
			}
		}

		int height = getPaddingTop() + getPaddingBottom();
		for (int i = 0; i < mLines.size(); i++) {
			// Gaps go only between rows, so two rows of 40 with gap 10 give 90 plus padding.
			height += mLines.get(i).height + (i > 0 ? mVerticalChildGap : 0);
		}
		int width = maxUsedWidth + getPaddingLeft() + getPaddingRight();
		// resolveSize keeps the size within an AT_MOST limit and uses the given size under
		// EXACTLY.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = getPaddingTop();
		for (Line line : mLines) {
			int left = getPaddingLeft();
			for (View child : line.views) {
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				int childLeft = left + lp.leftMargin;
				int childTop = top + lp.topMargin;
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
						childTop + child.getMeasuredHeight());
				// The gap added after a row's last child does no harm, because left is reset for
				// the next row.
				left += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin + mHorizontalChildGap;
			}
			// Every child in a row starts at the row's top plus its own margin; shorter children
			// are not centred in a taller row.
			top += line.height + mVerticalChildGap;
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Rejecting other params makes addView convert them through
	 * generateLayoutParams(LayoutParams), so the MarginLayoutParams casts above always succeed.
	 */
	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	/** dp 转 px */
	public static int dp2px(Context context, float dpValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
				context.getResources().getDisplayMetrics());
	}

	/** 一行子控件 */
	private static class Line {
		List<View> views = new ArrayList<View>();
		int width;
		int height;
	}
}
