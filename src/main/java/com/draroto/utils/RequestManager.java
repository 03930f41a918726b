/*
 * Tags each Volley request and adds it to the shared queue in HttpService. A screen can then
 * cancel all of its pending requests at once by passing the same tag to cancelAll.
 */
package com.draroto.utils;

import com.android.volley.Request;
import com.draroto.http.http.HttpService;

/**
 * 把请求加入全局队列 HttpService.httpQueue, 以 tag 区分, 可按 tag 取消.
 */
public class RequestManager {

	public static void addRequest(Request<?> request, Object tag) {
		request.setTag(tag);
		HttpService.httpQueue.add(request);
	}

	public static void cancelAll(Object tag) {
		HttpService.httpQueue.cancelAll(tag);
	}
}
