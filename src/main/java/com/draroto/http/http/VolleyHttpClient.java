/*
 * Builds a GET URL from a base URL and a parameter map, then queues it on the shared queue with
 * caching on. The response is cached under the bare URL.
 */
package com.draroto.http.http;

import java.util.Iterator;
import java.util.Map;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * 带缓存的 GET 请求: 走 HttpService.httpQueue, 响应以不带参数的 url 为 key 存入队列的缓存,
 * 调用方在出错时用 HttpService.httpQueue.getCache().get(url).data 读出上次的数据.
 */
public class VolleyHttpClient {

	public void get(final String url, Map<String, Object> params, final Response.Listener<Object> listener,
			Response.ErrorListener errorListener) {
		StringBuilder fullUrl = new StringBuilder(url);
		if (params != null && !params.isEmpty()) {
			// For example, "a?x=1" with {y=2} gives "a?x=1&y=2", and "a" with {y=2, z=3} gives
			// "a?y=2&z=3" in the map's iteration order. Values are appended as their toString.
			fullUrl.append(url.contains("?") ? "&" : "?");
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				fullUrl.append(entry.getKey()).append("=").append(entry.getValue());
				if (it.hasNext()) {
					fullUrl.append("&");
				}
			}
		}
		StringRequest request = new StringRequest(Method.GET, fullUrl.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				listener.onResponse(response);
			}
		}, errorListener) {
			@Override
			public String getCacheKey() {
				// Requests that differ only in parameters share one cache entry, so the latest
				// response for a base URL replaces the earlier ones.
				return url;
			}
		};
		request.setShouldCache(true);
		// HttpService.httpQueue must already be set when this runs.
		HttpService.httpQueue.add(request);
	}
}
