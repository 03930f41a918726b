/*
 * Process-wide singleton that turns the Baidu LocationClient into one-shot lookups: strat starts
 * the client and requests a fix, and the internal listener stops the client on the first location
 * before passing it to the one listener last set. Setting a new listener replaces the previous
 * one.
 */
package com.draroto.activity.flashbuy;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 百度定位的封装: 每次 strat() 定位一次, 得到位置后停止定位, 并把结果交给 setLocationListener 设置的监听.
 */
public class LocationManager {

	private static LocationManager mLocationManager;
	private LocationClient mLocationClient;
	private BDLocationListener mListener;

	private LocationManager(Context context) {
		// The application context keeps the long-lived singleton from holding an activity.
		mLocationClient = new LocationClient(context.getApplicationContext());
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// 只定位一次
				mLocationClient.stop();
				if (mListener != null) {
					mListener.onReceiveLocation(location);
				}
			}
		});
	}

	public static LocationManager initLocationManager(Context context) {
		// Only the first call's context is used; later calls return the same instance.
		if (mLocationManager == null) {
			mLocationManager = new LocationManager(context);
		}
		return mLocationManager;
	}

	public LocationManager setLocationListener(BDLocationListener listener) {
		mListener = listener;
		return this;
	}

	/** 开始定位 */
	public void strat() {
		mLocationClient.start();
		mLocationClient.requestLocation();
	}
}
