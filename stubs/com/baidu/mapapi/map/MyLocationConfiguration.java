/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MyLocationConfiguration (the SDK is not
 * served by any reachable registry): how the map shows the user's own position.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	/**
	 * Only FOLLOWING exists here; the SDK's enum also has NORMAL and COMPASS.
	 */
	public enum LocationMode {
		/** The map follows the user's position. */
		FOLLOWING
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
