/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCoder (the SDK is not served
 * by any reachable registry). The lookup is handed on to Android's own android.location.Geocoder
 * (with the context given to SDKInitializer.initialize); the result reaches the registered
 * listener on the main thread, as the SDK's does.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		final String name = (option.mCity == null ? "" : option.mCity) + option.mAddress;
		final Geocoder geocoder = new Geocoder(SDKInitializer.getContext(), Locale.CHINA);
		if (Build.VERSION.SDK_INT >= 33) {
			geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					deliver(addresses);
				}

				@Override
				public void onError(String errorMessage) {
					deliver(null);
				}
			});
		} else {
			new Thread() {
				@Override
				public void run() {
					List<Address> addresses = null;
					try {
						addresses = geocoder.getFromLocationName(name, 1);
					} catch (IOException e) {
					}
					deliver(addresses);
				}
			}.start();
		}
		return true;
	}

	private void deliver(List<Address> addresses) {
		final GeoCodeResult result;
		if (addresses == null || addresses.isEmpty()) {
			result = new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		} else {
			Address address = addresses.get(0);
			result = new GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, new LatLng(address.getLatitude(), address.getLongitude()));
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetGeoCodeResult(result);
				}
			}
		});
	}
}
