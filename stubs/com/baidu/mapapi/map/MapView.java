/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (the SDK is not served by any
 * reachable registry). A map is a renderer, so this is a plain View that draws no map; it holds the
 * BaiduMap that keeps what the screen puts on the map.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private final BaiduMap mMap = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/**
	 * Empty in this stub; the SDK's MapView pauses, resumes and frees its map here.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
