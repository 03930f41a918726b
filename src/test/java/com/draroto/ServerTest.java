/*
 * Shared base for tests that talk to the app's server. It starts the stub server before each test
 * class and cancels leftover Volley requests after each test. It also offers helpers that drive
 * the main looper, simulate having no network, and act on the server directly. post() sends a form
 * to the stub over HTTP and parses the JSON reply. signIn builds on post() to register, log in and
 * seed the prefs, so a test can start on a signed-in screen.
 */
package com.draroto;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.draroto.http.http.HttpService;
import com.draroto.utils.FreshConstants;

import com.draroto.stubserver.ShopServer;

/**
 * Base of the tests that use the app's server: starts the stub shop server (ShopServer) once per JVM
 * before the class runs. Volley and AsyncTask deliver their results on the main looper, which
 * Robolectric runs only when asked: await() idles it until a condition holds.
 */
public abstract class ServerTest {

	@BeforeClass
	public static void startServer() {
		ShopServer.start();
	}

	/** A request still in flight when a test ends must not answer into the next test's application. */
	@After
	public void cancelRequests() {
		if (HttpService.httpQueue != null) {
			// The filter accepts every request, so the whole queue is cancelled.
			HttpService.httpQueue.cancelAll(request -> true);
		}
	}

	/** Runs the steps with the network down: every request of the app fails as it does without a connection. */
	public static void offline(Runnable steps) {
		RequestQueue online = HttpService.httpQueue;
		// The network lambda throws on every request, so each request reaches its error listener
		// with NoConnectionError, the same path a real lost connection takes.
		HttpService.httpQueue = new RequestQueue(new NoCache(), request -> {
			throw new NoConnectionError();
		});
		// A new queue dispatches nothing until it is started; without this call the requests would
		// never answer at all.
		HttpService.httpQueue.start();
		try {
			steps.run();
		} finally {
			// Stopped and swapped back in finally, so the online queue returns even when the steps
			// fail.
			HttpService.httpQueue.stop();
			HttpService.httpQueue = online;
		}
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	public static void await(BooleanSupplier condition) {
		await(condition, 10000);
	}

	public static void await(BooleanSupplier condition, long timeoutMs) {
		// Counted, not timed: Robolectric's clock stands still while the looper is paused.
		for (long waited = 0; ; waited += 20) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (waited >= timeoutMs) {
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			}
			try {
				// The real sleep gives the server and Volley worker threads time to answer between
				// idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before failing, so the runner can still see it.
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/** The SMS code the server last sent to this mobile (register, reset password), or null. */
	public static String smsCode(String mobile) {
		return ShopServer.smsCode(mobile);
	}

	/**
	 * Signs in without the login screen: registers the mobile first if it is new (SMS code, customerRegister),
	 * logs in (customerLogin) and writes the "user" prefs LoginActivity writes (userid, token, mobile, pwd).
	 * Returns the token.
	 */
	public static String signIn(String mobile, String password) {
		String q = "mobile=" + mobile + "&password=" + password;
		post("customer.account.getMobileVerifyCode", q);
		// Registration runs only when the server holds a code for this mobile after the request
		// above.
		if (smsCode(mobile) != null) {
			post("customer.account.customerRegister", q + "&verifycode=" + smsCode(mobile));
		}
		// The reply's data holds userinfo.user_id and token. Both go into the same "user" prefs
		// the app reads to tell that someone is signed in.
		JSONObject data = post("customer.account.customerLogin", q).getJSONObject("data");
		FreshConstants.getUserShared(RuntimeEnvironment.getApplication()).edit()
				.putString("userid", data.getJSONObject("userinfo").getString("user_id"))
				.putString("token", data.getString("token")).putString("mobile", mobile).putString("pwd", password)
				.commit();
		return data.getString("token");
	}

	public static JSONObject post(String api, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("https://www.shop.example/mobile/v1/index/uri/" + api)
					.openConnection();
			// setDoOutput together with getOutputStream makes this a POST with the UTF-8 form as
			// its body.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			return JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			// Any I/O or parse failure becomes an AssertionError, so callers need no throws clause
			// and the test fails at once.
			throw new AssertionError(e);
		}
	}
}
