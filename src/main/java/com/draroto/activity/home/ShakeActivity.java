/*
 * Runs a shake-for-points screen. A ShakeListener callback is gated by the isFinal flag, which
 * onStart clears and onStop sets. On a shake it vibrates the phone, pauses shake detection, and
 * two seconds later resumes detection and calls request. request sends the stored user id and
 * token, and depending on the reply swaps the shake background and title bar for the overlay
 * ll_shake_bg2, showing either the points won and the new total or the tvdd1 message. Tapping the
 * overlay brings the shake view back, and onDestroy stops and drops the listener.
 */
package com.draroto.activity.home;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ShakeListener;
import com.draroto.utils.Utils;
import com.draroto.view.swipeback.SwipeBackLayout;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * @Description 摇一摇类
 *
 */
public class ShakeActivity extends BaseActivity {

	private static final int SENSOR_SHAKE = 10;
	private static final String TAG = "TestSensorActivity";

	private Button btn_start;
	// 震动
	private Vibrator mVibrator;

	// 摇一摇
	private ShakeListener mShakeListener = null;

	/**
	 * ll_shake_bg and ll_commtile stay visible while waiting for a shake; ll_shake_bg2 is the
	 * overlay shown in their place once a reply arrives.
	 */
	private LinearLayout ll_shake_bg;
	private RelativeLayout ll_shake_bg2;
	private LinearLayout ll_commtile;
	/**
	 * request shows either tvdd1 alone or tvdd2 with tvdd3, hiding the other group, so the overlay
	 * never holds both messages.
	 */
	private TextView tvdd1, tvdd2, tvdd3;
	private RelativeLayout rel_back;
	private TextView tv_title = null;
	private Dialog pro;
	private ImageView ib_tuichu;

	private SwipeBackLayout mSwipeBackLayout;

