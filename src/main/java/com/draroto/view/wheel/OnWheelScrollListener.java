package com.draroto.view.wheel;

/**
 * Wheel scrolled listener interface
 * <p>
 * The onScrollingStarted() and onScrollingFinished() method are called whenever
 * scrolling of the wheel widget is started or ended
 * <p>
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed.
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * Callback method to be invoked when scrolling ended.
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed.
	 */
	void onScrollingFinished(WheelView wheel);
}
