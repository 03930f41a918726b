/*
 * Submits a cart order with the chosen payment method, pays it, and then opens the order detail
 * screen. The first tap on the submit button calls createOrder. It stores the order number, locks
 * the method rows, clears the cart count and finishes CreateOrderActivity, then calls pay. Later
 * taps go straight to pay, so a failed or cancelled payment can be retried without creating a
 * second order. Alipay success is reported by notifyPaySuccess, bank card results return through
 * onActivityResult, and WeChat results arrive as broadcasts; each success ends in goOrderDetail.
 */
package com.draroto.activity.shoppingcar;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.OrderDetailActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.OrderPay;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 选择支付方式: 提交订单 (orderCreate) 后用支付宝, 微信或银行卡支付, 或货到付款. 订单只提交一次, 支付没有完成时
 * 可以再次支付. 完成后进入订单详情.
 */
public class PaymentsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PaymentsActivity";
	/** 银行卡支付 (WebViewPayActivity 返回 230 成功, 231 失败) */
	private static final int REQUEST_YHK_PAY = 229;
	/** 支付方式, 提交订单时的 payment_method */
	private static final String PAY_ALIPAY = "alipay", PAY_WECHAT = "weixin", PAY_YHK = "payeco",
			PAY_HDFK = "cashondelivery";

	private RadioButton radiob_alipay, radiob_wepay, radiob_yhk, radiob_hdfk;
	private Button bt_submit_order;
	/**
	 * Sent as payment_method and read by pay. It is fixed once an order exists, because the rows
	 * that change it are disabled.
	 */
	private String payType = PAY_ALIPAY;
	/**
	 * Only the display is formatted; pay receives the raw string from the intent.
	 */
	private String totalmoney;
	/** 提交订单后得到的订单号和支付通知地址 */
	private String orderno = "", alipayNotify = "", weipayNotify = "";
	private Dialog progressDialog;

	// 微信支付成功, 且已通知服务器 (WXPayEntryActivity)
	private BroadcastReceiver refreshview = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This broadcast only comes after the server has been told of the WeChat payment, so
			// the screen goes straight to the detail without calling notifyPaySuccess.
			goOrderDetail();
		}
	};
	// 微信支付取消
	private BroadcastReceiver refreshviewf = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancelling only relabels the button; orderno stays set, so the next tap calls pay
			// again.
			bt_submit_order.setText("重新支付");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payments);
		// Read before initView, because initView formats and shows this amount.
		totalmoney = getIntent().getStringExtra("totalmoney");
		initView();
		registerReceiver(refreshview, new IntentFilter("refreshview"));
		registerReceiver(refreshviewf, new IntentFilter("refreshviewf"));
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.tv_title)).setText("选择支付方式");
		findViewById(R.id.rel_back).setOnClickListener(this);
		((TextView) findViewById(R.id.payments_money)).setText(Utils.initNumber2(totalmoney) + "元");
		radiob_alipay = (RadioButton) findViewById(R.id.radiob_alipay);
		radiob_wepay = (RadioButton) findViewById(R.id.radiob_wepay);
		radiob_yhk = (RadioButton) findViewById(R.id.radiob_yhk);
		radiob_hdfk = (RadioButton) findViewById(R.id.radiob_hdfk);
		bt_submit_order = (Button) findViewById(R.id.bt_submit_order);
		findViewById(R.id.rel_alipay).setOnClickListener(this);
		findViewById(R.id.rel_wepay).setOnClickListener(this);
		findViewById(R.id.rel_yhk).setOnClickListener(this);
		findViewById(R.id.rel_hdfk).setOnClickListener(this);
		bt_submit_order.setOnClickListener(this);
		// Alipay is preselected, matching the field's default value.
		selectPayType(PAY_ALIPAY);
		progressDialog = Utils.createLoadingDialog(this, "正在提交订单...");
	}

	private void selectPayType(String type) {
		payType = type;
		// Keeps exactly one button checked; the rows receive the clicks, not the buttons.
		radiob_alipay.setChecked(type.equals(PAY_ALIPAY));
		radiob_wepay.setChecked(type.equals(PAY_WECHAT));
		radiob_yhk.setChecked(type.equals(PAY_YHK));
		radiob_hdfk.setChecked(type.equals(PAY_HDFK));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.rel_alipay:
			selectPayType(PAY_ALIPAY);
			break;
		case R.id.rel_wepay:
			selectPayType(PAY_WECHAT);
			break;
		case R.id.rel_yhk:
			selectPayType(PAY_YHK);
			break;
		case R.id.rel_hdfk:
			selectPayType(PAY_HDFK);
			break;
		case R.id.bt_submit_order:
			// An empty orderno means no order exists yet. Once createOrder succeeds, every tap
			// pays that same order.
			if (orderno.equals("")) {
				createOrder();
			} else {
				pay();
			}
			break;
		default:
			break;
		}
	}

	/** 提交订单 */
	private void createOrder() {
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(this);
		Intent intent = getIntent();
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", share.getString("userid", ""));
		params.put("token", share.getString("token", ""));
		params.put("quoteid", share.getString("quoteid", ""));
		// The cart reference comes from preferences and the delivery details from the intent; the
		// "liuyan" extra is sent as comment.
		params.put("addressid", intent.getStringExtra("addressid"));
		params.put("delivery_date", intent.getStringExtra("delivery_date"));
		params.put("delivery_time", intent.getStringExtra("delivery_time"));
		params.put("invoice_info", intent.getStringExtra("invoice_info"));
		params.put("comment", intent.getStringExtra("liuyan"));
		// The server records this method with the order, which is why the rows are locked after a
		// successful submit.
		params.put("payment_method", payType);
		executeRequest(new StringRequest(UrlConstants.orderCreate, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("提交订单……", response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					orderno = data.get("orderno").toString();
					if (data.get("alipayNotify") != null) {
						alipayNotify = data.get("alipayNotify").toString();
					}
					if (data.get("weipayNotify") != null) {
						weipayNotify = data.get("weipayNotify").toString();
					}
					// 订单已提交, 支付方式不能再改
					findViewById(R.id.rel_alipay).setEnabled(false);
					findViewById(R.id.rel_wepay).setEnabled(false);
					findViewById(R.id.rel_yhk).setEnabled(false);
					findViewById(R.id.rel_hdfk).setEnabled(false);
					// 购物车已清空
					FreshConstants.getUserShared(PaymentsActivity.this).edit().putString("count", "0").commit();
					// Lets other screens update the cart count after it has been reset to "0".
					sendBroadcast(new Intent("shoppingcarnum"));
					if (CreateOrderActivity.instances != null) {
						CreateOrderActivity.instances.setResult(256); // 购物车刷新
						CreateOrderActivity.instances.finish();
					}
					// Payment starts right after a successful submit, without a second tap.
					pay();
				} else {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					// An expired token takes priority over the server message, and a missing
					// message falls back to a generic text.
					if (data != null && data.containsKey("errmsg") && data.get("errmsg").equals("invalid customer token.")) {
						FreshConstants.operateDialog(PaymentsActivity.this, getResources().getString(R.string.token_unused));
					} else if (result.get("message") != null) {
						Toast.makeText(PaymentsActivity.this, result.get("message").toString(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PaymentsActivity.this, "提交订单失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(PaymentsActivity.this, "提交订单失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/** 按选择的方式支付订单 */
	private void pay() {
		// Cash on delivery has no payment step, so the order is complete once it is created.
		if (payType.equals(PAY_HDFK)) {
			// 货到付款
			Toast.makeText(this, "下单成功", Toast.LENGTH_SHORT).show();
			goOrderDetail();
		} else {
			// One call covers every online method. REQUEST_YHK_PAY is the request code for the
			// bank card screen, whose 230 and 231 results are handled in onActivityResult.
			OrderPay.pay(this, payType, orderno, totalmoney, alipayNotify, weipayNotify, "pay", REQUEST_YHK_PAY,
					new OrderPay.Callback() {

						@Override
						public void onPaySuccess() {
							notifyPaySuccess();
						}

						@Override
						public void onPayFail() {
							// The order is kept; only the label changes, and the next tap retries
							// pay.
							bt_submit_order.setText("重新支付");
						}
					});
		}
	}

	/** 支付宝支付成功后通知服务器 */
	private void notifyPaySuccess() {
		progressDialog.show();
		// Parameters come from OrderPay.notifyParams for this order number.
		Map<String, String> params = OrderPay.notifyParams(this, orderno);
		executeRequest(new StringRequest(UrlConstants.getAlipaySucess, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.i(TAG, "onlinePayNotify " + response);
				// Both the response and the error handler open the detail screen, so a failed
				// notice does not leave the user on this screen after paying.
				goOrderDetail();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				goOrderDetail();
			}
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, not requestCode; any other code, such as a plain back
		// press, leaves the screen unchanged.
		if (resultCode == 230) {
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			goOrderDetail();
		} else if (resultCode == 231) {
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
			bt_submit_order.setText("重新支付");
		}
	}

	/** 订单详情 */
	private void goOrderDetail() {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra("orderid", orderno);
		// id is always "0" when the detail is opened from here.
		intent.putExtra("id", "0");
		startActivity(intent);
		// Finishing means Back from the detail screen does not return to the payment screen of an
		// order that is already placed.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with TCAgent.onPause.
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
		// Removes both receivers registered in onCreate.
		unregisterReceiver(refreshview);
		unregisterReceiver(refreshviewf);
	}
}
