/*
 * Holds the app-wide Volley queue in a public static field. It must be assigned before any request
 * is queued.
 */
package com.draroto.http.http;

import com.android.volley.RequestQueue;

/**
 * 全局的 Volley 请求队列, 在 BaseApplication 中创建.
 * 所有请求 (RequestManager, VolleyHttpClient) 都走这一个队列, 其缓存 httpQueue.getCache() 以 url 为 key.
 */
public class HttpService {

	public static RequestQueue httpQueue;

}
