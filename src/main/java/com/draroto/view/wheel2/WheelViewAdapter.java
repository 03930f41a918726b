package com.draroto.view.wheel2;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * View-based adapter. Unlike WheelAdapter it returns Views, and it may receive a cachedView to
 * reuse. When cachedView is not null, fill it instead of creating a new view. getEmptyItem
 * supplies the empty item view. Registered observers must be told when the data changes, so the
 * wheel can refresh its items.
 */
public interface WheelViewAdapter {

	/**
	 * Gets items count
	 * 
	 * @return the count of wheel items
	 */
	public int getItemsCount();

	/**
	 * Get a View that displays an item at the specified position in the data
	 * set.
	 * 
	 * @param index
	 *            Item index
	 * @param cachedView
	 *            A cached view, or null if one is not available
	 * @param parent
	 *            The parent that this view will eventually be attached to
	 * @return the wheel item View
	 */
	public View getItem(int index, View cachedView, ViewGroup parent);

	/**
	 * <p>
	 * Get a View that displays the data at the specified position in the data
	 * set.
	 * </p>
	 * <p>
	 * You can either create a View manually or inflate it from an XML layout
	 * file.
	 * </p>
	 * 
	 * @param cachedView
	 *            - A cached view, or null if one is not available
	 * @param parent
	 *            - The parent that this view will eventually be attached to
	 * @return the empty item View
	 */
	public View getEmptyItem(View cachedView, ViewGroup parent);

	/**
	 * Register an observer that is called when changes happen to the data used
	 * by this adapter.
	 * 
	 * @param observer
	 *            the object that gets notified when the data set changes
	 */
	public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister an observer that has previously been registered with this
	 * adapter via {@link #registerDataSetObserver}.
	 * 
	 * @param observer
	 *            the object to unregister
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
