/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Circle (the SDK is not served by any
 * reachable registry): a filled circle of a radius in metres round a centre.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Circle extends Overlay {

	private final LatLng mCenter;
	private final int mRadius;
	private final int mFillColor;

	Circle(LatLng center, int radius, int fillColor) {
		mCenter = center;
		mRadius = radius;
		mFillColor = fillColor;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public int getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mFillColor;
	}
}
