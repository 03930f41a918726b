/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MarkerOptions (the SDK is not served by
 * any reachable registry): builds a Marker.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private int mZIndex;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		mZIndex = zIndex;
		return this;
	}

	/**
	 * The icon and z-index are dropped here; the SDK's Marker keeps both.
	 */
	@Override
	Overlay createOverlay() {
		return new Marker(mPosition);
	}
}
