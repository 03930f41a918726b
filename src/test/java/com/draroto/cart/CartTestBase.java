/*
 * Supplies the shared steps of the cart tests, building on ServerTest. signIn makes up a fresh
 * customer phone number, and call posts a form that carries customerid and token from the user
 * preferences. So call speaks for whichever customer last left those values there, and signIn has
 * to come first. addLocal writes a guest cart row straight into the local fresh_shoppingcar table.
 * started, text and prefs read back what the app did: the screens it started, the text it shows
 * and the preferences it saved.
 */
package com.draroto.cart;

import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.draroto.ServerTest;
import com.draroto.utils.FreshConstants;
import com.draroto.view.db.DBManager;

/** Cart tests: a new customer per test (ServerTest.signIn), the customer's calls, guest cart rows as GridAdapter writes them. */
public abstract class CartTestBase extends ServerTest {

	/**
	 * Seeded from the clock modulo 1000000, so each test run starts numbering at a different
	 * point; within a run every signIn takes the next value.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 1000000));

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers and signs in a new customer. */
	static void signIn() {
		// The counter is cut to eight digits and zero-padded, so a counter of 123457 gives the
		// number 13600123457.
		signIn("136" + String.format("%08d", NEXT.incrementAndGet() % 100000000), "secret1");
	}

	/** The signed-in customer's call, with customerid and token. */
	static JSONObject call(String api, String... kv) throws Exception {
		// Both values fall back to empty strings, so calling before any sign-in sends
		// "customerid=&token=".
		StringBuilder form = new StringBuilder("customerid=" + FreshConstants.getUserShared(app()).getString("userid", "")
				+ "&token=" + FreshConstants.getUserShared(app()).getString("token", ""));
		for (int i = 0; i < kv.length; i += 2) {
			// Arguments are read as key, value pairs: only the value is URL-encoded, keys go in as
			// given, and an odd count fails with an index error on the last key.
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return post(api, form.toString());
	}

	/** A guest cart row, as GridAdapter adds one. */
	static void addLocal(String productId, String name, String price, String count) {
		// Only id, name, price and count vary; category, sku, picture, stock and the column
		// spelling categotyid are fixed, and count is stored as text.
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		values.put("categotyid", "10");
		values.put("sku", "SKU" + productId);
		values.put("picurl", "https://www.shop.example/media/p/" + productId + ".png");
		values.put("name", name);
		values.put("stock", "50");
		values.put("price", price);
		values.put("count", count);
		DBManager.getDBconnection(app()).insert("fresh_shoppingcar", null, values);
	}

	/** The next started Activity of that class (the started list is the app's, all screens together). */
	static Intent started(Activity from, Class<?> c) {
		// A one-slot array, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		await(() -> {
			// Drains the whole started queue on each poll, keeping the last intent of the wanted
			// class; intents for other screens are taken off the queue and lost.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String text(Activity a, int id) {
		// Fails with a ClassCastException if the view is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Map<String, ?> prefs(String file) {
		// Mode 0 is private mode; the map holds every entry of that preferences file.
		return app().getSharedPreferences(file, 0).getAll();
	}
}
