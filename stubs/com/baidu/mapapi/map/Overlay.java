/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay (the SDK is not served by any
 * reachable registry): something added to a BaiduMap, until remove() takes it off again.
 */
package com.baidu.mapapi.map;

public class Overlay {

	BaiduMap mMap;

	Overlay() {
	}

	public void remove() {
		if (mMap != null) {
			mMap.removeOverlay(this);
			mMap = null;
		}
	}
}
