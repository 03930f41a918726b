package com.draroto;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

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
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/** The SMS code the server last sent to this mobile (register, reset password), or null. */
	public static String smsCode(String mobile) {
		return ShopServer.smsCode(mobile);
	}
}
