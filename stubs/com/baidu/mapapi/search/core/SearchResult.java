/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.search.core.SearchResult (the SDK is not served
 * by any reachable registry): the outcome of a search.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	/**
	 * The SDK's ERRORNO has many more values.
	 */
	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error;
}
