/*
 * Supplies WheelViewNew's item views from an array: each index becomes a single-line, centred
 * TextView showing String.valueOf of the element. A cached view passed in is reused when it is a
 * TextView, so only its text changes per call. Observers are held in a DataSetObservable.
 */
package com.draroto.view.wheel2;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter for WheelViewNew over an array: each item is a TextView with the item's text.
 * 
 * @param <T>
 *            the element type
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	/** 条目文字大小(sp) */
	private static final int TEXT_SIZE = 18;
	/** 条目上下留白(dp) */
	private static final int PADDING = 10;

	private final Context context;
	private final T[] items;
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView view = getTextView(cachedView);
		// index must lie in 0 .. length - 1; a null element shows as "null".
		view.setText(String.valueOf(items[index]));
		return view;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView view = getTextView(cachedView);
		view.setText("");
		return view;
	}

	private TextView getTextView(View cachedView) {
		// Reuse keeps the styling set when the view was first built and saves creating a view on
		// every draw.
		if (cachedView instanceof TextView) {
			return (TextView) cachedView;
		}
		TextView view = new TextView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
		view.setTextColor(0xFF333333);
		view.setGravity(Gravity.CENTER);
		view.setMaxLines(1);
		view.setEllipsize(TextUtils.TruncateAt.END);
		// 10 dp in pixels, e.g. 20 px at density 2; the vertical padding adds to the measured
		// height the wheel uses as its row height.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, context.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}
}
