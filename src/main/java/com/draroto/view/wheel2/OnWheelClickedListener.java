package com.draroto.view.wheel2;

/**
 * A click reports an item index and is separate from change notifications.
 */
public interface OnWheelClickedListener {
	/**
	 * Callback method to be invoked when current item clicked
	 * 
	 * @param wheel
	 *            the wheel view
	 * @param itemIndex
	 *            the index of clicked item
	 */
	void onItemClicked(WheelViewNew wheel, int itemIndex);
}
