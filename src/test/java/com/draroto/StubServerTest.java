package com.draroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * The setting that points the app at the stub server: the app's literal URLs, http and https, reach
 * it from inside the Robolectric sandbox, and a Volley form POST comes back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest extends ServerTest {

	@Test
	public void literalUrlsReachTheStubServer() throws Exception {
		assertEquals("1", JSON.parseObject(get(
				"http://www.shop.example/mobile/v1/index/uri/cache/catalog.index.getBannerList")).getString("result"));
		assertEquals("1", JSON.parseObject(get(
				"https://wx.shop.example/sdg/vehiclelist?token=&clientType=APP_ANDROID&lng=0.0&lat=0.0"))
				.getString("result"));
	}

	@Test
	public void volleyPostGetsAnAnswer() {
		RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
		Map<String, String> params = new HashMap<>();
		params.put("product_name", "车厘子");
		final String[] answer = new String[1];
		queue.add(new StringRequest("https://www.shop.example/mobile/v1/index/uri/catalog.product.productSearch",
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						answer[0] = response;
					}
				}, null));
		await(() -> answer[0] != null);
		assertTrue(answer[0], JSON.parseObject(answer[0]).getJSONObject("data").getIntValue("product_total") > 0);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
