/*
 * First step of password recovery: it checks the typed phone number and asks the server to text a
 * reset verification code to it. The request goes through BaseActivity.executeRequest as a Volley
 * StringRequest. The progress dialog is shown just before sending and dismissed in both the
 * success and the error listener. On full success the number is handed to ForgetTwoActivity under
 * the "userphone" extra and this screen closes. A top-level result of "0" opens RegisterActivity
 * instead, and this screen stays open.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.RegexPattern;
import com.draroto.utils.Utils;
import com.draroto.view.CleanableEditText;

import java.util.HashMap;
import java.util.Map;

public class ForgetActivity extends BaseActivity {

	private RelativeLayout rel_back;// 返回按钮
	private Button            bt_forget_one;// 下一步
	private TextView          tv_title;// 标题
	private CleanableEditText ed_ac_forget_user_name;// 手机号
	private TextView          tv_forget_phone;// 绿色手机号
	private View              v_xian;// 虚线
	Dialog                    progressDialog;// 加载环境
	private int               code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_forget);
		initView();
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// The banner view is kept only on KitKat and later; older devices hide it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("密码找回");
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		tv_forget_phone =(TextView) findViewById(R.id.tv_forget_phone);
		ed_ac_forget_user_name = (CleanableEditText) findViewById(R.id.ed_ac_forget_user_name);
		v_xian = findViewById(R.id.v_xian);
		bt_forget_one = (Button) findViewById(R.id.bt_forget_one);
		progressDialog = Utils.initProgressDialog(ForgetActivity.this);
		
		// Touching the phone field turns its label and underline green. Returning false lets the
		// edit text still handle the touch itself, such as focus and the cursor.
		ed_ac_forget_user_name.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tv_forget_phone.setTextColor(getResources().getColor(R.color.green));
				v_xian.setBackgroundResource(R.color.green);
				return false;
			}
		});
		
		
		bt_forget_one.setOnClickListener(new View.OnClickListener() {
			private Map<String, String> parmas;

			@Override
			public void onClick(View v) {
				// Trimmed so that leading or trailing spaces do not make RegexPattern.isPhone
				// reject an otherwise valid number.
				final String Phone = ed_ac_forget_user_name.getText()
						.toString().trim();
				if (!RegexPattern.isPhone(Phone)) {
					showToast(ForgetActivity.this, "请输入正确的手机号码");
				} else {
					parmas = new HashMap<String, String>();
					parmas.put("mobile", Phone);
					progressDialog.show();
					executeRequest(new StringRequest(
							"https://www.shop.example/mobile/v1/index/uri/customer.account.sendResetPasswordVerifyCode",
							parmas,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String result) {
									progressDialog.dismiss();
									// If the parsed reply has no "result" key, nothing happens
									// after the dialog is dismissed: no toast and no navigation.
									if (Utils.parseJsonStr(result).containsKey(
											"result")) {
										if (Utils.parseJsonStr(result)
												.get("result").toString()
												.equals("1")) {
											showToast(ForgetActivity.this,
													"验证码获取成功，请注意查看手机");
											// The nested "data" map carries its own "result".
											// Navigation happens only when both the outer and the
											// inner value are "1". With an outer "1" and an inner
											// "0", the success toast still shows but the user
											// stays here.
											Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(result)
													.get("data");
											if (map.get("result").toString()
													.equals("1")) {
												Intent intent = new Intent(
														ForgetActivity.this,
														ForgetTwoActivity.class);
												intent.putExtra("userphone", Phone);
												startActivity(intent);
												// Finishing here means pressing back on step two
												// does not return to this screen.
												finish();
											}

										} else if (Utils
												.parseJsonStr(result)
												.get("result")
												.toString()
												.equals("0")) {
											showToast(ForgetActivity.this,
													"您还没有注册，快去注册吧~");
											Intent intent = new Intent(
													ForgetActivity.this,
													RegisterActivity.class);
											startActivity(intent);
										}
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// A network failure only closes the dialog, and the user can
									// tap the button again.
									progressDialog.dismiss();
								}
							}));
				}
			}
		});

		rel_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


}
