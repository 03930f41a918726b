/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCodeOption (the SDK is not
 * served by any reachable registry): the address to look up, and the city it is in.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

	String mCity;
	String mAddress;

	public GeoCodeOption city(String city) {
		mCity = city;
		return this;
	}

	public GeoCodeOption address(String address) {
		mAddress = address;
		return this;
	}
}
