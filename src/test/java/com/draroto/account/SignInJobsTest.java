/*
 * Drives the sign-in screens end to end under Robolectric against the server that ServerTest talks
 * to: registering, logging in and out, resetting a password, re-login after an expired token, and
 * the offline paths. Each test builds an activity, types into its EditTexts and clicks its buttons
 * through the small static helpers. It then follows the Intent the screen started, using next(),
 * to build the following screen. Results are read from the latest toast, the user
 * SharedPreferences and direct server calls through post(). Toasts and replies come later, so
 * checks made after a request go through await or awaitToast rather than asserting at once.
 */
package com.draroto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draroto.RealTabs;
import com.draroto.ServerTest;
import com.draroto.activity.MainActivity;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.ForgetActivity;
import com.draroto.activity.selfcenter.ForgetThreeActivity;
import com.draroto.activity.selfcenter.ForgetTwoActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.selfcenter.MoreInfoActivity;
import com.draroto.activity.selfcenter.RegisterActivity;
import com.draroto.activity.selfcenter.SelfCenterActivity;
import com.draroto.utils.FreshConstants;

/** Register, log in, log out, forgot password, and the expired-token re-login dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends ServerTest {

	/**
	 * Shared by every test, so each call to freshMobile draws a new value from one sequence.
	 */
	static final Random RANDOM = new Random();

	/**
	 * Builds an 11-digit mobile from "139" plus the draw zero-padded to eight digits, so a draw of
	 * 4217 gives "13900004217"; tests use it to get an account the server has not seen.
	 */
	static String freshMobile() {
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	static SharedPreferences user() {
		return FreshConstants.getUserShared(RuntimeEnvironment.getApplication());
	}

	/**
	 * The found view is cast to EditText, so the id must name an input field; setText replaces
	 * earlier text, which the tests rely on when they retype a field.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Matches by prefix rather than equality, so toasts that carry extra detail still count; the
	 * null check covers the time before any toast has been shown.
	 */
	static void awaitToast(String start) {
		await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the next queued start from the application shadow, so each Intent is consumed once
		// and two next() calls in a row see two different starts.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		// The screen is built from the started Intent itself, so its extras, such as the mobile
		// handed to the login screen, reach the new activity.
		return Robolectric.buildActivity(type, it).setup().get();
	}

	@Test
	public void registerFromLoginScreenThenLogIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_ac_login_register);
		RegisterActivity reg = next(login, RegisterActivity.class);
		String mobile = freshMobile();

		// A five-digit number is refused on the client, so the toast is checked at once, without
		// await, because no request is made.
		type(reg, R.id.ed_ac_register_phone_number, "12345");
		click(reg, R.id.btn_register_verification_code);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.ed_ac_register_phone_number, mobile);
		click(reg, R.id.btn_register_verification_code);
		awaitToast("验证码已发送");
		// After a successful send, the code button's text switches to the countdown prefix.
		assertTrue(((Button) reg.findViewById(R.id.btn_register_verification_code)).getText().toString()
				.startsWith("还剩余"));
		// smsCode supplies the code issued for this mobile, so the registration can be completed
		// without a phone.
		type(reg, R.id.ed_ac_register_verification_code, smsCode(mobile));
		type(reg, R.id.ed_ac_register_password, "abc123");
		click(reg, R.id.btn_ac_register_go);
		awaitToast("注册成功");
		assertTrue(reg.isFinishing());

		// Registration finishes its own screen and opens login, and the next assertion shows that
		// login is prefilled with the new mobile.
		LoginActivity again = next(reg, LoginActivity.class);
		assertEquals(mobile, ((EditText) again.findViewById(R.id.ed_ac_login_user_name)).getText().toString());
		type(again, R.id.ed_ac_login_user_pwd, "abc123");
		click(again, R.id.btn_login);
		awaitToast("登录成功");
		assertEquals(mobile, user().getString("mobile", ""));
		assertFalse(user().getString("token", "").isEmpty());
	}

	@Test
	public void registeredMobileAndWrongCodeAreRefused() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// This mobile is expected to be registered already on the server; the same number logs in
		// with 123456 in another test.
		type(reg, R.id.ed_ac_register_phone_number, "13800000000");
		click(reg, R.id.btn_register_verification_code);
		awaitToast("手机号已被注册");
		// The register activity's own shadow records the login screen it opened after refusing the
		// number.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		String mobile = freshMobile();
		type(reg, R.id.ed_ac_register_phone_number, mobile);
		// Pressing register with no code is refused on the client, so the toast is read without
		// waiting.
		click(reg, R.id.btn_ac_register_go);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// The server cannot match this code, and the screen must stay open afterwards.
		type(reg, R.id.ed_ac_register_verification_code, "000000x");
		type(reg, R.id.ed_ac_register_password, "abc123");
		click(reg, R.id.btn_ac_register_go);
		awaitToast("获取验证码失败");
		assertFalse(reg.isFinishing());
	}

	@Test
	@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class })
	public void wrongPasswordIsRefusedRightOneSignsInAndRefreshesCentre() {
		ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class).setup();
		// The cart tab is opened first so its view can be checked again after login. Idling the
		// main looper lets the tab host switch before the current child activity is read.
		tab.get().findViewById(R.id.radio_button2).performClick();
		ShadowLooper.idleMainLooper();
		Activity cart = tab.get().getLocalActivityManager().getCurrentActivity();
		// While signed out, the cart tab hides this layout; the last line of the test waits for it
		// to become visible.
		assertEquals(View.GONE, cart.findViewById(R.id.lay_shoppingCar).getVisibility());
		tab.get().findViewById(R.id.radio_button3).performClick();
		ShadowLooper.idleMainLooper();
		SelfCenterActivity centre = (SelfCenterActivity) tab.get().getLocalActivityManager().getCurrentActivity();
		// With no one signed in, the personal information row opens the login screen.
		click(centre, R.id.ll_personal_information);
		LoginActivity login = next(centre, LoginActivity.class);
		type(login, R.id.ed_ac_login_user_name, "13800000000");
		type(login, R.id.ed_ac_login_user_pwd, "wrong1");
		click(login, R.id.btn_login);
		awaitToast("登录失败");
		assertFalse(FreshConstants.hasLogined(login));

		type(login, R.id.ed_ac_login_user_pwd, "123456");
		click(login, R.id.btn_login);
		awaitToast("登录成功");
		assertTrue(login.isFinishing());
		assertTrue(FreshConstants.hasLogined(login));
		// The nickname is read before the centre is paused or resumed, so the login itself must
		// update it.
		TextView nick = centre.findViewById(R.id.tv_ac_user_center_nickname);
		assertEquals("两鲜老顾客", nick.getText().toString());
		// Pausing and resuming the tab host makes the centre read the account again, which fills
		// the coupon count.
		tab.pause().resume();
		TextView coupons = centre.findViewById(R.id.tv_ac_user_center_coupon);
		// The pattern accepts a count from 1 upward with no leading zero, followed by the unit
		// character.
		await(() -> coupons.getText().toString().matches("[1-9]\\d*张"));
		// Points are fetched from the server with the stored token and compared as text, so the
		// screen must show the value unformatted.
		String points = post("customer.account.getCustomerInfo", "token=" + user().getString("token", ""))
				.getJSONObject("data").getString("current_point");
		assertEquals(points, ((TextView) centre.findViewById(R.id.tv_ac_user_center_score)).getText().toString());
		await(() -> cart.findViewById(R.id.lay_shoppingCar).getVisibility() == View.VISIBLE);
	}

	@Test
	public void logOutClearsUserAndKeepsMobile() {
		String mobile = freshMobile();
		String token = signIn(mobile, "abc123");
		// The centre is created before logging out so the test can check that the logout also
		// resets its balance line.
		SelfCenterActivity centre = Robolectric.buildActivity(SelfCenterActivity.class).setup().get();
		MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		click(more, R.id.bt_logout);
		// The logout button only asks; the positive button of the confirm dialog does the work.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		awaitToast("退出成功");
		assertFalse(FreshConstants.hasLogined(more));
		assertTrue(more.isFinishing());
		// Logging out clears the user preferences but keeps the last mobile in the separate
		// "userphone" file.
		assertEquals(mobile, more.getSharedPreferences("userphone", Context.MODE_PRIVATE).getString("phone", ""));
		assertEquals("0.00", ((TextView) centre.findViewById(R.id.tv_ac_user_center_blance)).getText().toString());
		// After logout the server refuses the old token with result "0".
		assertEquals("0", post("customer.account.getCustomerInfo", "token=" + token).getString("result"));

		// A second logout while signed out is refused on the client with an immediate toast.
		click(more, R.id.bt_logout);
		assertEquals("你尚未登录,快去登录吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredTokenBringsReLoginDialogAndReLoginSticks() {
		String mobile = freshMobile();
		signIn(mobile, "abc123");
		// Only the token is overwritten and the rest of the signed-in user is kept, so the
		// centre's first request is rejected and the re-login dialog appears.
		user().edit().putString("token", "expired").commit();
		ActivityController<SelfCenterActivity> tab = Robolectric.buildActivity(SelfCenterActivity.class).setup();
		SelfCenterActivity centre = tab.get();
		await(() -> tokenDialog() != null);
		assertEquals(centre.getString(R.string.token_unused),
				((TextView) tokenDialog().findViewById(R.id.txt_msg)).getText().toString());
		// The negative button signs the user out and opens the login screen, which next() then
		// reads.
		tokenDialog().findViewById(R.id.btn_neg).performClick();
		assertFalse(FreshConstants.hasLogined(centre));

		LoginActivity login = next(centre, LoginActivity.class);
		type(login, R.id.ed_ac_login_user_name, mobile);
		type(login, R.id.ed_ac_login_user_pwd, "abc123");
		click(login, R.id.btn_login);
		awaitToast("登录成功");
		tab.pause().resume();
		TextView coupons = centre.findViewById(R.id.tv_ac_user_center_coupon);
		// A freshly registered account is expected to hold exactly one coupon once the resume has
		// reloaded it.
		await(() -> coupons.getText().toString().equals("1张"));
		assertNull(tokenDialog());
		assertTrue(FreshConstants.hasLogined(centre));
	}

	/** The re-login dialog (FreshConstants.operateDialog, SelfCenterActivity.operateDialog) if one is showing. */
	static Dialog tokenDialog() {
		// The re-login dialog is told apart from confirm dialogs, like the logout one, by having a
		// message view and no positive button. The first match in shown order is returned, or null
		// when none is showing, so tests use it both to wait for the dialog and to prove it has
		// gone.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.txt_msg) != null && d.findViewById(R.id.btn_pos) == null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void forgotPasswordSetsNewOneAndOldNoLongerWorks() {
		String mobile = freshMobile();
		// The account starts with password old123 so the last lines can prove that password stops
		// working.
		signIn(mobile, "old123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_forget_password);
		ForgetActivity one = next(login, ForgetActivity.class);
		type(one, R.id.ed_ac_forget_user_name, mobile);
		click(one, R.id.bt_forget_one);
		awaitToast("验证码获取成功");

		ForgetTwoActivity two = next(one, ForgetTwoActivity.class);
		assertEquals(mobile, ((TextView) two.findViewById(R.id.tv_two_phone)).getText().toString());
		// the server checks the typed code; it never hands the code to the app
		type(two, R.id.ed_forget_ver, "999999x");
		click(two, R.id.bt_forget_two);
		awaitToast("验证码错误，请稍后重试~");
		// With the right code the server accepts the step, and the second screen closes itself.
		type(two, R.id.ed_forget_ver, smsCode(mobile));
		click(two, R.id.bt_forget_two);
		await(() -> two.isFinishing());

		ForgetThreeActivity three = next(two, ForgetThreeActivity.class);
		// A four-character password is refused on the client before any request, hence no await.
		type(three, R.id.ed_ac_forget_user_pwd, "new1");
		click(three, R.id.bt_forget_three);
		assertEquals("密码必须6位以上", ShadowToast.getTextOfLatestToast());
		type(three, R.id.ed_ac_forget_user_pwd, "new123");
		click(three, R.id.bt_forget_three);
		awaitToast("设置密码成功");
		assertEquals(LoginActivity.class.getName(),
				shadowOf(three).getNextStartedActivity().getComponent().getClassName());
		// The server itself is asked: the old password now fails with result "0" and the new one
		// succeeds with "1".
		assertEquals("0", post("customer.account.customerLogin", "mobile=" + mobile + "&password=old123")
				.getString("result"));
		assertEquals("1", post("customer.account.customerLogin", "mobile=" + mobile + "&password=new123")
				.getString("result"));
	}

	@Test
	public void forgotPasswordForUnknownMobileOffersRegister() {
		ForgetActivity one = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		type(one, R.id.ed_ac_forget_user_name, freshMobile());
		click(one, R.id.bt_forget_one);
		awaitToast("您还没有注册");
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(one).getNextStartedActivity().getComponent().getClassName());
		// A second read returns null, which proves the unknown mobile started exactly one screen.
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	@Test
	public void registerOfflineClosesTheLoadingDialogAndSaysSo() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Every step inside runs while offline() keeps the server unreachable.
		offline(() -> {
			type(reg, R.id.ed_ac_register_phone_number, freshMobile());
			click(reg, R.id.btn_register_verification_code);
			awaitToast("网络异常");
			// The loading dialog shown for the failed request must be closed once the failure is
			// reported.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// Clearing the toasts is needed because the second failure shows the same text;
			// without it the next awaitToast would pass on the first toast.
			ShadowToast.reset();
			type(reg, R.id.ed_ac_register_verification_code, "123456");
			type(reg, R.id.ed_ac_register_password, "abc123");
			click(reg, R.id.btn_ac_register_go);
			awaitToast("网络异常");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		});
	}

	@Test
	public void forgotPasswordOfflineClosesTheLoadingDialog() {
		ForgetActivity one = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		offline(() -> {
			type(one, R.id.ed_ac_forget_user_name, freshMobile());
			click(one, R.id.bt_forget_one);
			// Read right after the click: the loading dialog is already showing while the request
			// is outstanding, and it must close when the request fails.
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			await(() -> !loading.isShowing());
		});
	}
}
