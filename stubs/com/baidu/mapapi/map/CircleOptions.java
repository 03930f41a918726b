/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.CircleOptions (the SDK is not served by
 * any reachable registry): builds a Circle.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {

	private LatLng mCenter;
	private int mRadius;
	private int mFillColor;
	private int mZIndex;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(int radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions zIndex(int zIndex) {
		mZIndex = zIndex;
		return this;
	}

	/**
	 * The z-index is dropped here; the SDK's Circle keeps it.
	 */
	@Override
	Overlay createOverlay() {
		return new Circle(mCenter, mRadius, mFillColor);
	}
}
