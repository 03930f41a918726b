/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus (the SDK is not served by any
 * reachable registry): where the map is centred (null until something centres it) and its zoom.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * The SDK's builder can also set target, rotate and overlook.
	 */
	public static class Builder {

		private float mZoom = 12;

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(null, mZoom);
		}
	}
}
