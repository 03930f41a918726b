/*
 * Shows the user's balance and its history, and lets the user redeem a recharge card code.
 * onCreate reads userid and token into fields and wires the views. It then fires two independent
 * requests, getMyBlance and getBalanceDeatil, whose listeners fill the balance text and the list
 * in whatever order the responses arrive. The recharge button sends rechargeRequest with the
 * trimmed code. Its outcome is reported only in a toast, and neither the balance nor the history
 * is reloaded here. Every response is parsed with Utils.parseJsonStr and counts as a success only
 * when its result field is the string "1".
 */
package com.draroto.activity.selfcenter;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.adapter.MyBalanceListAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的余额充值
 */
public class MyBalanceActivity extends BaseActivity implements View.OnClickListener {

	private ImageView title_left;
	private TextView title_center_text;
	private EditText et_recharge_code;
	private TextView tv_blance;
	private TextView tv_commit_recharge;
	private String userid;
	private SharedPreferences.Editor edit;
	private SharedPreferences sp;
	private String token;
	/**
	 * Holds the data object of the latest history response and is overwritten on each successful
	 * call.
	 */
	private Map<String, Object> maps;
	private MyBalanceListAdapter adapter;
	private int page = 1;
	/**
	 * Holds the history list exactly as the server sent it. The adapter gets a reversed copy, not
	 * this list.
	 */
	private List<Map<String, Object>> listmap2 = new ArrayList<Map<String, Object>>();

	private ListView lv_balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_my_balance);
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		sp = FreshConstants.getUserShared(this);
		userid = sp.getString("userid", "");
		token = sp.getString("token", "");
		title_left = (ImageView) findViewById(R.id.iv_back);
		title_left.setOnClickListener(this);
		title_center_text = (TextView) findViewById(R.id.tv_title);
		title_center_text.setVisibility(View.VISIBLE);
		title_center_text.setText("我的余额");
		et_recharge_code = (EditText) findViewById(R.id.et_recharge_code);
		tv_commit_recharge = (TextView) findViewById(R.id.tv_commit_recharge);
		tv_commit_recharge.setOnClickListener(this);
		tv_blance = (TextView) findViewById(R.id.tv_ac_my_balance);
		lv_balance = (ListView) findViewById(R.id.lv_balance);
		getMyBlance();
		getBalanceDeatil();
	}

	private void getBalanceDeatil() {
		String url = "https://www.shop.example/mobile/v1/index/uri/customer.account.getBalanceHistory";
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		params.put("sortType", "");
		Log.e("充值明细****", "https://www.shop.example/mobile/v1/index/uri/customer.account.getBalanceHistory?customerid="
				+ userid + "&sortType=");
		Request<String> request = new StringRequest(url, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						// Each Utils.parseJsonStr call parses the whole response string again, so
						// one response may be parsed several times.
						if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
							maps = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");

							String balanceTotal = maps.get("balance_list_total").toString();
							// Integer.valueOf throws NumberFormatException if balance_list_total
							// is not a plain integer string.
							Integer total = Integer.valueOf(balanceTotal);
							// When the total is zero or below, only a toast is shown and the list
							// keeps whatever adapter it already had.
							if (total > 0) {
								listmap2 = (List<Map<String, Object>>) maps.get("balance_list");
								// newest entries first
								List<Map<String, Object>> listmap3 = new ArrayList<Map<String, Object>>();
								// The loop walks from the last index to the first. For example, a
								// server list [A, B, C] is shown as [C, B, A].
								for (int i = listmap2.size() - 1; i >= 0; i--)
									listmap3.add(listmap2.get(i));
								adapter = new MyBalanceListAdapter(context, listmap3);
								lv_balance.setAdapter(adapter);
							} else {
								MyBalanceActivity.this.showToast(MyBalanceActivity.this, "没有余额");
							}

						} else {
							// The server's errorcode is placed between the failure text and the
							// "try again later" text.
							MyBalanceActivity.this.showToast(MyBalanceActivity.this,
									"获取余额明细失败，" + Utils.parseJsonStr(arg0).get("errorcode") + "请稍候再试");
						}

					}
				}, null);
		executeRequest(request);
	}

	/**
	 * 充值请求
	 * 
	 * @param rechargeCode
	 */
	private void rechargeRequest(String rechargeCode) {
		String url = "https://www.shop.example/mobile/v1/index/uri/customer.account.addBalance";
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		// The code is always sent as a giftcard balance type, with the user's input as
		// serial_number.
		params.put("balance_type", "giftcard");
		params.put("serial_number", rechargeCode);
		Request<String> request = new StringRequest(url, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				Log.e("明细是什么***", arg0);
				if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
					// A success response without a message key still counts as success but shows a
					// generic "api error" toast.
					if (!(Utils.parseJsonStr(arg0).containsKey("message"))) {
						Toast.makeText(getApplicationContext(), "api错误", Toast.LENGTH_SHORT).show();
					} else {
						String message = Utils.parseJsonStr(arg0).get("message").toString();
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
				} else {
					MyBalanceActivity.this.showToast(MyBalanceActivity.this, "充值失败，"
							+ Utils.parseJsonStr(arg0).get("errorcode").toString() + "请稍候再试");
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {

			}
		});

		executeRequest(request);

	}

	private void getMyBlance() {
		String url = "https://www.shop.example/mobile/v1/index/uri/customer.account.getCustomerMoney";
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		Log.e("新url是多少******", "https://www.shop.example/mobile/v1/index/uri/customer.account.getCustomerMoney"
				+ "?customerid=" + userid);
		Request<String> request = new StringRequest(url, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
					Map<String, Object> maps = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
					String blance = maps.get("balance").toString();
					// An empty balance or the literal text "null" is shown as 0.00.
					if (TextUtils.isEmpty(blance) || blance.equals("null")) {
						blance = "0.00";
						tv_blance.setText("当前余额 : " + blance);
					} else {
						if (blance.contains("\\.")) {
							String[] arr = blance.split("\\.");
							String decimals = arr[1];
							StringBuilder sb = new StringBuilder();
							// substring(0, 2) needs at least two characters after the split point;
							// with only one, it throws StringIndexOutOfBoundsException.
							String last = decimals.substring(0, 2);
							sb.append(arr[0]).append(".").append(last);
							tv_blance.setText("当前余额 : " + Utils.initNumber2(sb.toString()));
						} else {
							// The raw balance string is formatted by Utils.initNumber2 before it
							// is shown.
							tv_blance.setText("当前余额 : " + Utils.initNumber2(blance));

						}
					}
				} else {
					MyBalanceActivity.this.showToast(MyBalanceActivity.this, "获取余额失败，"
							+ Utils.parseJsonStr(arg0).get("errorcode").toString() + "请稍候再试");
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {

			}
		});

		executeRequest(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_commit_recharge:
			// 获取充值卡号
			String rechargeCode = et_recharge_code.getText().toString().trim();
			if (!TextUtils.isEmpty(rechargeCode)) {
				rechargeRequest(rechargeCode);
			} else {
				Toast.makeText(getApplicationContext(), "充值卡密码不能为空", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TCAgent.onResume and TCAgent.onPause bracket each period in which the screen is visible.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
