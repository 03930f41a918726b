/*
 * Loads one order by the number passed in the intent, using the stored token and user id, and
 * fills the screen with product thumbnails and total quantity, recipient, delivery time, payment
 * method, amounts, invoice and status. showData derives the status with getStatusText and shows
 * only the actions that fit it; onClick then pays, cancels, reorders, or opens the share-order,
 * logistics or product-list screen. Every change of state, be it a cancel, a payment confirmation,
 * bank-card result 230 or a restart after a payment started here, calls initData again so the
 * screen reloads from the server. orderData stays null until the first successful load.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.shoppingcar.ShoppingCarNewActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.OrderPay;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单详情: 收货信息, 商品, 金额, 发票和订单状态; 待付款的订单可以继续支付或取消, 已完成的可以晒单,
 * 已完成或已取消的可以重新下单, 已发货的可以查看物流.
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "OrderDetailActivity";
	/** 银行卡支付 (WebViewPayActivity 返回 230 成功, 231 失败) */
	private static final int REQUEST_YHK_PAY = 229;

	/**
	 * Order number from the intent, shown in the header and sent as orderno in every request.
	 */
	private String orderid;
	private Map<String, Object> orderData;
	private List<Map<String, Object>> productList;
	/**
	 * Sum of product quantities, recomputed by each showData and passed to the share-order and
	 * logistics screens.
	 */
	private int productCount;
	private Dialog progressDialog;

	private TextView tv_number_str, tv_iscancel, tv_countss, tv_money1, tv_person_name, tv_person_phone,
			tv_person_address, tv_person_time, tv_payType, tv_paymoney, tv_coup, tv_discount, tv_discountpoints,
			tv_totalmon, invoce1, invoce2;
	private TextView tv_gopay, tv_cancelorder, tv_gobaskorder, tv_cxxd, tv_reording2;
	private HorizontalScrollView hsv_product_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_detail);
		orderid = getIntent().getStringExtra("orderid");
		initView();
		initData();
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.tv_title)).setText("订单详情");
		findViewById(R.id.rel_back).setOnClickListener(this);
		tv_number_str = (TextView) findViewById(R.id.tv_number_str);
		tv_iscancel = (TextView) findViewById(R.id.tv_iscancel);
		hsv_product_list = (HorizontalScrollView) findViewById(R.id.hsv_product_list);
		tv_countss = (TextView) findViewById(R.id.tv_countss);
		tv_money1 = (TextView) findViewById(R.id.tv_money1);
		tv_person_name = (TextView) findViewById(R.id.tv_person_name);
		tv_person_phone = (TextView) findViewById(R.id.tv_person_phone);
		tv_person_address = (TextView) findViewById(R.id.tv_person_address);
		tv_person_time = (TextView) findViewById(R.id.tv_person_time);
		tv_payType = (TextView) findViewById(R.id.tv_payType);
		tv_paymoney = (TextView) findViewById(R.id.tv_paymoney);
		tv_coup = (TextView) findViewById(R.id.tv_coup);
		tv_discount = (TextView) findViewById(R.id.tv_discount);
		tv_discountpoints = (TextView) findViewById(R.id.tv_discountpoints);
		tv_totalmon = (TextView) findViewById(R.id.tv_totalmon);
		invoce1 = (TextView) findViewById(R.id.invoce1);
		invoce2 = (TextView) findViewById(R.id.invoce2);
		tv_gopay = (TextView) findViewById(R.id.tv_gopay);
		tv_cancelorder = (TextView) findViewById(R.id.tv_cancelorder);
		tv_gobaskorder = (TextView) findViewById(R.id.tv_gobaskorder);
		tv_cxxd = (TextView) findViewById(R.id.tv_cxxd);
		tv_reording2 = (TextView) findViewById(R.id.tv_reording2);
		tv_gopay.setOnClickListener(this);
		tv_cancelorder.setOnClickListener(this);
		tv_gobaskorder.setOnClickListener(this);
		tv_cxxd.setOnClickListener(this);
		tv_reording2.setOnClickListener(this);
		tv_countss.setOnClickListener(this);
		tv_number_str.setText(orderid);
		progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
	}

	private void initData() {
		// Each request shows the shared dialog and both callbacks dismiss it.
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", share.getString("token", ""));
		params.put("customerid", share.getString("userid", ""));
		params.put("orderno", orderid);
		executeRequest(new StringRequest(UrlConstants.getOrderDetail, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("订单详情……", response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// Result "1" stores the order and fills the screen; result "0" with the exact text
				// "invalid customer token." opens the re-login dialog, other "0" replies show a
				// toast, and any other result only dismisses the dialog.
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					orderData = (Map<String, Object>) result.get("data");
					showData();
				} else if (result.containsKey("result") && result.get("result").toString().equals("0")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					if (data != null && data.containsKey("errmsg") && data.get("errmsg").equals("invalid customer token.")) {
						FreshConstants.operateDialog(OrderDetailActivity.this, getResources().getString(R.string.token_unused));
					} else {
						Toast.makeText(OrderDetailActivity.this, "获取订单详情失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(OrderDetailActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	private String get(Map<String, Object> map, String key) {
		// A null map or a missing or null value gives "", so callers can compare and concatenate
		// without null checks.
		if (map == null || map.get(key) == null) {
			return "";
		}
		return map.get(key).toString();
	}

	/** 优惠金额: 不是数字时为 0 */
	private String getDiscount(String key) {
		// Non-numeric values, the empty one included, become "0". Example: "-12.5" becomes 12.5 by
		// abs and shows as "-" + initNumber2("12.5") + "元"; the server's sign is ignored and the
		// amount is always shown as a deduction.
		String value = get(orderData, key);
		if (!FreshConstants.isNum(value)) {
			value = "0";
		}
		return "-" + Utils.initNumber2(Math.abs(Float.parseFloat(value)) + "") + "元";
	}

	/** 订单状态, 与 TestListView 的分类相同 */
	private String getStatusText() {
		// continue_pay "1" takes precedence over order_status; any status other than canceled or
		// complete, an empty one included, counts as awaiting delivery.
		if (get(orderData, "continue_pay").equals("1")) {
			return "待付款";
		}
		String status = get(orderData, "order_status");
		if (status.equals("canceled")) {
			return "已取消";
		} else if (status.equals("complete")) {
			return "已完成";
		}
		return "待收货";
	}

	/**
	 * Unknown codes are shown as they are, and a missing method as an empty string.
	 */
	private String getPayTypeText(String payment_method) {
		if (payment_method.equals("alipay")) {
			return "支付宝支付";
		} else if (payment_method.equals("weixin")) {
			return "微信支付";
		} else if (payment_method.equals("payeco")) {
			return "银行卡支付";
		} else if (payment_method.equals("cashondelivery")) {
			return "货到付款";
		}
		return payment_method;
	}

	private void showData() {
		String status = getStatusText();
		tv_iscancel.setText(status);

		// 商品图片
		productList = new ArrayList<Map<String, Object>>();
		Map<String, Object> product_list = (Map<String, Object>) orderData.get("product_list");
		if (product_list != null && product_list.get("product_info") != null) {
			productList = (List<Map<String, Object>>) product_list.get("product_info");
		}
		// The scroll view's first child must be a LinearLayout; clearing it keeps a reload from
		// duplicating the thumbnails.
		LinearLayout ll_products = (LinearLayout) hsv_product_list.getChildAt(0);
		ll_products.removeAllViews();
		productCount = 0;
		for (int i = 0; i < productList.size(); i++) {
			Map<String, Object> product = productList.get(i);
			ImageView iv = new ImageView(this);
			// 70dp squares; the left margin of 15 is in raw pixels, not dp.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dp2px(this, 70), Utils.dp2px(this, 70));
			params.setMargins(15, 0, 0, 0);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoader.getInstance().displayImage(get(product, "image"), iv, ImageLoadOptions.getOptions(0));
			// Thumbnails have no id, so their taps reach the default branch of onClick and open
			// the product list.
			iv.setOnClickListener(this);
			ll_products.addView(iv);
			// qty_ordered is preferred over qty and parsed as a float then truncated, so "2.0000"
			// adds 2; a quantity that fails to parse adds nothing.
			String qty = product.containsKey("qty_ordered") ? get(product, "qty_ordered") : get(product, "qty");
			try {
				productCount += (int) Float.parseFloat(qty);
			} catch (Exception e) {
			}
		}
		tv_countss.setText("共" + productCount + "件");

		tv_person_name.setText(get(orderData, "username"));
		tv_person_phone.setText(get(orderData, "telephone"));
		tv_person_address.setText(get(orderData, "address"));
		// Date and time joined by a space; a missing part leaves an empty side.
		tv_person_time.setText(get(orderData, "delivery_date") + " " + get(orderData, "delivery_time"));
		tv_payType.setText(getPayTypeText(get(orderData, "payment_method")));

		tv_paymoney.setText(Utils.initNumber2(get(orderData, "base_subtotal")) + "元");
		tv_coup.setText(getDiscount("base_subtotal_with_coupon_discount"));
		tv_discount.setText(getDiscount("base_customer_balance_amount_used"));
		tv_discountpoints.setText(getDiscount("base_subtotal_with_points_discount"));
		// The grand total appears both in the amount section and in the header.
		String total = Utils.initNumber2(get(orderData, "base_grand_total")) + "元";
		tv_totalmon.setText(total);
		tv_money1.setText(total);

		// 发票
		Map<String, Object> invoice = null;
		// Anything other than a map is treated as no invoice.
		if (orderData.get("invoice_info") instanceof Map) {
			invoice = (Map<String, Object>) orderData.get("invoice_info");
		}
		if (invoice == null || get(invoice, "title").equals("")) {
			invoce1.setText("不需要发票");
			invoce2.setText("");
		} else {
			invoce1.setText(get(invoice, "title"));
			invoce2.setText(get(invoice, "type"));
		}

		// 按状态显示操作
		tv_gopay.setVisibility(View.GONE);
		tv_cancelorder.setVisibility(View.GONE);
		tv_gobaskorder.setVisibility(View.GONE);
		tv_cxxd.setVisibility(View.GONE);
		tv_reording2.setVisibility(View.GONE);
		// Awaiting payment shows pay and cancel; cancelled shows reorder; completed shows share
		// order, reorder and logistics; any other status shows logistics only.
		if (status.equals("待付款")) {
			tv_gopay.setVisibility(View.VISIBLE);
			tv_cancelorder.setVisibility(View.VISIBLE);
		} else if (status.equals("已取消")) {
			tv_cxxd.setVisibility(View.VISIBLE);
		} else if (status.equals("已完成")) {
			tv_gobaskorder.setVisibility(View.VISIBLE);
			tv_cxxd.setVisibility(View.VISIBLE);
			tv_reording2.setVisibility(View.VISIBLE);
		} else {
			tv_reording2.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.tv_gopay:
			goPay();
			break;
		case R.id.tv_cancelorder:
			// The cancel request is sent only from the positive button.
			new AlertDialog(this).builder().setMsg("确定取消该订单吗？").setNegativeButton("取消", null)
					.setPositiveButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							orderOperate(UrlConstants.cancelOrder, "订单已取消", "取消订单失败");
						}
					}).show();
			break;
		case R.id.tv_cxxd:
			// Reorder runs immediately, without a confirmation dialog.
			orderOperate(UrlConstants.reOrding, "商品已重新加入购物车", "重新下单失败");
			break;
		case R.id.tv_gobaskorder: {
			// 晒单
			ArrayList<String> list = new ArrayList<String>();
			for (Map<String, Object> product : productList) {
				list.add(get(product, "image"));
			}
			Intent intent = new Intent(this, Saidan.class);
			intent.putExtra("orderid", orderid);
			intent.putExtra("status", getStatusText());
			intent.putExtra("date", get(orderData, "created_at"));
			intent.putExtra("count", productCount + "");
			intent.putExtra("money", Utils.initNumber2(get(orderData, "base_grand_total")));
			intent.putExtra("list", (Serializable) list);
			startActivity(intent);
			break;
		}
		case R.id.tv_reording2: {
			// 物流
			Intent intent = new Intent(this, WuliuActivity.class);
			intent.putExtra("orderid", orderid);
			intent.putExtra("count", productCount + "");
			intent.putExtra("money", Utils.initNumber2(get(orderData, "base_grand_total")));
			intent.putExtra("dqr", getStatusText());
			startActivity(intent);
			break;
		}
		default: {
			// 商品图片和件数: 商品列表
			if (orderData != null) {
				Intent intent = new Intent(this, OrderDetailListNew.class);
				intent.putExtra("orderid", orderid);
				startActivity(intent);
			}
			break;
		}
		}
	}

	/**
	 * 取消订单 (cancelOrder) 或重新下单 (customerReorder)
	 */
	private void orderOperate(final String url, final String okText, final String failText) {
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", share.getString("token", ""));
		params.put("customerid", share.getString("userid", ""));
		params.put("orderno", orderid);
		executeRequest(new StringRequest(url, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.i(TAG, url + " " + response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// After a reorder the cart opens; after a cancel the order is reloaded so the new
				// status and buttons show.
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Toast.makeText(OrderDetailActivity.this, okText, Toast.LENGTH_SHORT).show();
					// The URL passed in tells the two operations apart.
					if (url.equals(UrlConstants.reOrding)) {
						startActivity(new Intent(OrderDetailActivity.this, ShoppingCarNewActivity.class));
					} else {
						initData();
					}
				} else {
					Toast.makeText(OrderDetailActivity.this, failText, Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(OrderDetailActivity.this, failText, Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/** 继续支付, 用下单时选择的支付方式 */
	private void goPay() {
		// Uses the method chosen when ordering, plus the notify addresses from the order; the
		// action tag is the one onRestart checks, and the request code is the one the bank-card
		// flow returns to onActivityResult.
		OrderPay.pay(this, get(orderData, "payment_method"), orderid, get(orderData, "base_grand_total"),
				get(orderData, "alipayNotify"), get(orderData, "weipayNotify"), "order_detail_pay", REQUEST_YHK_PAY,
				new OrderPay.Callback() {

					@Override
					public void onPaySuccess() {
						notifyPaySuccess();
					}
				});
	}

	/** 支付宝支付成功后通知服务器 */
	private void notifyPaySuccess() {
		progressDialog.show();
		Map<String, String> params = OrderPay.notifyParams(this, orderid);
		// The reply body is not inspected; any successful response reloads the order.
		executeRequest(new StringRequest(UrlConstants.getAlipaySucess, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				initData();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(OrderDetailActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, so any activity returning 230 or 231 triggers these
		// branches.
		if (resultCode == 230) {
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			initData();
		} else if (resultCode == 231) {
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 微信支付回来后刷新订单状态
		if (FreshConstants.getUserShared(this).getString("action", "").equals("order_detail_pay")) {
			// The "action" value is not reset here, so every later restart also reloads while it
			// stays set.
			initData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TalkingData page tracking, paired with the call in onPause.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
