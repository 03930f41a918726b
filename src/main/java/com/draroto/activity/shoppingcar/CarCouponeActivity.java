/*
 * Shows the signed-in user's coupons and lets them apply a typed coupon code to a cart, returning
 * the outcome to the caller through result codes. On create, it reads the customer id and mobile
 * from user preferences, fires the list request, and wires a pull-to-refresh that re-runs the same
 * request. A successful list response fills the adapter and the unused-coupon count. It also sets
 * `pullSuccess`, which the refresh thread polls. Applying a code posts the code with the cart's
 * `quoteid` extra and finishes with 277 on success; every back path finishes with 278.
 */
package com.draroto.activity.shoppingcar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.adapter.CarCouponeListAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView;

public class CarCouponeActivity extends BaseActivity implements
         View.OnClickListener{

	private TextView title_center_text,tv_myconpones,tv_coupone_sumit;
	private RelativeLayout title_left;
	private PullToRefreshListView lv_coupones;
	/**
	 * Set to true by a successful list response and polled by the refresh thread so it can stop
	 * waiting early; nothing in this class sets it back to false.
	 */
	private boolean pullSuccess;
	private Dialog dialog;
	private String userid,token,mobile;
	private EditText ed_conpon;
	private CarCouponeListAdapter adapter;
	private boolean isClose;
	List<Map<String, Object>> couponDetailBeans = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With pan mode the window shifts instead of resizing, so the coupon code field stays
		// visible when the keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
		setContentView(R.layout.ac_car_coupones);
		View viewbanner = findViewById(R.id.viewbanner);
		// The banner spacer view is only kept on API 19 and above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		SharedPreferences spPreferences=FreshConstants.getUserShared(this);
		userid=spPreferences.getString("userid", "");
		token=spPreferences.getString("token", "");
		mobile=spPreferences.getString("mobile", "");
		title_left=(RelativeLayout) findViewById(R.id.rel_back);
		title_left.setOnClickListener(this);
		title_center_text=(TextView) findViewById(R.id.tv_title);
		lv_coupones=(PullToRefreshListView) findViewById(R.id.lv_coupones);
		title_center_text.setVisibility(View.VISIBLE);
		tv_myconpones=(TextView) findViewById(R.id.tv_myconpones);
		title_center_text.setText("优惠券");
		// The list request starts before the code field is looked up, which is fine because its
		// callbacks only touch the title-area views and the list.
		getUserCoupones();
		ed_conpon=(EditText) findViewById(R.id.ed_conpon);
        tv_coupone_sumit=(TextView) findViewById(R.id.tv_coupone_sumit);
        tv_coupone_sumit.setOnClickListener(this);
        setPullListListener();
	}
	
	/**
	 * Installs the refresh callbacks; only `updateBackground` does work, and the list's own
	 * refresh UI is driven by `RefreshableListView`.
	 */
	private void setPullListListener() {
		lv_coupones.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {
			@Override
			public void updateBackground() {
				// The request shows a dialog and touches views, so it is posted to the main looper
				// rather than run on the refresh thread. The toast appears as soon as the request
				// is queued, not when data arrives.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {// 主线程运行
						getUserCoupones();
						Toast.makeText(CarCouponeActivity.this, "数据更新成功！",
								Toast.LENGTH_SHORT).show();
					}});
				// Trace: with i=1 and no success, it sleeps and makes i 2; if still no success it
				// sleeps again, and i becomes 3 and ends the loop. So the wait is at most two
				// sleeps, about 5.6 s.
				int i = 1;// 初始值
				// 等待加载完成，最多等待两次
				while (true) {
					if (pullSuccess) {
						break;
					}
					try {
						Thread.sleep(2800);
					} catch (Exception e) {
						e.printStackTrace();
					}
					i++;
					if (i == 3) break;
				}
			}

			@Override
			public void updateUI() {// 主线程
			}

			@Override
			public void onUpdateStart() {
			}
		});
	}
	/**
	 * 获取用户的优惠券列表
	 */
	private void getUserCoupones() {
		// The list endpoint is keyed by customer id and mobile, and `clientType` marks the Android
		// client.
		Map<String, String> map_pramas = new HashMap<String, String>();
		map_pramas.put("customerId", userid);
		map_pramas.put("mobile", mobile);
		map_pramas.put("clientType", "APP_ANDROID");
		Log.e("新url是多少******","https://wx.grocer.example/couponcode/list?customerId="+userid+"&clientType="+"APP_ANDROID");
		dialog=Utils.createLoadingDialog(this,"正在加载....");
		dialog.show();
		StringRequest mRequest=new StringRequest("https://wx.grocer.example/couponcode/list",map_pramas,new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				dialog.dismiss();
				Log.e("arg0是多少**************",arg0);
				// Only a `result` of "1" is handled; any other value just dismisses the dialog and
				// leaves the list and count unchanged.
				if ((Utils.parseJsonStr(arg0).get("result").toString())
						.equals("1")) {
					List<Map<String, Object>> mapnews =(List<Map<String, Object>>) Utils
							.parseJsonStr(arg0).get("data");
					int counts=0;
					// Counts coupons that are neither used nor expired. For example, entries
					// (used=false, expired=false), (true, false) and (false, true) give counts=1.
					for (int i = 0; i < mapnews.size(); i++) {
						boolean used=(boolean) mapnews.get(i).get("used");
						boolean expired=(boolean) mapnews.get(i).get("expired");
						if(!used&&!expired){
							
							counts++;
						}
						}
					pullSuccess=true;
					tv_myconpones.setText(Html.fromHtml("有<font color='red'>"+counts+"</font>张优惠券未使用"));
					// An empty `data` list keeps whatever adapter was shown before, while the
					// count text is still updated to 0.
					if(mapnews.size()!=0){
						adapter=new CarCouponeListAdapter(CarCouponeActivity.this,mapnews);
						lv_coupones.setAdapter(adapter);
						
					}	
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				dialog.dismiss();
				Toast.makeText(CarCouponeActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
		});
		executeRequest(mRequest);
	}
	/**
	 * Validates the typed code, then posts it with customer id, token and `quoteid` to apply it to
	 * the cart.
	 */
	private void getEdcoupon() {
		String couponcode = ed_conpon.getText().toString().trim();
		if(couponcode.isEmpty()){
			Toast.makeText(this, "请输入优惠券", Toast.LENGTH_LONG).show();
			
		}else{
			SharedPreferences sp = FreshConstants.getUserShared(this);
			String userid = sp.getString("userid", "");
			String token = sp.getString("token", "");

			Map<String, String> map_pramas = new HashMap<String, String>();
			map_pramas.put("customerid", userid);
			map_pramas.put("token", token);
			// The activity must be started with a `quoteid` extra; the extras bundle is read again
			// here for each submit.
			map_pramas.put("quoteid", getIntent().getExtras().getString("quoteid"));
			map_pramas.put("couponcode", couponcode);

			System.out.println("https://www.grocer.example/mobile/v1/index/uri/checkout.cart.useCouponDiscount?customerid="
							+ userid
							+ "&quoteid="
							+ getIntent().getExtras().getString("quoteid"));
			StringRequest mRequest = new StringRequest(
					"https://www.grocer.example/mobile/v1/index/uri/checkout.cart.useCouponDiscount", map_pramas,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String arg0) {
							Log.e("优惠吗是多少………………", arg0);
							if ((Utils.parseJsonStr(arg0).get("result")
									.toString()).equals("1")) {
								Toast.makeText(context, "使用成功！", Toast.LENGTH_LONG).show();
								Map<String, Object> map_data = (Map<String, Object>) Utils
										.parseJsonStr(arg0).get("data");
								Intent intent = new Intent();
								intent.putExtra("data", (Serializable) map_data);
								// Result 277 carries the server's `data` map as a Serializable
								// extra for the caller to read.
								setResult(277, intent);
								CarCouponeActivity.this.finish();

							} else {
								Toast.makeText(context, "使用失败！", Toast.LENGTH_LONG).show();
							}
						}

					}, null);

			executeRequest(mRequest);
		}
		
	}	
	@Override
	public void onClick(View v) {
		// Routes the submit button to the coupon request and the back row to a 278 result.
		switch (v.getId()) {
		case R.id.tv_coupone_sumit:
			getEdcoupon();
			break;
		case R.id.rel_back:
			Intent intent=new Intent();
			setResult(278, intent);
			CarCouponeActivity.this.finish();
			break;

		default:
			break;
		}

	}
	//点击手机【返回键】也会返回278
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key finishes on the down event; up events only fall through to the superclass.
		if (event.getAction() == KeyEvent.ACTION_UP) {
		} else {
			int key = event.getKeyCode();
			if (key == KeyEvent.KEYCODE_BACK) {
				Intent intent=new Intent();
				setResult(278, intent);
				CarCouponeActivity.this.finish();
			}
		}

		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// `TCAgent` is told about resume and pause in pairs so each screen visit is recorded.
		TCAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();TCAgent.onPause(this);

	}
}
