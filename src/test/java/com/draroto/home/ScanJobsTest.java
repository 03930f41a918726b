/*
 * Drives the scan flow in Robolectric from the home screen's scan button to the screen that acts
 * on the decoded text. scan() taps the button, starts the capture screen with the intent the tap
 * produced, and feeds its camera one synthetic preview frame holding a QR code of the given text.
 * It then starts ScanSucess with the intent the capture screen left behind. Each test checks where
 * ScanSucess sends that text: a product code, a coupon claim for a signed-in or signed-out
 * customer, a repeated claim, a failed claim, or unknown text. The static field last keeps the
 * latest ScanSucess controller so a test can drive its lifecycle afterwards.
 */
package com.draroto.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.home.HomeActivity2;
import com.draroto.activity.home.ScanSucess;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.selfcenter.MyCouponeListActivity;
import com.draroto.view.zxing.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Scan: the home scan button, the camera frame decoded by zxing, and ScanSucess's routes. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest extends ServerTest {

	@Test
	public void aScannedProductCodeOpensTheProduct() {
		ScanSucess scan = scan("FR-CHERRY");
		// The started intent is read only after ScanSucess has finished itself, so the product
		// screen has already been recorded as started.
		await(() -> scan.isFinishing());
		Intent product = shadowOf(scan).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("FR-CHERRY", product.getStringExtra("sku"));
	}

	@Test
	public void aScannedCouponCodeIsClaimedForTheSignedInUser() {
		signIn("13977700002", "abc123");
		ScanSucess scan = scan("SAVE20");
		TextView title = scan.findViewById(R.id.tv_title);
		// The claim's confirmation arrives asynchronously and is written into the title, so the
		// test waits for any text before comparing it.
		await(() -> title.getText().length() > 0);
		assertEquals("已成功领取满:满150减20的优惠券!", title.getText().toString());
		scan.findViewById(R.id.tv_search).performClick();
		assertEquals(MyCouponeListActivity.class.getName(),
				shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		// back from the coupon list: not claimed again
		Dialog claiming = ShadowDialog.getLatestDialog();
		// A full stop and restart, as when coming back from the coupon list. The latest dialog
		// must be the same object afterwards, so resuming must not open a second claiming dialog
		// or claim again.
		last.pause().stop().restart().start().resume();
		assertSame(claiming, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aCouponCodeSignedOutAsksToLogIn() {
		ScanSucess scan = scan("WELCOME30");
		// Signed out, no claim is made: the toast comes first, then the login screen is started.
		await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnknownCodeSaysSo() {
		ScanSucess scan = scan("hello world");
		await(() -> scan.isFinishing());
		assertEquals("你的二维码无效，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCouponClaimedTwiceIsRefused() {
		signIn("13977700003", "abc123");
		TextView first = scan("WELCOME30").findViewById(R.id.tv_title);
		await(() -> first.getText().length() > 0);
		// Scanning the same coupon again for the same customer; the server refuses it, and only
		// the toast shows the refusal.
		scan("WELCOME30");
		await(() -> "获取异常，请稍后重试..".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCouponClaimThatCannotReachTheServerSaysSo() {
		signIn("13977700401", "abc123");
		HomeJobsTest.hold();
		ScanSucess scan = scan("SAVE20");
		// The route lookup is answered with a real server reply while the claim is still pending,
		// so the claiming dialog can be checked while it is showing.
		HomeJobsTest.answer("getRouterByScan", post("catalog.index.getRouterByScan", "scan=SAVE20").toJSONString());
		Dialog claiming = ReflectionHelpers.getField(scan, "dialog");
		assertTrue(claiming.isShowing());
		// A null answer to the claim must close the dialog and show the request-failure toast.
		HomeJobsTest.answer("addCustomerCoupon", null);
		assertFalse(claiming.isShowing());
		assertEquals("请求异常，请稍后重试！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * From the home scan button: the camera sees a QR code of text, whose decoded text opens ScanSucess,
	 * which is then run.
	 */
	private static ActivityController<ScanSucess> last;

	/**
	 * Needs the home screen's scan button to start MipcaActivityCapture; fails the test if the
	 * capture screen does not finish at once or passes on other text than it was given.
	 */
	static ScanSucess scan(String text) {
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		home.findViewById(R.id.ib_liangxian_head_view_sanner).performClick();
		MipcaActivityCapture capture = Robolectric
				.buildActivity(MipcaActivityCapture.class, shadowOf(home).getNextStartedActivity()).setup().get();
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		// The fake surface holder only records callbacks, so each one is called by hand; the
		// capture screen's camera field is read only after this.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// A 240x240 preview: the frame is 240*240*3/2 = 86400 bytes in the YUV 4:2:0 layout, a
		// 57600-byte luminance plane followed by chroma bytes left at zero.
		int size = 240;
		Camera.Parameters p = camera.getParameters();
		p.setPreviewSize(size, size);
		camera.setParameters(p);
		byte[] frame = new byte[size * size * 3 / 2];
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Only the luminance plane is written, row by row: a dark module becomes 0 and
					// a light one 255. Pixel x=3, y=2 sits at index 2*240+3 = 483.
					frame[y * size + x] = (byte) (m.get(x, y) ? 0 : 255);
				}
			}
		} catch (Exception e) {
			// An encoding failure becomes a test failure rather than a checked exception in every
			// caller.
			throw new AssertionError(e);
		}
		// The frame goes to the camera's preview callback; the assertion below expects decoding to
		// finish the capture screen before this call returns.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		Intent next = shadowOf(capture).getNextStartedActivity();
		assertEquals(text, next.getStringExtra("result"));
		// Kept in last so a test can pause and resume this ScanSucess later.
		last = Robolectric.buildActivity(ScanSucess.class, next).setup();
		return last.get();
	}
}