	private Dialog dialog;
	/**
	 * Starts true so shakes are ignored until onStart; onStop sets it back, so shakes while the
	 * screen is stopped never vibrate or send a request.
	 */
	private boolean isFinal = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_shake);

		initView();
		initShake();

		// 震动
		if (mVibrator == null) {
			// Fetched after initShake, but onShake returns early until onStart, which always
			// follows onCreate, so the vibrator is set before any shake uses it.
			mVibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
		}

	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// Below API 19 the viewbanner view is hidden; from KitKat on it stays visible.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("摇一摇  送积分");
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		ll_shake_bg = (LinearLayout) findViewById(R.id.ll_shake_bg);
		ll_commtile = (LinearLayout) findViewById(R.id.top);
		ll_shake_bg2 = (RelativeLayout) findViewById(R.id.ll_shake_bg2);
		btn_start = (Button) findViewById(R.id.btn_start);
		tvdd1 = (TextView) findViewById(R.id.tvdd1);
		tvdd2 = (TextView) findViewById(R.id.tvdd2);
		tvdd3 = (TextView) findViewById(R.id.tvdd3);
		rel_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Tapping the result overlay dismisses it and restores the shake background and title bar,
		// ready for the next shake.
		ll_shake_bg2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ll_shake_bg2.setVisibility(View.GONE);
				ll_shake_bg.setVisibility(View.VISIBLE);
				ll_commtile.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Enables shake handling only while the activity is started.
		isFinal = false;
	}

	/**
	 * 查询摇奖结果
	 */
	private void request() {
		SharedPreferences sp = FreshConstants.getUserShared(this);
		String userid = sp.getString("userid", "");
		String token = sp.getString("token", "");

		// Without a login nothing is sent; the user gets a toast and is taken to LoginActivity,
		// and the shake screen is left unchanged.
		if (!FreshConstants.hasLogined(this)) {
			showToast(this, "亲，您还没登录哦，\n登录后再来摇金币吧");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("customerid", userid);
			params.put("token", token);
			executeRequest(new StringRequest(
					"https://www.store.example/mobile/v1/index/uri/customer.account.shakePoints",
					params, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							Map<String, Object> map;
							// A result of "1" means points were granted: data.add_points is the
							// amount won and data.points.current_points the new total, and both
							// must arrive as integers for the Integer casts to succeed.
							if (Utils.parseJsonStr(response).get("result")
									.equals("1")) {
								
								System.out.println("第一次摇成功！"+response);
								
								map = (Map<String, Object>) Utils.parseJsonStr(
										response).get("data");
								int add_points = (Integer) map.get("add_points");
								Map<String, Object> map2 = (Map<String, Object>) map
										.get("points");
								int accumulated_point = (Integer) map2
										.get("current_points");

								if (add_points == 0) {
									add_points = 0;
								}
								if (accumulated_point == 0) {
									accumulated_point = 0;
								}
								// The button is relabelled and the waiting view hidden before the
								// texts are filled; for example add_points 5 and a total of 120
								// show 5 积分 and 120 in red.
								btn_start.setText("立即选购");
								tvdd1.setVisibility(View.GONE);
								ll_shake_bg.setVisibility(View.GONE);
								ll_commtile.setVisibility(View.GONE);
								tvdd2.setVisibility(View.VISIBLE);

								tvdd2.setText(Html.fromHtml("恭喜你，此次摇到了"
										+ "<font color=\"red\">" + add_points
										+ " 积分" + "</font>"));
								tvdd3.setVisibility(View.VISIBLE);

								tvdd3.setText(Html
										.fromHtml("您的总积分为"
												+ "<font color=\"red\">"
												+ accumulated_point
												+ "</font>"
												+ ",可用于商品结账抵用\n继续努力哦！"));
								// The overlay is made visible only after both texts are set.
								ll_shake_bg2.setVisibility(View.VISIBLE);

							} else {
								System.out.println("摇过了！"+response);
								String errorMsg = Utils.parseJsonStr(response)
										.get("errorcode").toString();
								// Only errorcode 1002 changes the screen, showing tvdd1 in the
								// overlay; any other failure code leaves the shake view as it is.
								if ("1002".equals(errorMsg)) {
									tvdd3.setVisibility(View.GONE);
									tvdd2.setVisibility(View.GONE);
									tvdd1.setVisibility(View.VISIBLE);
									ll_shake_bg.setVisibility(View.GONE);
									ll_commtile.setVisibility(View.GONE);
									ll_shake_bg2.setVisibility(View.VISIBLE);
								}

							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
						}
					}));
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		isFinal = true;
	}

	public void GoMain(View v) {
		finish();
	}

	/** 初始化摇一摇 */
	private void initShake() {
		if (mShakeListener == null) {
			mShakeListener = new ShakeListener(this);
			mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

				@Override
				public void onShake() {
					// A shake while stopped does nothing at all, not even a vibration.
					if (isFinal) {
						return;
					}

					startVibrato();
					// Detection stops so that further shakes during the two-second wait cannot
					// queue more requests.
					mShakeListener.stop();

					// After 2000 ms the vibration is cut off and detection resumed, and only then
					// is the points request sent.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							mVibrator.cancel();
							// The null check matters because destoryShake clears the field; if the
							// activity is destroyed within the two seconds, the listener is not
							// restarted.
							if (mShakeListener != null) {
								mShakeListener.start();
							}
							request();
						}
					}, 2000);

				}
			});
		}
	}

	/**
	 * 震动
	 */
	public void startVibrato() {

		// 摇一摇震动
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1); // 第一个｛｝里面是节奏数组，
																	// -1为不重复
	}

	/**
	 * Nulling the field after stopping is what makes the delayed runnable in onShake skip its
	 * restart.
	 */
	private void destoryShake() {

		if (mShakeListener != null) {
			mShakeListener.stop();
			mShakeListener = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destoryShake();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume to TCAgent, paired with the onPause report below.
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
