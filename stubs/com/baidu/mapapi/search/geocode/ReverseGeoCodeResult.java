/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.ReverseGeoCodeResult (the SDK
 * is not served by any reachable registry). The app asks for no reverse geocoding here, so the
 * stand-in GeoCoder never makes one; the type is what the listener names.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
