/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCodeResult (the SDK is not
 * served by any reachable registry): the position found for an address.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	private final LatLng mLocation;

	GeoCodeResult(ERRORNO error, LatLng location) {
		this.error = error;
		mLocation = location;
	}

	public LatLng getLocation() {
		return mLocation;
	}
}
