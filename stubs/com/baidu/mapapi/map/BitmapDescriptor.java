/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor (the SDK is not served by
 * any reachable registry): the image of a marker, here only the drawable resource named.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
