/*
 * Abstract base for ViewPager adapters that keeps the data list, the context and a listener for
 * subclasses. It supplies the page identity check and the page removal, so a subclass adds the
 * page count and builds each page.
 */
package com.draroto.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Base of the pager adapters: holds the list, the context and the click listener that the
 * subclass calls with the page's position.
 */
public abstract class BaseVPAdapter<T> extends PagerAdapter {
	protected ArrayList<T> mList;
	protected Context mContext;
	protected OnCustomListener listener;

	public BaseVPAdapter(ArrayList<T> list, Context context) {
		this.mList = list;
		this.mContext = context;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key must be the page View itself, because both this identity check and the cast
		// in destroyItem rely on it.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
