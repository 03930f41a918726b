/*
 * Sends a blocking form POST. setPostBody stores the pairs; execute encodes them, writes them and
 * buffers the whole response as UTF-8 text; getString then returns that text. Calls must come in
 * that order, and the caller's thread waits for the full exchange.
 */
package com.draroto.activity.classification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 同步的 POST 请求 (在子线程中使用): setPostBody 设置表单参数, execute 发送, getString 取得响应内容.
 */
public class HttpRequest {

	private String url;
	private UserAgentConfig config = new UserAgentConfig();
	private List<? extends NameValuePair> postBody;
	/**
	 * Stays null until execute completes without an exception.
	 */
	private String response;

	public HttpRequest(String url) {
		this.url = url;
	}

	public void setPostBody(List<? extends NameValuePair> postBody) {
		this.postBody = postBody;
	}

	public void execute() throws IOException {
		StringBuilder body = new StringBuilder();
		if (postBody != null) {
			for (NameValuePair pair : postBody) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Names and values are URL-encoded as UTF-8 and joined with '&', and a null value
				// becomes empty. For example, (a, "1 2") and (b, null) give "a=1+2&b=".
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(config.timeoutConnection);
			conn.setReadTimeout(config.timeoutSocket);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// For an error HTTP status, getInputStream throws an IOException, so response keeps
			// its earlier value.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			response = bos.toString("UTF-8");
		} finally {
			// The connection is released whether or not the read succeeded.
			conn.disconnect();
		}
	}

	public String getString() {
		return response;
	}
}
