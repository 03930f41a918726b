/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (the SDK is not served by any
 * reachable registry): a fix from Android's LocationManager, with the address parts that
 * android.location.Geocoder found for it ("" for the parts it did not find).
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final String mDistrict;
	private final String mStreet;
	private final String mStreetNumber;

	/**
	 * Only classes in this package can build one here, while the Baidu SDK's BDLocation has a
	 * public constructor and setters.
	 */
	BDLocation(Location location, Address address) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mRadius = location.getAccuracy();
		if (address == null) {
			mDistrict = "";
			mStreet = "";
			mStreetNumber = "";
		} else {
			mDistrict = orEmpty(address.getSubLocality());
			mStreet = orEmpty(address.getThoroughfare());
			mStreetNumber = orEmpty(address.getSubThoroughfare());
		}
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** Accuracy of the fix in metres. */
	public float getRadius() {
		return mRadius;
	}

	public String getDistrict() {
		return mDistrict;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getStreetNumber() {
		return mStreetNumber;
	}
}
