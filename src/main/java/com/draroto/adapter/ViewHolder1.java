/*
 * Static helper that caches child-view lookups for each row in the row's own tag.
 */
package com.draroto.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * View lookup for adapter rows. The children already found are kept in a SparseArray stored as
 * the row's tag, so a recycled row finds each child once.
 */
public class ViewHolder1 {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		// The row's tag must be unset or this SparseArray; any other tag object makes the cast
		// fail.
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			// Stored under its id, so later calls for the same row and id skip findViewById.
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
