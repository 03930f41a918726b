/*
 * Stand-in for handmark's Android-PullToRefresh library, com.handmark.pulltorefresh.library
 * (not served in a usable form by any reachable registry): the texts of the pull header.
 */
package com.handmark.pulltorefresh.library;

/**
 * Unlike the library's interface, this has no setLoadingDrawable or setTextTypeface.
 */
public interface ILoadingLayout {

	/** Second line under the label; hidden when empty. */
	void setLastUpdatedLabel(CharSequence label);

	/** Shown while pulling, before the pull is far enough. */
	void setPullLabel(CharSequence pullLabel);

	/** Shown while the refresh runs. */
	void setRefreshingLabel(CharSequence refreshingLabel);

	/** Shown when the pull is far enough that letting go refreshes. */
	void setReleaseLabel(CharSequence releaseLabel);
}
