/*
 * Callback that reports a change of view as an int value.
 */
package com.draroto.activity.guide;

public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
