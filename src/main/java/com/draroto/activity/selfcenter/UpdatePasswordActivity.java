/*
 * Lets a signed-in user change their password. initView reads userid, token and mobile from the
 * stored user data. Tapping confirm runs canUpdatePsw, which also fills oldPsw and newPswFirst;
 * only when it passes does updatePswRequest post them with the stored customerid and token. A
 * result of "1" chains into logout, which on its own success clears the stored user data and opens
 * LoginActivity. Both requests share progressDialog, showing it before sending and dismissing it
 * in every listener, while the three touch listeners only restyle the field labels and underlines.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.draroto.view.CleanableEditText;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * @des 个人中心修改密码
 */
public class UpdatePasswordActivity extends BaseActivity implements OnClickListener {

	private Button bt_modify_psw;
	private CleanableEditText et_new_psw_first, et_new_psw_affirm, et_old_psw;
	/**
	 * oldPsw and the new-password fields are refilled by canUpdatePsw on every confirm tap and
	 * read right after by updatePswRequest, so the request carries the text exactly as validated.
	 */
	private String oldPsw, newPswFirst, newPswAffirm, str_mobile, customerid, token, pwd;
	private TextView tv_login_phone1, tv_login_phone2, tv_login_phone3, tv_title;
	private View view_xian1, view_xian2, view_xian3;
	/**
	 * Created once in initView and reused by both requests.
	 */
	Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_update_password);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}
	
	@Override
	public void onClick(View v) {
		// Any id other than rel_back is treated as the confirm button, because bt_modify_psw is
		// the only other view given this listener.
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		default:
			if (canUpdatePsw()) {
				updatePswRequest();
			}
			break;
		}
	}

	/**
	 * 判断能否修改密码
	 */
	private boolean canUpdatePsw() {
		// Shows one toast for the first failed check and returns false; true means the old
		// password is non-empty and both trimmed new passwords are non-empty and equal.
		boolean isCan = false;
		oldPsw = et_old_psw.getText().toString().trim();
		newPswFirst = et_new_psw_first.getText().toString().trim();
		newPswAffirm = et_new_psw_affirm.getText().toString().trim();
		if (TextUtils.isEmpty(oldPsw)) {
			Toast.makeText(getApplicationContext(), "请输入旧密码", Toast.LENGTH_SHORT).show();
		} else {
			// Passes when either new field has six or more characters. For example "abcdef" with
			// "abc" gets past here, then fails the equality test below, so a true result ends up
			// needing two equal entries of at least six characters.
			if (newPswFirst.length() >= 6 || newPswAffirm.length() >= 6) {
				if(TextUtils.isEmpty(newPswFirst)) {
					Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
				}else{
					
					// An empty confirmation gets the same mismatch message as a differing one.
					if (TextUtils.isEmpty(newPswAffirm)) {
						Toast.makeText(getApplicationContext(), "新密码不一致", Toast.LENGTH_SHORT).show();
						
					} else {
						if (!newPswFirst.equals(newPswAffirm)) {
							Toast.makeText(getApplicationContext(), "新密码不一致", Toast.LENGTH_SHORT).show();
						} else {
							isCan = true;
						}
					}
				}
				
			} else {
				Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_LONG).show();
			}
			
		}
		return isCan;
	}

	private void initView() {
		
		View viewbanner = findViewById(R.id.viewbanner);
		// The banner view is hidden below KitKat and stays visible on later versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		// customerid and token are read only here, so updatePswRequest uses the values from when
		// the screen opened; logout rereads its own copies.
		SharedPreferences userShared = FreshConstants.getUserShared(this);
		customerid = userShared.getString("userid", "");
		token = userShared.getString("token", "");
		str_mobile = userShared.getString("mobile", "");
		pwd = userShared.getString("pwd", "");
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("密码修改");
		findViewById(R.id.rel_back).setOnClickListener(this);
		progressDialog = Utils.initProgressDialog(this);
		bt_modify_psw = (Button) findViewById(R.id.bt_modify_psw);//确定按钮
		bt_modify_psw.setOnClickListener(this);
		tv_login_phone1 = (TextView) findViewById(R.id.tv_login_phone1);
		view_xian1 = findViewById(R.id.view_xian1);
		et_old_psw = (CleanableEditText) findViewById(R.id.et_old_psw);
		tv_login_phone2 = (TextView) findViewById(R.id.tv_login_phone2);
		view_xian2 = findViewById(R.id.view_xian2);
		et_new_psw_first = (CleanableEditText) findViewById(R.id.et_new_psw_first);
		tv_login_phone3 = (TextView) findViewById(R.id.tv_login_phone3);
		view_xian3 = findViewById(R.id.view_xian3);
		et_new_psw_affirm = (CleanableEditText) findViewById(R.id.et_new_psw_affirm);
		
		// Each touch listener turns its own label and underline green at 2 pixels high and resets
		// the other two to black and grey at 1 pixel. Returning false leaves the touch to the edit
		// text, so focus and cursor handling still happen.
		et_old_psw.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tv_login_phone1.setTextColor(getResources().getColor(R.color.green));
				view_xian1.setBackgroundResource(R.color.green);
				tv_login_phone2.setTextColor(getResources().getColor(R.color.black));
				view_xian2.setBackgroundResource(R.color.grey);
				tv_login_phone3.setTextColor(getResources().getColor(R.color.black));
				view_xian3.setBackgroundResource(R.color.grey);
				
				view_xian1.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 2));
				view_xian2.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				view_xian3.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				return false;
			}
		});
		
		et_new_psw_first.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tv_login_phone2.setTextColor(getResources().getColor(R.color.green));
				view_xian2.setBackgroundResource(R.color.green);
				tv_login_phone1.setTextColor(getResources().getColor(R.color.black));
				view_xian1.setBackgroundResource(R.color.grey);
				tv_login_phone3.setTextColor(getResources().getColor(R.color.black));
				view_xian3.setBackgroundResource(R.color.grey);
				view_xian2.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 2));
				view_xian1.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				view_xian3.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				return false;
			}
		});
		
		et_new_psw_affirm.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tv_login_phone3.setTextColor(getResources().getColor(R.color.green));
				view_xian3.setBackgroundResource(R.color.green);
				tv_login_phone2.setTextColor(getResources().getColor(R.color.black));
				view_xian2.setBackgroundResource(R.color.grey);
				tv_login_phone1.setTextColor(getResources().getColor(R.color.black));
				view_xian1.setBackgroundResource(R.color.grey);
				view_xian3.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 2));
				view_xian2.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				view_xian1.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				return false;
			}
		});
		
		

	}

	/**
	 * 修改密码的网络请求
	 */
	private void updatePswRequest() {
		// The response body is parsed again for each field read, and the dialog is dismissed
		// before any result is checked.
		progressDialog.show();
		String updatePswUrl = "https://www.shop.example/mobile/v1/index/uri/customer.account.modifyPassword";
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token);
		params.put("oldpassword", oldPsw);
		params.put("newpassword", newPswFirst);
		executeRequest(new StringRequest(updatePswUrl, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("arg0个人信息是多少\u2026\u2026\u2026\u2026\u2026\u2026", arg0);
						// Result "1" means the change succeeded and the user is logged out. Result
						// "0" with errorcode "1052" clears the old-password field, and any other
						// errorcode opens the token_unused dialog. Other result values do nothing
						// beyond dismissing the dialog.
						if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")){
							logout();
						} else if (Utils.parseJsonStr(arg0).get("result")
								.toString().equals("0")) {
							if (Utils.parseJsonStr(arg0).get("errorcode")
									.toString().equals("1052")) {
								showToast(UpdatePasswordActivity.this, "原密码错误");
								et_old_psw.setText("");
							} else {
								FreshConstants.operateDialog(
										UpdatePasswordActivity.this,
										getResources().getString(
												R.string.token_unused));
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						progressDialog.dismiss();
					}
				}));
	}

	/**
	 * Rereads userid and token from the stored user data instead of using the fields, then posts
	 * them for logout.
	 */
	public void logout() {
		progressDialog.show();
		SharedPreferences userShared = FreshConstants
				.getUserShared(UpdatePasswordActivity.this);
		String customerid = userShared.getString("userid", "");
		String token = userShared.getString("token", "");
		String logoutUrl = "https://www.shop.example/mobile/v1/index/uri/customer.account.customerLogout";
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token);
		executeRequest(new StringRequest(logoutUrl, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("arg0个人信息是多少\u2026\u2026\u2026\u2026\u2026\u2026", arg0);
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							// Clearing all stored user data removes the session before the login
							// screen opens; commit writes it synchronously, before startActivity
							// runs.
							FreshConstants
									.getUserShared(UpdatePasswordActivity.this)
									.edit().clear().commit();
							showToast(UpdatePasswordActivity.this,
									"修改成功,请登录");
							Intent intent = new Intent(
									UpdatePasswordActivity.this,
									LoginActivity.class);
							startActivity(intent);
							// Finishing removes this screen, so going back from the login screen
							// does not return here.
							finish();
						} else {
							showToast(UpdatePasswordActivity.this, "退出失败");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						progressDialog.dismiss();
					}
				}));
	}
	/**
	 * Paired with TCAgent.onResume in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
