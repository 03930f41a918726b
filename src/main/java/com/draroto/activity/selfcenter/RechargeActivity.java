/*
 * Lets the user top up their balance online or with a prepaid card, then hands the new balance
 * back to the caller. The online path loads packages into the list and opens a payment popup from
 * the list footer. It then requests an order number and pays by Alipay or WeChat. The card path
 * submits the card password directly. Alipay and card top-ups both go through addBalance and then
 * getCustomerMoney, while a WeChat success arrives through the wepaysuccess2 broadcast. Every
 * success path ends in returnMoney, and orderno and pmoneys carry the order from the order-number
 * request to the Alipay callback.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.flashbuy.FlashBuyWeChatPay;
import com.draroto.adapter.RechargeAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.OrderPay;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值: 选择充值套餐 (getAddmoneyList) 后用支付宝或微信支付, 或输入充值卡充值. 充值成功后以 276 返回新的余额
 * "money".
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "RechargeActivity";
	/**
	 * These only choose the branch in getOrderNo's response handler and are never sent to the
	 * server.
	 */
	private static final int PAY_ALIPAY = 0, PAY_WECHAT = 1;

	private Button btn_recharge_accounts, btn_recharge;
	private LinearLayout ll_fill, ll_recharge_cards;
	private ListView lv_recharge;
	private EditText et_search1;
	private RechargeAdapter adapter;
	/**
	 * Null until the package request succeeds; the footer click checks it, so the payment popup
	 * cannot open before packages load or when the list is empty.
	 */
	private List<Map<String, Object>> listmap;
	/**
	 * A new window replaces this on every showPayWindow call, and onClick dismisses whichever one
	 * is current.
	 */
	private PopupWindow payWindow;
	private Dialog progressDialog;
	/** 充值单号和金额 */
	private String orderno = "", pmoneys = "";

	// 微信充值成功 (WXPayEntryActivity 提交充值并取得余额后发出)
	private BroadcastReceiver wepaySuccess = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This broadcast comes after a WeChat top-up has already been credited, so it skips
			// addBalance and returns the balance carried by the broadcast.
			returnMoney(intent.getStringExtra("money"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_recharge);
		// initView must run before initData, because initData shows progressDialog and initView is
		// what creates it.
		initView();
		// Registered here and unregistered in onDestroy, so the receiver listens for as long as
		// this screen exists, including while the payment app is in front.
		registerReceiver(wepaySuccess, new IntentFilter("wepaysuccess2"));
		initData();
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.tv_title)).setText("充值");
		findViewById(R.id.rel_back).setOnClickListener(this);
		btn_recharge_accounts = (Button) findViewById(R.id.btn_recharge_accounts);
		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		ll_fill = (LinearLayout) findViewById(R.id.ll_fill);
		ll_recharge_cards = (LinearLayout) findViewById(R.id.ll_recharge_cards);
		lv_recharge = (ListView) findViewById(R.id.lv_recharge);
		et_search1 = (EditText) findViewById(R.id.et_search1);
		btn_recharge_accounts.setOnClickListener(this);
		btn_recharge.setOnClickListener(this);
		findViewById(R.id.rl_recharge).setOnClickListener(this);

		// The footer holds the row that opens the payment popup; it is added before any adapter is
		// set, which older ListView versions require for addFooterView.
		View footer = getLayoutInflater().inflate(R.layout.ac_recharge_botton, null);
		footer.findViewById(R.id.ll_recharge_bottom1).setOnClickListener(this);
		lv_recharge.addFooterView(footer);
		// The screen always starts on the online tab.
		showTab(true);
		progressDialog = Utils.createLoadingDialog(this, "正在加载...");
	}

	// 在线充值 / 充值卡充值
	private void showTab(boolean online) {
		// The two buttons swap the same pair of colors, so one tab always looks active and only
		// its panel is visible.
		btn_recharge_accounts.setBackgroundColor(online ? 0xFF4CAF50 : 0xFFFFFFFF);
		btn_recharge_accounts.setTextColor(online ? 0xFFFFFFFF : 0xFF333333);
		btn_recharge.setBackgroundColor(online ? 0xFFFFFFFF : 0xFF4CAF50);
		btn_recharge.setTextColor(online ? 0xFF333333 : 0xFFFFFFFF);
		ll_fill.setVisibility(online ? View.VISIBLE : View.GONE);
		ll_recharge_cards.setVisibility(online ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returns a new mutable map on each call, so callers can add request-specific keys without
	 * affecting other requests; missing preferences become empty strings, not null.
	 */
	private Map<String, String> getUserParams() {
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", share.getString("userid", ""));
		params.put("token", share.getString("token", ""));
		return params;
	}

	/** 充值套餐 */
	private void initData() {
		progressDialog.show();
		executeRequest(new StringRequest(UrlConstants.rechargeList, getUserParams(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("充值套餐……", response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// Only result "1" fills the list. Result "0" with the expired-token message opens
				// the token dialog, and any other reply leaves the list empty with no message.
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					listmap = (List<Map<String, Object>>) data.get("addmoney_list");
					// The adapter is created together with listmap, so whenever listmap is
					// non-null, getSelected can rely on adapter too.
					adapter = new RechargeAdapter(RechargeActivity.this, listmap);
					lv_recharge.setAdapter(adapter);
				} else if (result.containsKey("result") && result.get("result").toString().equals("0")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					if (data != null && data.containsKey("errmsg") && data.get("errmsg").equals("invalid customer token.")) {
						FreshConstants.operateDialog(RechargeActivity.this, getResources().getString(R.string.token_unused));
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(RechargeActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.btn_recharge_accounts:
			showTab(true);
			break;
		case R.id.btn_recharge:
			showTab(false);
			break;
		case R.id.ll_recharge_bottom1:
			// Taps are ignored until at least one package has loaded, because getSelected needs an
			// entry to fall back on.
			if (listmap != null && listmap.size() > 0) {
				showPayWindow();
			}
			break;
		case R.id.rl_recharge:
			if (TextUtils.isEmpty(et_search1.getText().toString())) {
				Toast.makeText(this, "请输入充值卡密码", Toast.LENGTH_SHORT).show();
			} else {
				// Passing null keeps the amount key out of the request; the card password goes in
				// as serial_number.
				addBalance("giftcard", et_search1.getText().toString(), null);
			}
			break;
		case R.id.recharge_alipay:
			payWindow.dismiss();
			getOrderNo(PAY_ALIPAY);
			break;
		case R.id.wechat_recharge:
			payWindow.dismiss();
			getOrderNo(PAY_WECHAT);
			break;
		case R.id.item_popupwindows_cancel:
			payWindow.dismiss();
			break;
		default:
			break;
		}
	}

	// 选择支付方式
	private void showPayWindow() {
		final View menuview = getLayoutInflater().inflate(R.layout.item2_popupwindows, null);
		menuview.findViewById(R.id.recharge_alipay).setOnClickListener(this);
		menuview.findViewById(R.id.wechat_recharge).setOnClickListener(this);
		menuview.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(this);
		// The popup fills the screen and is focusable, so it takes all touches and key input until
		// it is dismissed.
		payWindow = new PopupWindow(menuview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		payWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		payWindow.setAnimationStyle(R.style.PopupAnimation);
		// 点击选择框外面关闭
		menuview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on the dimmed area reach the root view and close the popup, while the three
				// buttons handle their own clicks.
				payWindow.dismiss();
			}
		});
		payWindow.showAtLocation(lv_recharge, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/** 选中的套餐 */
	private Map<String, Object> getSelected() {
		// maps is keyed by list position: the first position marked true wins, and null entries
		// count as unselected. For example, {0=false, 2=true} returns listmap.get(2), and an empty
		// map falls back to the first package.
		Map<Integer, Boolean> maps = adapter.getMaps();
		for (int i = 0; i < listmap.size(); i++) {
			if (maps.get(i) != null && maps.get(i)) {
				return listmap.get(i);
			}
		}
		return listmap.get(0);
	}

	/** 取得充值单号, 然后支付 */
	private void getOrderNo(final int payType) {
		// The amount is fixed before the request, so the Alipay callback and the WeChat
		// preferences use the same amount that was sent to the server.
		pmoneys = getSelected().get("rechargeMoney").toString();
		progressDialog.show();
		Map<String, String> params = getUserParams();
		params.put("amount", pmoneys);
		executeRequest(new StringRequest(UrlConstants.getMobileOrderId, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.i(TAG, "getMobileOrderId " + response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					// Kept in a field because the Alipay success callback runs later and reads
					// orderno and pmoneys from here.
					orderno = data.get("orderno").toString();
					if (payType == PAY_ALIPAY) {
						OrderPay.alipay(RechargeActivity.this, pmoneys, orderno,
								data.get("alipayNotify") == null ? "" : data.get("alipayNotify").toString(),
								new OrderPay.Callback() {

									@Override
									public void onPaySuccess() {
										addBalance("mobile_alipay", orderno, pmoneys);
									}
								});
					} else {
						// Saved with action "recharge" so the WeChat result handling can tell a
						// top-up from an order payment, and can submit it with this order number
						// and amount.
						SharedPreferences.Editor edits = FreshConstants.getUserShared(RechargeActivity.this).edit();
						edits.putString("orderno", orderno);
						edits.putString("action", "recharge");
						edits.putString("pmoneys", pmoneys);
						edits.commit();
						// The prepay request takes the amount in hundredths as an integer string.
						// For example, "12.5" gives 1250, and Math.round turns 0.29 * 100 =
						// 28.999999999999996 into 29 rather than truncating it to 28.
						new FlashBuyWeChatPay(RechargeActivity.this).getGetPrepayIdTask(
								Math.round(Double.parseDouble(pmoneys) * 100) + "", orderno,
								data.get("weipayNotify") == null ? "" : data.get("weipayNotify").toString()).execute();
					}
				} else {
					Toast.makeText(RechargeActivity.this, "获取充值单号失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(RechargeActivity.this, "获取充值单号失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/**
	 * 提交充值: 支付宝充值 (mobile_alipay, 充值单号和金额) 或充值卡 (giftcard, 卡密码)
	 */
	private void addBalance(final String balance_type, String serial_number, String amount) {
		progressDialog.show();
		Map<String, String> params = getUserParams();
		params.put("balance_type", balance_type);
		params.put("serial_number", serial_number);
		// Card top-ups pass null, so only Alipay top-ups send an amount.
		if (amount != null) {
			params.put("amount", amount);
		}
		executeRequest(new StringRequest(UrlConstants.addBalance, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.i(TAG, "addBalance " + response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					if (result.get("message") != null) {
						Toast.makeText(RechargeActivity.this, result.get("message").toString(), Toast.LENGTH_SHORT).show();
					}
					// Success does not return yet; the balance is fetched first so the caller
					// receives the server's figure.
					getCustomerMoney();
				} else {
					// Any result other than "1" lands here, with the server's errorcode appended
					// to the message.
					Toast.makeText(RechargeActivity.this, "充值失败，" + result.get("errorcode"), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(RechargeActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/** 充值后的余额 */
	private void getCustomerMoney() {
		progressDialog.show();
		executeRequest(new StringRequest(UrlConstants.GET_CUSTOMER_MONEY, getUserParams(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Map<String, Object> result = Utils.parseJsonStr(response);
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					// The balance is formatted by Utils.initNumber2 before it is returned.
					returnMoney(Utils.initNumber2(data.get("balance").toString()));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure, or on a result other than "1", the screen stays open and no result
				// is set, even though the top-up itself has already gone through.
				progressDialog.dismiss();
			}
		}));
	}

	/** 以 276 把余额返回个人中心 */
	private void returnMoney(String money) {
		Intent intent = new Intent();
		intent.putExtra("money", money);
		// 276 is the result code the caller reads. Finishing right after means the broadcast path
		// and the balance-fetch path both close the screen the same way.
		setResult(276, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with TCAgent.onPause, so each visit is reported as one resume/pause span.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; without it, the receiver would outlive the
		// activity.
		unregisterReceiver(wepaySuccess);
	}
}
