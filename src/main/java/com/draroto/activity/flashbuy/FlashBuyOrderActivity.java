/*
 * Checkout screen for a flash-buy order: it builds a summary from the cart items and cart JSON
 * passed in the Intent, then runs the payment chain. The pay button leads through check(),
 * creatOrder(), checkOrder() and then goAliPay or goWeChatPay, depending on currentPayType. The
 * Alipay result comes back through handler, and the WeChat result comes back through onNewIntent;
 * both success paths call notifyServer(). notifyServer() relies on the static orderno that
 * creatOrder() stored earlier. Every request wraps the shared progressDialog, which initView()
 * creates, so it must run before any request is sent.
 */
package com.draroto.activity.flashbuy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.FlashBuyOrderDetailActivity;
import com.draroto.utils.DensityUtils;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.draroto.utils.alipay.PayResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the back, pay-type and pay views, all routed through onClick
 * by view id.
 */
public class FlashBuyOrderActivity extends BaseActivity implements
		View.OnClickListener {
	private final String TAG = "FlashBuyOrderActivity";
	/**
	 * One map per cart line, parsed from the "data" string list; getParams_2 turns these into
	 * order lines and addProductViews turns them into thumbnails.
	 */
	private List<Map<String, Object>> data;
	private HorizontalScrollView mHsvProduct;
	private ScrollView mSvRoot;
	private View mBtWx, mBtzfb, mBtPay;
	/**
	 * Payment channel codes; PAYTYPE_ZFB is the default, so Alipay is used unless the WeChat
	 * button is tapped.
	 */
	private final int PAYTYPE_ZFB = 0, PAYTYPE_WX = 1;
	private int currentPayType = PAYTYPE_ZFB;
	private TextView mTvSum, mTvAddress;
	/**
	 * Set from the "total prices" extra and used only for the displayed sum; the amount actually
	 * charged comes from the server's "amount" field.
	 */
	private double total;
	private EditText mEtName, mEtMobile;
	private TextView mDeliveryTime;// 送达时间提示
	/**
	 * Parsed "selected_cart" JSON; stays null if parsing throws, and initView and addHeaderView
	 * then read it without a null check.
	 */
	private Map<String, Object> mCartData;
	/**
	 * Static, so it outlives this instance and is shared by every instance; the local variables
	 * named orderno in goAliPay, goWeChatPay and checkOrder hide it.
	 */
	static private String orderno;// 托过订单创建来获取订单号，成功与服务器通讯要使用
	/**
	 * Reused by every request in this class; showProgressDialog and closeProgressDialog assume it
	 * is non-null.
	 */
	Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_flashbuy_order);
		// Without the "data" list there is nothing to check out, so the screen closes before any
		// view is bound.
		if (getIntent() == null
				|| getIntent().getStringArrayListExtra("data") == null) {
			finish();
			return;
		}
		// Order matters: initView reads mCartData and addProductViews reads data, so both must be
		// filled first.
		InitIntentData();// 获取Intent传过来的数据
		getData();
		initView();
	}

	// 获取Intent传过来的数据
	private void InitIntentData() {
		try {
			// A parse failure is swallowed, which leaves mCartData null.
			mCartData = Utils.parseJsonStr(getIntent().getStringExtra(
					"selected_cart"));
		} catch (Exception e) {
		}
	}

	/**
	 * Final step after a payment succeeds: reports the order to the server, then opens the order
	 * detail screen with the same orderNo.
	 */
	private void notifyServer() {
		showProgressDialog("正在加载...");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token",
				FreshConstants.getUserShared(this).getString("token", ""));
		params.put("orderName", orderno);
		params.put("clientType", "APP_ANDROID");
		StringRequest request = new StringRequest(
				"https://wx.shop.example/sdg/payorder", params,
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						closeProgressDialog();
						Map<String, Object> map = Utils.parseJsonStr(arg0);
						// This matches only when the parsed value is the String "1"; creatOrder
						// and checkOrder instead compare result + "", which also accepts
						// non-string values. Any other result keeps the screen open.
						if ("1".equals(map.get("result"))) {
							Intent intent = new Intent(
									FlashBuyOrderActivity.this,
									FlashBuyOrderDetailActivity.class);
							intent.putExtra("orderNo", orderno);
							startActivity(intent);

							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						closeProgressDialog();
						// A network error also closes the checkout, even though the payment itself
						// may already have gone through.
						finish();

					}
				});
		executeRequest(request);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
					notifyServer();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
								.show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT)
								.show();

					}

				}
				break;
			}
			// what == 2 only shows the check result carried in msg.obj to the user.
			case 2: {
				Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * 支付宝支付业务
	 * 
	 * @param result
	 */
	private void goAliPay(Map<String, Object> result) {
		// All three values come from the createorder response's data object, passed through
		// checkOrder.
		String orderno = result.get("orderName").toString();
		String notify_url = result.get("alipayNotify").toString();
		String total = result.get("amount").toString();
		// Its own loading dialog is created here, separate from progressDialog.
		FreshConstants.getPayOutTradeNo(handler, this,
				Utils.createLoadingDialog(this, "正在加载..."), total
						+ "", orderno, notify_url);
	}

	/**
	 * 微信支付
	 * 
	 * @param result
	 */
	private void goWeChatPay(Map<String, Object> result) {
		FlashBuyWeChatPay mBuyWeChatPay = new FlashBuyWeChatPay(this);

		String notify_url = result.get("weipayNotify").toString();
		String orderno = result.get("orderName").toString();

		String amount = result.get("amount").toString();// 订单金额
		// The amount is converted to a count in the smallest unit: for example "12.5" becomes
		// 12.5, then 12.5 * 100 gives "1250.0", which goes into Utils.initNumber.
		double total = Double.parseDouble(amount);
		FlashBuyWeChatPay.GetPrepayIdTask getPrepayIdTask = mBuyWeChatPay.getGetPrepayIdTask(
				Utils.initNumber(total * 100 + ""), orderno, notify_url);
		SharedPreferences sp = FreshConstants.getUserShared(this);
		SharedPreferences.Editor edits = sp.edit();
		// The order number, action and amount are saved to the user preferences before the task
		// starts, so they are available once the WeChat flow returns to this screen.
		edits.putString("orderno", orderno);
		edits.putString("action", "flash_pay");
		edits.putString("pmoneys", total + "");
		edits.commit();
		getPrepayIdTask.execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The WeChat flow reopens this activity with "iswechatpay" set to true; any other new
		// Intent is ignored.
		boolean flag = intent.getBooleanExtra("iswechatpay", false);
		if (flag) {
			notifyServer();
		}
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		mTvAddress = (TextView) findViewById(R.id.flashbuy_order_address);
		mTvSum = (TextView) findViewById(R.id.flashbuy_order_sum);
		mEtMobile = (EditText) findViewById(R.id.flashbuy_order_mobile);
		mEtName = (EditText) findViewById(R.id.flashbuy_order_name);
		mBtWx = findViewById(R.id.flashbuy_order_wxzf);
		mBtzfb = findViewById(R.id.flashbuy_order_zfb);
		mBtPay = findViewById(R.id.flashbuy_order_pay);
		mHsvProduct = (HorizontalScrollView) findViewById(R.id.flashbuy_order_hsv);
		mSvRoot = (ScrollView) findViewById(R.id.flashbuy_order_sv);
		mDeliveryTime = (TextView) findViewById(R.id.flashbuy_delivery_time);

		mTvAddress.setText(getIntent().getStringExtra("address"));
		// The extra key contains a space and defaults to 0 when it is missing.
		total = getIntent().getDoubleExtra("total prices", 0);
		mTvSum.setText("￥" + Utils.initNumber(total + "") + "元");
		// is_sale为false时显示预计送达时间
		if ("false".equals(mCartData.get("is_sale"))) {
			mDeliveryTime.setText("可能在2小时后送达");
		}
		mBtPay.setOnClickListener(this);
		mBtWx.setOnClickListener(this);
		mBtzfb.setOnClickListener(this);

		addHeaderView();
		addProductViews();
		initTopBar();
		// Created last and only once; the request methods depend on it existing.
		if (progressDialog == null)
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
	}

	private void initTopBar() {
		findViewById(R.id.rel_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("结账");
	}

	private void getData() {
		data = new ArrayList<Map<String, Object>>();
		List<String> list = getIntent().getStringArrayListExtra("data");
		// Each string is expected to be a JSON object; the "data" check in onCreate guarantees the
		// list itself is non-null.
		for (String value : list) {
			Map<String, Object> item = Utils.parseJsonStr(value);
			data.add(item);
			Log.i(TAG, value);
		}

	}

	private void addProductViews() {
		// Thumbnails go into the first child of the horizontal scroll view, which is assumed to be
		// a LinearLayout.
		LinearLayout hsv_root = (LinearLayout) mHsvProduct.getChildAt(0);
		for (int i = 0; i < data.size(); i++) {
			ImageView iv = new ImageView(this);
			DensityUtils.init(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DensityUtils.dip2px(80), DensityUtils.dip2px(80));
			// The size is converted from dp, but this margin is 20 raw pixels.
			params.leftMargin = 20;
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(params);

			ImageLoader.getInstance().displayImage(
					data.get(i).get("image_url").toString(), iv,
					ImageLoadOptions.getOptions(0));
			hsv_root.addView(iv);

		}
	}

	private void addHeaderView() {
		ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.ac_flashbuy_product_item_header, null);
		TextView tv = (TextView) headerView
				.findViewById(R.id.flashbuy_header_text);
		// Only the first character is kept (for example "abc" becomes "a"); "driver_name" must be
		// present and non-empty, or this call throws.
		String name = getIntent().getStringExtra("driver_name").substring(0, 1);
		tv.setText("您的订单将由" + name + "师傅送到以下地址(待配送订单"
				+ mCartData.get("left_shipping_num") + "件)");
		((ViewGroup) mSvRoot.getChildAt(0)).addView(headerView, 0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.flashbuy_order_zfb:
			// The selected button gets the dd background with white text, and the other reverts to
			// cell_searchtop_up with black text.
			mBtzfb.setBackgroundResource(R.drawable.dd);
			mBtWx.setBackgroundResource(R.drawable.cell_searchtop_up);
			((TextView) mBtzfb).setTextColor(Color.WHITE);
			((TextView) mBtWx).setTextColor(Color.BLACK);

			currentPayType = PAYTYPE_ZFB;

			break;
		case R.id.flashbuy_order_wxzf:
			mBtWx.setBackgroundResource(R.drawable.dd);
			mBtzfb.setBackgroundResource(R.drawable.cell_searchtop_up);
			((TextView) mBtWx).setTextColor(Color.WHITE);
			((TextView) mBtzfb).setTextColor(Color.BLACK);

			currentPayType = PAYTYPE_WX;
			break;

		case R.id.flashbuy_order_pay:
			// Nothing is sent unless the form passes validation.
			if(check()){
				creatOrder();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a toast for the first failing field only: empty name, then empty mobile, then a mobile
	 * rejected by Utils.isMobileNO. Returns true only when all three pass.
	 */
	private boolean check() {
		if (TextUtils.isEmpty(mEtName.getText().toString())) {
			Toast.makeText(this, "请输入收货人姓名", Toast.LENGTH_SHORT).show();
		}
		else if (TextUtils.isEmpty(mEtMobile.getText().toString())) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		}else if (!Utils.isMobileNO(mEtMobile.getText().toString())) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		}
		else return true;
			
		return false;
	}

	private void creatOrder() {
		// 日志中不输出token
		Map<String, String> logParams = getParams_2();
		// getParams_2 builds a new map on every call, so removing the token here leaves the
		// request parameters, built by a separate call, untouched.
		logParams.remove("token");
		Log.d(TAG, "" + Utils.map2json(logParams));
		Log.d(TAG,getParams_2().get("lines"));
		showProgressDialog("正在创建订单...");
		// The current millisecond timestamp makes each create URL distinct, and caching is also
		// turned off below.
		String url = "https://wx.shop.example/sdg/createorder?"
				+ "timestamp=" + System.currentTimeMillis();
		StringRequest request = new StringRequest(url, getParams_2(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						closeProgressDialog();
						Log.i(TAG, arg0 + "");
						Map<String, Object> result = Utils.parseJsonStr(arg0);
						// Concatenating with "" compares the string form, so both 1 and "1" match,
						// while a missing value becomes "null" and fails.
						if ("1".equals(result.get("result") + "")) {
							Map<String, Object> data = (Map<String, Object>) result
									.get("data");
							// Stored in the static field so notifyServer can still use it after
							// the payment round-trip.
							orderno = data.get("orderName").toString();// 托过订单创建来获取订单号，成功与服务器通讯要使用
							checkOrder(data);
						} else {
							Object message = result.get("message");
							if (message != null) {
								Toast.makeText(FlashBuyOrderActivity.this,
										message.toString(), Toast.LENGTH_SHORT)
										.show();

							} else {
								Toast.makeText(FlashBuyOrderActivity.this,
										"生成订单失败", Toast.LENGTH_SHORT).show();
							}

						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						closeProgressDialog();

						Toast.makeText(FlashBuyOrderActivity.this, "生成订单失败",
								Toast.LENGTH_SHORT).show();
					}
				});
		request.setShouldCache(false);
		executeRequest(request);

	}

	/**
	 * Asks the server whether the new order can be paid; only a result of "1" with data "true"
	 * starts the chosen payment flow.
	 */
	private void checkOrder(final Map<String, Object> orderResult) {
		Log.i("FlashBuyOrderActivity---->checkOrder", "checkOrder");
		String orderno = orderResult.get("orderName").toString();

		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("orderName", orderno);
		StringRequest request = new StringRequest(
				"https://wx.shop.example/sdg/checkpayorder", parmas,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						Log.i("FlashBuyOrderActivity---->checkOrder",
								arg0 + "");

						Map<String, Object> checkResult = Utils
								.parseJsonStr(arg0);

						if ("1".equals(checkResult.get("result") + "")) {
							boolean flag = false;
							// A missing or unparsable data value leaves flag false, and then
							// nothing happens, with no message shown.
							try {
								flag = Boolean.parseBoolean(checkResult.get(
										"data").toString());
							} catch (Exception e) {
							}

							if (flag) {
								if (currentPayType == PAYTYPE_ZFB) {
									goAliPay(orderResult);
								} else {
									// Replaces the stored value with its string form before the
									// WeChat step reads it.
									orderResult.put(
											"orderName",
											orderResult.get("orderName")
													.toString());
									goWeChatPay(orderResult);
								}
							}
						} else {
							Toast.makeText(getApplicationContext(), "请重试",
									Toast.LENGTH_SHORT).show();

						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						Log.i("FlashBuyOrderActivity---->checkOrder", arg0
								+ "");
						Toast.makeText(getApplicationContext(), "请重试",
								Toast.LENGTH_SHORT).show();

					}
				});
		request.setShouldCache(false);
		executeRequest(request);

	}

	/**
	 * Builds the createorder form. Cart item keys are renamed: count becomes quantity,
	 * default_code becomes product_code, productName becomes product_name and lst_price becomes
	 * price.
	 */
	private Map<String, String> getParams_2() {
		JSONArray arr = new JSONArray();
		for (Map<String, Object> product : data) {
			JSONObject json = new JSONObject();
			try {
				json.put("quantity", product.get("count"));
				json.put("product_code", product.get("default_code"));
				json.put("product_name", product.get("productName"));
				json.put("price", product.get("lst_price"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			arr.put(json);
		}
		// The cart JSON is parsed again here rather than taken from mCartData; waveId and
		// warehouseId must be present, or toString throws.
		Map<String, Object> cart = Utils.parseJsonStr(getIntent()
				.getStringExtra("selected_cart"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("token",
				FreshConstants.getUserShared(this).getString("token", ""));
		params.put("clientType", "APP_ANDROID");
		params.put("name", mEtName.getText().toString());
		params.put("mobile", mEtMobile.getText().toString());
		params.put("address", mTvAddress.getText().toString());
		params.put("waveId", cart.get("waveId").toString());
		params.put("warehouseId", cart.get("warehouseId").toString());
		params.put("lines", arr.toString());
		// Coordinates default to 0, which is sent as "0.0".
		params.put("lng", getIntent().getDoubleExtra("lng", 0) + "");
		params.put("lat", getIntent().getDoubleExtra("lat", 0) + "");
		return params;
	}
	
	private void showProgressDialog(String text)
	{
		// The dialog's layout must contain tipTextView; the dialog is non-cancelable so the user
		// cannot dismiss it while a request is running.
		TextView tipTextView = (TextView) progressDialog.getWindow().findViewById(R.id.tipTextView);	
		tipTextView.setText(text);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void closeProgressDialog()
	{
		progressDialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// TCAgent is notified on every resume and pause, keeping its calls paired with the
		// activity lifecycle.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
