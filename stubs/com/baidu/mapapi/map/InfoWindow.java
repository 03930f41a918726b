/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.InfoWindow (the SDK is not served by any
 * reachable registry): a view shown at a map position, y pixels above it.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	private final View mView;
	private final LatLng mPosition;
	private final int mYOffset;

	public InfoWindow(View view, LatLng position, int yOffset) {
		mView = view;
		mPosition = position;
		mYOffset = yOffset;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
