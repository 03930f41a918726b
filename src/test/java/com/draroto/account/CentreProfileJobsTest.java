/*
 * Tests the personal centre tab and the profile screens reached from it against the stub server.
 * Each test signs in a fresh mobile through ServerTest.signIn and sets server state directly with
 * post() where needed. It then drives the screens through clicks, popup windows, dialogs and faked
 * activity results. Outcomes are checked three ways: by the toast, by the "user" prefs, and by the
 * server's own record read back through info(). Clicking, typing, following the next started
 * screen and waiting for a toast all come from SignInJobsTest helpers.
 */
package com.draroto.account;

import static com.draroto.account.SignInJobsTest.awaitToast;
import static com.draroto.account.SignInJobsTest.click;
import static com.draroto.account.SignInJobsTest.freshMobile;
import static com.draroto.account.SignInJobsTest.next;
import static com.draroto.account.SignInJobsTest.type;
import static com.draroto.account.SignInJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.AddressListActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.selfcenter.MemberPointsActivity;
import com.draroto.activity.selfcenter.ModifyGenderOldActivity;
import com.draroto.activity.selfcenter.MoreInfoActivity;
import com.draroto.activity.selfcenter.MyBalanceActivity;
import com.draroto.activity.selfcenter.MyCouponeListActivity;
import com.draroto.activity.selfcenter.MyFavoriteActivity;
import com.draroto.activity.selfcenter.RechargeActivity;
import com.draroto.activity.selfcenter.SelfCenterActivity;
import com.draroto.activity.selfcenter.SetInfoActivity;
import com.draroto.activity.selfcenter.TestListView;
import com.draroto.activity.selfcenter.UpdatePasswordActivity;
import com.draroto.activity.selfcenter.UserInfoActivity;
import com.draroto.utils.FreshConstants;
import com.dalmevo.util.AndroidUtil;

/** The personal centre (tab 3), the profile screens, and More (help, about, version). */
@RunWith(RobolectricTestRunner.class)
public class CentreProfileJobsTest extends ServerTest {

	/**
	 * The signed-out test expects every entry to lead to LoginActivity. The signed-in test pairs
	 * ENTRIES[i] with screens[i] and skips index 0, the head photo.
	 */
	static final int[] ENTRIES = { R.id.iv_head_photo, R.id.ll_my_order, R.id.ll_pay, R.id.ll_shouhuo, R.id.ll_pingj,
			R.id.ll_shands, R.id.rel_sd, R.id.rel_recharge, R.id.ll_favourite, R.id.line_coupon, R.id.iv_setup,
			R.id.line_account, R.id.ll_personal_information, R.id.ll_address_manager, R.id.lljifen };

