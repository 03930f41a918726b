/*
 * Shows one order's details. onCreate binds the views, then initData sends the token, clientType
 * and the orderNo intent extra to the order-detail endpoint, with a timestamp in the query and
 * caching off. When the reply's result is "1", its data map is stored, and fillTextView copies
 * receiver, payment, state, amount and sign code into the text views. It also adds one image per
 * orderList item to the horizontal scroller. The back bar finishes the activity, and the call view
 * opens the dialer.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.DensityUtils;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashBuyOrderDetailActivity extends BaseActivity implements View.OnClickListener {
	private String TAG = "FlashBuyOrderDetailActivity";
	private TextView mTvNo, mTvName, mTvAddress, mTvMobile, mTvState, mTvState2, mTvFreight, mTvPayType, mTvSum, mTvTotal,
			mTvSignCode;
	private HorizontalScrollView mProductHsv;
	private View mCall;
	/**
	 * Set only by a reply with result "1", and fillTextView reads it, so that call must come after
	 * this assignment, as it does in the listener.
	 */
	private Map<String, Object> data;

	Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_flashbuy_order_deetail);
		initView();
		// 获得数据
		initData();
	}

	private void initView() {
		// The dialog is created once here; initView runs before initData, which shows it.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		}
		mTvNo = (TextView) findViewById(R.id.flashbuy_detail_orderno);
		mTvName = (TextView) findViewById(R.id.flashbuy_detail_name);
		mTvAddress = (TextView) findViewById(R.id.flashbuy_detail_address);
		mTvMobile = (TextView) findViewById(R.id.flashbuy_detail_mobile);
		mTvState = (TextView) findViewById(R.id.flashbuy_detail_state);
		mTvState2 = (TextView) findViewById(R.id.flashbuy_detail_state2);
		mTvFreight = (TextView) findViewById(R.id.flashbuy_detail_freight);
		mTvPayType = (TextView) findViewById(R.id.flashbuy_detail_paytype);
		mTvSum = (TextView) findViewById(R.id.flashbuy_detail_sum);
		mTvTotal = (TextView) findViewById(R.id.flashbuy_detail_total);
		mTvSignCode = (TextView) findViewById(R.id.flashbuy_detail_sign_code);
		mProductHsv = (HorizontalScrollView) findViewById(R.id.flashbuy_detail_hsv);
		mCall = findViewById(R.id.flashbuy_detail_call);
		mCall.setOnClickListener(this);
		initTopBar();
	}

	private void initTopBar() {
		findViewById(R.id.rel_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("订单详情");
	}

	private void initData() {
		progressDialog.show();
		Map<String, String> parmas = new HashMap<>();
		parmas.put("token", FreshConstants.getUserShared(this).getString("token", ""));
		parmas.put("clientType", "APP_ANDROID");
		parmas.put("orderName", getIntent().getStringExtra("orderNo"));
		// The current-millis timestamp makes every URL distinct, and together with
		// setShouldCache(false) each opening fetches fresh data rather than a stored reply.
		String url = "https://wx.store.example/sdg/orderdetail?timestamp=" + System.currentTimeMillis();
		StringRequest request = new StringRequest(url, parmas, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.i(TAG, response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// Compared as the string "1", so the reply is used only when result parses to
				// exactly that String.
				if ("1".equals(result.get("result"))) {
					data = (Map<String, Object>) result.get("data");
					fillTextView();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
			}
		});
		request.setShouldCache(false);
		executeRequest(request);
	}

	private void fillTextView() {
		// Every field is read with toString, so each key must be present and non-null in data.
		mTvName.setText(data.get("receiver_name").toString());
		mTvAddress.setText(data.get("receiver_address").toString());
		mTvMobile.setText(data.get("receiver_mobile").toString());
		mTvNo.setText(getIntent().getStringExtra("orderNo"));
		mTvPayType.setText(data.get("paymentMethod").toString());
		mTvState2.setText(data.get("order_state").toString());
		// The same amount fills both the sum and total views; for example, an amount of 58.00
		// shows ￥58.00元 in each.
		mTvSum.setText("￥" + data.get("amount").toString() + "元");
		mTvTotal.setText("￥" + data.get("amount").toString() + "元");
		mTvSignCode.setText(data.get("sign_code").toString());
		List<Map<String, Object>> productList = (List<Map<String, Object>>) data.get("orderList");

		// Images are appended to the scroller's first child, which must be a LinearLayout; each is
		// 90 dp wide and full height, with a 10 dp left margin.
		LinearLayout ll = (LinearLayout) mProductHsv.getChildAt(0);
		for (int i = 0; i < productList.size(); i++) {
			ImageView iv = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dip2px(90f), LinearLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = DensityUtils.dip2px(10f);
			iv.setLayoutParams(params);
			// ImageLoader fetches product_image into the view using option set 0, so images may
			// appear after the layout is already shown.
			ImageLoader.getInstance().displayImage(productList.get(i).get("product_image").toString(), iv, ImageLoadOptions.getOptions(0));
			ll.addView(iv);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.flashbuy_detail_call:
			// ACTION_DIAL only fills in the number in the dialer without placing the call, and the
			// catch keeps the screen from crashing when no app handles the intent.
			Uri uri = Uri.parse("tel:400-000-0000");
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			try {
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		}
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
