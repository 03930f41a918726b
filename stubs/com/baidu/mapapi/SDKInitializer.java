/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer (the SDK is not served by any
 * reachable registry). It only keeps the application context, which the geocoding stand-in
 * (search.geocode.GeoCoder) hands to android.location.Geocoder.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context sContext;

	public static void initialize(Context context) {
		// Unlike the Baidu SDK, no key check or native setup is done here.
		sContext = context.getApplicationContext();
	}

	/** The context given to initialize (used by the stand-ins, not by the app). */
	public static Context getContext() {
		return sContext;
	}
}