	static JSONObject info() {
		// Reads the server's current profile with the token from the "user" prefs, so it reflects
		// what the app saved rather than what the screen shows. With no token, an empty one is
		// sent.
		return post("customer.account.getCustomerInfo", "token=" + user().getString("token", "")).getJSONObject("data");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void signedOutEachEntryAsksToLogIn() {
		SelfCenterActivity centre = Robolectric.buildActivity(SelfCenterActivity.class).setup().get();
		for (int id : ENTRIES) {
			click(centre, id);
			// getNextStartedActivity takes the intent off the queue, so each check sees only what
			// this click started.
			assertEquals(LoginActivity.class.getName(),
					shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void signedInShowsFiguresFavouritesVipAndOpensEachEntry() {
		String token = signIn(freshMobile(), "abc123");
		// Tops up the balance through a 500 payment order whose serial number is then credited,
		// and adds product 1001 to the wish list. This gives the centre a balance and exactly one
		// favourite thumbnail to show.
		String serial = post("checkout.onepage.getMobileOrderId", "token=" + token + "&amount=500")
				.getJSONObject("data").getString("orderno");
		post("customer.account.addBalance", "token=" + token + "&balance_type=mobile_alipay&serial_number=" + serial);
		post("customer.account.addWishList", "token=" + token + "&productid=1001");

		SelfCenterActivity centre = Robolectric.buildActivity(SelfCenterActivity.class).setup().get();
		LinearLayout thumbs = centre.findViewById(R.id.ll_favourite2);
		// The wait holds until the thumbnail row and both figures have all been filled in,
		// whichever answers arrive first.
		await(() -> thumbs.getChildCount() == 1 && text(centre, R.id.tv_ac_user_center_coupon).equals("1张")
				&& text(centre, R.id.tv_ac_user_center_blance).equals("580.00"));
		assertEquals("0", text(centre, R.id.tv_ac_user_center_score));
		assertEquals(View.VISIBLE, centre.findViewById(R.id.iv_vips).getVisibility());
		thumbs.getChildAt(0).performClick();
		// The thumbnail's intent carries the product id that was added to the wish list above.
		assertEquals("1001", shadowOf(centre).getNextStartedActivity().getStringExtra("productid"));

		// Index 0 is null because the loop below starts at 1.
		Class<?>[] screens = { null, TestListView.class, TestListView.class, TestListView.class, TestListView.class,
				TestListView.class, TestListView.class, RechargeActivity.class, MyFavoriteActivity.class,
				MyCouponeListActivity.class, MoreInfoActivity.class, MyBalanceActivity.class, UserInfoActivity.class,
				AddressListActivity.class, MemberPointsActivity.class };
		for (int i = 1; i < ENTRIES.length; i++) {
			click(centre, ENTRIES[i]);
			assertEquals(screens[i].getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		}

		click(centre, R.id.iv_ac_user_center_calling2);
		// The call button asks in a dialog first. Only the dialog's positive button starts the
		// dial intent, with the number taken from the string resource.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		Intent dial = shadowOf(centre).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + centre.getString(R.string.liangxian_tel), dial.getDataString());
	}

	@Test
	public void profileSexAndBirthdayAreSaved() {
		signIn(freshMobile(), "abc123");
		String head = "https://www.shop.example/media/head.png";
		// head_url is set in both the prefs and the intent, so the test can later check that the
		// reopened profile still carries it.
		user().edit().putString("head_url", head).commit();
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("headurl", head)).setup().get();
		click(profile, R.id.ll_address_manager);
		// The sex choice opens as a PopupWindow, taken from the application shadow as the most
		// recent one.
		PopupWindow sex = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		sex.getContentView().findViewById(R.id.item_woman).performClick();
		awaitToast("修改成功");
		assertEquals("女", user().getString("sex", ""));
		assertEquals("女", info().getString("sex"));
		// After the save a new UserInfoActivity is started. Its intent must still carry the same
		// headurl, and it shows the saved sex.
		profile = next(profile, UserInfoActivity.class);
		assertEquals(head, profile.getIntent().getStringExtra("headurl"));
		assertEquals("女", text(profile, R.id.tv_user_sex));
		assertEquals("1990-01-01", text(profile, R.id.tv_user_birthday));
		// Cleared so that awaitToast below waits for the birthday's own toast and not the one left
		// by the sex change.
		ShadowToast.reset();
		click(profile, R.id.ll_user_birthday);
		PopupWindow wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Confirming the wheel without turning it saves the date it shows, which is 1990-01-01
		// here.
		wheel.getContentView().findViewById(R.id.tv_ensure).performClick();
		awaitToast("修改成功");
		assertEquals("1990-01-01", info().getString("birthday"));
		assertEquals("1990-01-01", user().getString("birthday", ""));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
	public void headPhotoFromCameraAndGalleryIsUploadedAndReturnedToCentre() throws Exception {
		signIn(freshMobile(), "abc123");
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("headurl", "")).setup().get();
		click(profile, R.id.rel_photo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		Intent camera = shadowOf(profile).getNextStartedActivity();
		// The camera is answered with RESULT_OK and no data. The profile then asks for a crop, and
		// that is answered with a 30×30 bitmap in the "data" extra.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The upload runs in the background; the prefs' head_url turning non-empty marks its end.
		await(() -> !user().getString("head_url", "").isEmpty());
		assertEquals(info().getString("head_url"), user().getString("head_url", ""));
		assertEquals("头像上传成功!", ShadowToast.getTextOfLatestToast());

		// from the gallery: the picture is cropped into the file the pick names, which the profile decodes
		String fromCamera = user().getString("head_url", "");
		click(profile, R.id.rel_photo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivity();
		// The pick intent names, in EXTRA_OUTPUT, the file the crop writes to. The test writes a
		// PNG there itself in place of the gallery.
		File cropped = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, null);
		// Deleted right after the result is delivered, so the profile must read the file while
		// handling receiveResult.
		cropped.delete();
		await(() -> !fromCamera.equals(user().getString("head_url", "")));
		assertEquals(info().getString("head_url"), user().getString("head_url", ""));

		click(profile, R.id.rel_back);
		// Back returns result code 205, with the new head url in the "url" extra for the centre to
		// show.
		assertEquals(205, shadowOf(profile).getResultCode());
		assertEquals(info().getString("head_url"), shadowOf(profile).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void modifyGenderOldOpensAndSaves() {
		signIn(freshMobile(), "abc123");
		ModifyGenderOldActivity old = Robolectric.buildActivity(ModifyGenderOldActivity.class).setup().get();
		click(old, R.id.bt_commit_gender_old);
		// Committing without a sex chosen is refused on the screen, before any request is sent.
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		click(old, R.id.iv_select_man);
		click(old, R.id.tv_birthday);
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Accepting the date picker as it opens fills tv_birthday with a yyyy-MM-dd date. The wait
		// lets the dialog's callback land.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> text(old, R.id.tv_birthday).matches("\\d{4}-\\d{2}-\\d{2}"));
		click(old, R.id.bt_commit_gender_old);
		awaitToast("修改成功");
		assertEquals("男", info().getString("sex"));
		// The server must store exactly the date the screen shows.
		assertEquals(text(old, R.id.tv_birthday), info().getString("birthday"));
		assertEquals("男", user().getString("sex", ""));
		assertTrue(old.isFinishing());
	}

	@Test
	public void changePasswordChecksAndWrongOld() {
		String mobile = freshMobile();
		signIn(mobile, "abc123");
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		click(profile, R.id.ll_personal_uppwd);
		UpdatePasswordActivity pwd = next(profile, UpdatePasswordActivity.class);
		click(pwd, R.id.bt_modify_psw);
		// Checks run in order: empty old password, then a new password such as new1 (which is
		// refused while new123 passes), then the two new entries differing. Each toast names the
		// first failing check.
		assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_old_psw, "abc123");
		type(pwd, R.id.et_new_psw_first, "new1");
		click(pwd, R.id.bt_modify_psw);
		assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_new_psw_first, "new123");
		type(pwd, R.id.et_new_psw_affirm, "new124");
		click(pwd, R.id.bt_modify_psw);
		assertEquals("新密码不一致", ShadowToast.getTextOfLatestToast());

		type(pwd, R.id.et_old_psw, "wrong1");
		type(pwd, R.id.et_new_psw_affirm, "new123");
		click(pwd, R.id.bt_modify_psw);
		// Only a wrong old password reaches the server. Its refusal also clears the old password
		// field.
		awaitToast("原密码错误");
		assertEquals("", text(pwd, R.id.et_old_psw));

		type(pwd, R.id.et_old_psw, "abc123");
		click(pwd, R.id.bt_modify_psw);
		awaitToast("修改成功,请登录");
		// A successful change signs the user out and opens login, and the server then accepts the
		// new password with result "1".
		assertFalse(FreshConstants.hasLogined(pwd));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(pwd).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", post("customer.account.customerLogin", "mobile=" + mobile + "&password=new123")
				.getString("result"));
	}

	@Test
	public void profileChangeWithExpiredTokenBringsReLoginDialog() {
		signIn(freshMobile(), "abc123");
		// The stored token is replaced with one the server refuses, so the profile change below
		// meets an invalid session.
		user().edit().putString("token", "expired").commit();
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		click(profile, R.id.ll_address_manager);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_man).performClick();
		// The wait needs a dialog that has txt_msg, not just any latest dialog.
		await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null);
		assertEquals(profile.getString(R.string.token_unused),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
		// The refused change leaves the sex in the prefs unset.
		assertEquals("", user().getString("sex", ""));
	}

	@Test
	public void moreShowsVersionHelpAndAbout() {
		signIn(freshMobile(), "abc123");
		MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		// The version line is the fixed prefix followed by the app's versionName.
		assertEquals("当前版本" + AndroidUtil.getVersionName(more), text(more, R.id.tv_version));
		click(more, R.id.ll_help_center);
		SetInfoActivity help = next(more, SetInfoActivity.class);
		// Help and About both open SetInfoActivity; only the page its WebView loads differs.
		assertEquals("https://www.shop.example/guide?name=app",
				shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
		click(more, R.id.ll_about_fresh);
		SetInfoActivity about = next(more, SetInfoActivity.class);
		assertEquals("https://www.shop.example/our-story?name=app",
				shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
	public void headPhotoPickOffersTheGalleryAndACancelMissingPictureOrRefusedUploadIsNoSuccess() throws Exception {
		signIn(freshMobile(), "abc123");
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("headurl", "")).setup().get();
		click(profile, R.id.rel_photo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivity();
		// The gallery pick is aimed at the external images collection.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(profile).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick shows neither a dialog nor a toast.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		// the gallery answers without writing the cropped picture
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, null);
		awaitToast("头像上传失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(profile, R.id.rel_photo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// A cancelled camera starts no crop.
		assertNull(shadowOf(profile).getNextStartedActivity());

		// the session has expired: the server refuses the upload
		user().edit().putString("token", "expired").commit();
		ShadowToast.reset();
		click(profile, R.id.rel_photo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		pick = shadowOf(profile).getNextStartedActivity();
		File cropped = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// This time the picture exists, so the failure toast here comes from the server refusing
		// the upload, not from a missing file.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, null);
		cropped.delete();
		awaitToast("头像上传失败");
	}

	@Test
	public void centreOpensOnACachedProfileWithoutReviewCountAndLetsGoOfItsReceiversWhenDestroyed() {
		signIn(freshMobile(), "abc123");
		RuntimeEnvironment.getApplication().getSharedPreferences("fenlei_cache", 0).edit().putString("userinfo",
				"{\"result\":\"1\",\"data\":{\"balance\":\"0\",\"current_point\":\"0\",\"mobile\":\"13900000000\","
						+ "\"nikename\":\"\",\"is_vip\":\"0\"}}").commit();
		ActivityController<SelfCenterActivity> centre = Robolectric.buildActivity(SelfCenterActivity.class).setup();
		assertEquals(View.GONE, centre.get().findViewById(R.id.tv_shopping_car_num).getVisibility());
		// After destroy, no receiver for the "logout" or "LOGINUPS2" broadcasts may remain
		// registered on the application.
		centre.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("logout")).isEmpty());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("LOGINUPS2")).isEmpty());
	}
}
