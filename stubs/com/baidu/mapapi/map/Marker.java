/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker (the SDK is not served by any
 * reachable registry): a pin at a position, carrying the extra info the app gives it.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	private final LatLng mPosition;
	private Bundle mExtraInfo;

	Marker(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setExtraInfo(Bundle extraInfo) {
		mExtraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return mExtraInfo;
	}
}
