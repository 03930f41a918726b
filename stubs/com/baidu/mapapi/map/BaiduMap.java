/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (the SDK is not served by any
 * reachable registry). Nothing is drawn: the map keeps the overlays (markers with their extra info,
 * circles), the info window, the map status and the "my location" data that the screen sets, and
 * gives them back through plain getters.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private OnMarkerClickListener mOnMarkerClickListener;
	private InfoWindow mInfoWindow;
	private MapStatus mMapStatus = new MapStatus.Builder().build();
	private boolean mMyLocationEnabled;
	private MyLocationData mLocationData;
	private MyLocationConfiguration mLocationConfiguration;

	BaiduMap() {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		// The listener is stored but never called here, since nothing is drawn to tap. The Baidu
		// SDK calls it when a marker is tapped.
		mOnMarkerClickListener = listener;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.mMap = this;
		mOverlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		// Nothing is shown on screen; the window is only stored for getInfoWindow, while the Baidu
		// SDK displays it over the map.
		mInfoWindow = infoWindow;
	}

	public void hideInfoWindow() {
		mInfoWindow = null;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mMapStatus = update.applyTo(mMapStatus);
	}

	/** Nothing is drawn, so the new status applies at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		followMyLocation();
	}

	public void setMyLocationData(MyLocationData data) {
		mLocationData = data;
		followMyLocation();
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		mLocationConfiguration = configuration;
		followMyLocation();
	}

	/** In FOLLOWING mode the map centres on the location data. */
	private void followMyLocation() {
		if (mMyLocationEnabled && mLocationData != null && mLocationConfiguration != null
				&& mLocationConfiguration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
			mMapStatus = new MapStatus(new LatLng(mLocationData.latitude, mLocationData.longitude), mMapStatus.zoom);
		}
	}

	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(mOverlays);
	}

	public InfoWindow getInfoWindow() {
		return mInfoWindow;
	}

	public MapStatus getMapStatus() {
		return mMapStatus;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public MyLocationData getLocationData() {
		return mLocationData;
	}
}
