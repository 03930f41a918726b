/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (the SDK is not served by
 * any reachable registry): a change of the map status, made by MapStatusUpdateFactory.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	private final LatLng mTarget;
	private final MapStatus mStatus;

	MapStatusUpdate(LatLng target, MapStatus status) {
		mTarget = target;
		mStatus = status;
	}

	/** A new centre keeps the zoom; a new status without a centre keeps the centre. */
	MapStatus applyTo(MapStatus current) {
		if (mStatus != null) {
			return new MapStatus(mStatus.target != null ? mStatus.target : current.target, mStatus.zoom);
		}
		return new MapStatus(mTarget, current.zoom);
	}
}
