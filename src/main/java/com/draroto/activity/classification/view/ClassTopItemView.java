/*
 * A horizontally scrolling tab strip: setListData builds one centered TextView per map's "text"
 * entry inside a single horizontal LinearLayout and tags each with its index. Selecting a tab,
 * whether by click, by setPosition or after a layout change, recolors the chosen tab and passes
 * its map and index to the listener. It then scrolls so the chosen tab's left margin starts at the
 * strip's left edge. The offset depends on rendered widths, so onLayout re-applies the selection
 * once sizes change.
 */
package com.draroto.activity.classification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ClassTopItemView extends HorizontalScrollView implements
		View.OnClickListener {

	// 显示字符串
	private List<Map<String, Object>> titleStrs;
	private LinearLayout mRoot;
	//每个item的边距
	private int margin = 40;
	//当前选择的Item
	private int position = -1;
	private OnItemClickListener mListener;

	

	public ClassTopItemView(Context context) {
		this(context, null);
	}

	public ClassTopItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClassTopItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mRoot = new LinearLayout(this.getContext());
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mRoot.setOrientation(LinearLayout.HORIZONTAL);
		mRoot.setGravity(Gravity.CENTER_VERTICAL);
		this.addView(mRoot);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			itemSelected(position);
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	private void addItemView() {

		// Rebuilding with new data drops the old tabs and resets the selection to the first tab.
		// On the first build, position keeps whatever value it already had.
		if (mRoot.getChildCount() != 0) {
			mRoot.removeAllViews();
			position = 0;
		}

		int size = titleStrs.size();
		for (int i = 0; i < size; i++) {
			TextView tv = new TextView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = margin;
			params.rightMargin = margin;
			tv.setLayoutParams(params);
			tv.setText(titleStrs.get(i).get("text").toString());
			tv.setTextColor(0xff313331);
			tv.setTextSize(15);
			tv.setTag(i);
			tv.setOnClickListener(this);
			tv.setGravity(Gravity.CENTER);

			mRoot.addView(tv);
		}
		this.scrollTo(0, 0);
	}

	public void setPosition(int p) {
		position = p;
		this.itemSelected(p);
	}

	public void setListData(List<Map<String, Object>> listmap) {
		this.titleStrs = listmap;

		this.addItemView();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View view) {
		// The tag set in addItemView holds the tab's index, so a click maps straight back to its
		// list entry.
		position = Integer.parseInt(view.getTag().toString());
		itemSelected(position);
	}

	private void itemSelected(int position) {

		int count = mRoot.getChildCount();
		int textWidth = 0;
		
		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) mRoot.getChildAt(i);
			
			// Only tabs before the selected one add their width. For position 2 with earlier
			// widths 80 and 120, textWidth is 200.
			if(i<position){
				textWidth +=tv.getWidth();
			}
			if (i == position) {
				tv.setTextColor(0xff488133);
			} else {
				tv.setTextColor(0xff313331);
			}
		}

		if (mListener != null) {
			mListener.onItemClick(titleStrs.get(position), position);
		}
		this.scroll(textWidth);

	}

	
	private void scroll(int textWidth){
		try {
			// Each earlier tab also carries a left and a right margin, so the offset adds 2 *
			// margin per tab. Position 2 gives 2 * 40 * 2 + 200 = 360, the left edge of the chosen
			// tab's margin area.
			int scrollX = position * margin *2 + textWidth;
			this.scrollTo(scrollX, 0);
		} catch (Exception ex) {

		}
	}
	
	public interface OnItemClickListener {
		void onItemClick(Map<String, Object> map, int position);
	}

}
