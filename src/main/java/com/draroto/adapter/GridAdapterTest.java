/*
 * Wraps another adapter and shows its items in rows of mNumColumns. Each row is a horizontal
 * LinearLayout whose child i holds item pos*mNumColumns+i. When a row is recycled, its children
 * are passed back to the wrapped adapter as convert views. Empty slots in the last row are filled
 * with a Space or hidden so that column widths stay even. A registered observer forwards the
 * wrapped adapter's changes.
 */
package com.draroto.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Space;

/**
 * Shows the items of another adapter in a ListView, numColumns items side by side in each row.
 * A tap on an item reports the row and the item's index in the wrapped adapter.
 */
public class GridAdapterTest<T extends BaseAdapter> extends BaseAdapter {
	private Context mContext;
	private T mAdapter;
	/**
	 * With the default of 1, each row holds exactly one wrapped item.
	 */
	private int mNumColumns = 1;
	private OnGridItemClickListener mListener;

	public interface OnGridItemClickListener {
		/**
		 * @param pos      the ListView row
		 * @param position the item's index in the wrapped adapter
		 */
		void onItemClick(int pos, int position);
	}

	public GridAdapterTest(Context context, T adapter) {
		this.mContext = context;
		this.mAdapter = adapter;
		// 内部adapter数据变化时一起刷新
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public void setNumColumns(int numColumns) {
		this.mNumColumns = numColumns;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnGridItemClickListener listener) {
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		// Rounds up. For example, 7 items in 3 columns give (7+2)/3 = 3 rows, and 6 items give 8/3
		// = 2 rows.
		return (mAdapter.getCount() + mNumColumns - 1) / mNumColumns;
	}

	@Override
	public Object getItem(int position) {
		// Returns the first item of the row. For example, row 2 with 3 columns gives item 6.
		return mAdapter.getItem(position * mNumColumns);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LinearLayout line;
		if (convertView == null) {
			line = new LinearLayout(mContext);
			line.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			line = (LinearLayout) convertView;
		}
		int count = mAdapter.getCount();
		for (int i = 0; i < mNumColumns; i++) {
			final int position = pos * mNumColumns + i;
			View child = line.getChildAt(i);
			if (position < count) {
				// 空位占位的Space不能交给内部adapter复用
				View convert = child instanceof Space ? null : child;
				View itemView = mAdapter.getView(position, convert, line);
				// If the wrapped adapter returned a different view, it replaces the child at the
				// same index, so the other columns keep their places.
				if (itemView != child) {
					if (child != null) {
						line.removeViewAt(i);
					}
					// A width of 0 with weight 1 gives every slot an equal share of the row.
					line.addView(itemView, i, new LinearLayout.LayoutParams(0,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
				}
				// This is needed because a slot hidden as empty in an earlier bind may now hold a
				// real item.
				itemView.setVisibility(View.VISIBLE);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							// For example, row 2, column 1 with 3 columns reports item 7.
							mListener.onItemClick(pos, position);
						}
					}
				});
			} else {
				// 最后一行不满时，空位保持一列的宽度
				if (child == null) {
					line.addView(new Space(mContext), i, new LinearLayout.LayoutParams(0,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
				} else {
					// The slot is hidden, not removed, so it keeps its weight. It becomes visible
					// again only when a later bind gives it an item.
					child.setVisibility(View.INVISIBLE);
				}
			}
		}
		return line;
	}
}
