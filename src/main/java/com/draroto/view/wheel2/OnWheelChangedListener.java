package com.draroto.view.wheel2;

/**
 * Same callback as the wheel package listener, but it receives WheelViewNew instead of WheelView.
 */
public interface OnWheelChangedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed
	 * @param oldValue
	 *            the old value of current item
	 * @param newValue
	 *            the new value of current item
	 */
	void onChanged(WheelViewNew wheel, int oldValue, int newValue);
}
