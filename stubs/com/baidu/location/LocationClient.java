/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (the SDK is not served by
 * any reachable registry). A GPS is a device, so the fix is handed on to Android's own
 * android.location.LocationManager: the last known fix of the GPS provider, else of the network
 * provider. Its address comes from android.location.Geocoder. Each fix reaches the registered
 * listeners on the main thread while the client is started; with no last known fix (or no
 * location permission) no fix is delivered.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private static final String TAG = "LocationClient";

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted;

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	/** Starts the client and delivers one fix. */
	public void start() {
		if (!mStarted) {
			mStarted = true;
			locate();
		}
	}

	/** Stops the client; fixes not yet delivered are dropped. */
	public void stop() {
		mStarted = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	/** Delivers one more fix, if the client is started. */
	public void requestLocation() {
		// Nothing is returned here, while in the Baidu SDK requestLocation returns a status code.
		if (mStarted) {
			locate();
		}
	}

	private void locate() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix == null) {
				fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission", e);
		}
		// With no fix no listener is called here, while the Baidu SDK hands listeners a BDLocation
		// whose type code marks the failure.
		if (fix == null) {
			Log.w(TAG, "no last known location");
			return;
		}
		final Location location = fix;
		final Geocoder geocoder = new Geocoder(mContext, Locale.CHINA);
		if (Build.VERSION.SDK_INT >= 33) {
			geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					deliver(location, addresses);
				}

				@Override
				public void onError(String errorMessage) {
					deliver(location, null);
				}
			});
		} else {
			new Thread() {
				@Override
				public void run() {
					List<Address> addresses = null;
					try {
						addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					} catch (IOException e) {
					}
					deliver(location, addresses);
				}
			}.start();
		}
	}

	private void deliver(Location location, List<Address> addresses) {
		final BDLocation bdLocation = new BDLocation(location, addresses == null || addresses.isEmpty() ? null : addresses.get(0));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStarted) {
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
						listener.onReceiveLocation(bdLocation);
					}
				}
			}
		});
	}
}
