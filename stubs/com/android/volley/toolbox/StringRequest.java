/*
 * Stand-in for Volley 1.0.19's com.android.volley.toolbox.StringRequest (same package, so this class
 * shadows the one in the Volley jar). It keeps the two stock constructors and adds the one most of the
 * app calls: StringRequest(url, params, listener, errorListener), a POST whose form parameters are the
 * given map (returned by getParams()). The error listener may be null.
 */
package com.android.volley.toolbox;

import java.nio.charset.Charset;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

public class StringRequest extends Request<String> {

	private final Listener<String> mListener;
	/** POST 参数 */
	private Map<String, String> mParams;

	public StringRequest(int method, String url, Listener<String> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	public StringRequest(String url, Listener<String> listener, ErrorListener errorListener) {
		this(Method.GET, url, listener, errorListener);
	}

	/** POST 请求, params 为 POST 参数 */
	public StringRequest(String url, Map<String, String> params, Listener<String> listener,
			ErrorListener errorListener) {
		this(Method.POST, url, listener, errorListener);
		mParams = params;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	/** 回复按其 Content-Type 的字符集解码 (未给出时按 UTF-8), 缓存信息取自回复头 */
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		// Volley's own StringRequest falls back to ISO-8859-1 and, for an unknown charset name, to
		// the platform default. Here an unknown name makes Charset.forName throw.
		Charset charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		return Response.success(new String(response.data, charset), HttpHeaderParser.parseCacheHeaders(response));
	}
}
