/*
 * Signs in with a phone number and password. login checks the input, posts mobile, password and an
 * OS type, and on success saveUser stores the token and user fields in the shared user preferences
 * before the screen closes. saveUser also keeps the number for prefilling, drops the personal
 * centre's cached replies, raises the "userlogin" flag and broadcasts LOGINUPS2 so other screens
 * reload. The remaining buttons go back, to registration or to password recovery.
 */
package com.draroto.activity.selfcenter;

import java.util.HashMap;
import java.util.Map;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RegexPattern;
import com.draroto.utils.StringUtil;
import com.draroto.utils.Utils;

/**
 * 登录: 手机号 + 密码, 成功后保存用户信息 (SharedPreferences "user"), 通知个人中心刷新, 关闭.
 */
public class LoginActivity extends BaseActivity implements OnClickListener {

	private static final String LOGIN_URL = "https://www.shop.example/mobile/v1/index/uri/customer.account.customerLogin";

	private EditText ed_ac_login_user_name;// 手机号
	private EditText ed_ac_login_user_pwd;// 密码
	private Button btn_login;// 登录
	private TextView tv_ac_login_register;// 注册
	private TextView tv_forget_password;// 忘记密码
	private RelativeLayout rel_back;// 返回
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login);
		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("登录");
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		ed_ac_login_user_name = (EditText) findViewById(R.id.ed_ac_login_user_name);
		ed_ac_login_user_pwd = (EditText) findViewById(R.id.ed_ac_login_user_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_ac_login_register = (TextView) findViewById(R.id.tv_ac_login_register);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
		// Created once and reused for every attempt.
		progressDialog = Utils.createLoadingDialog(this, "正在登录……");

		// 注册或退出登录时保存的手机号
		ed_ac_login_user_name.setText(getSharedPreferences("userphone", MODE_PRIVATE).getString("phone", ""));

		rel_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_ac_login_register.setOnClickListener(this);
		tv_forget_password.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.btn_login:
			hideInputKeyboard(v);
			login();
			break;
		case R.id.tv_ac_login_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.tv_forget_password:
			startActivity(new Intent(this, ForgetActivity.class));
			break;
		default:
			break;
		}
	}

	private void login() {
		// The number is trimmed but the password is sent exactly as typed.
		final String mobile = ed_ac_login_user_name.getText().toString().trim();
		final String password = ed_ac_login_user_pwd.getText().toString();
		// Checks run in order and stop at the first failure, so each attempt shows at most one
		// toast.
		if (!RegexPattern.isPhone(mobile)) {
			showToast(this, "请输入正确的手机号码");
			return;
		}
		if (StringUtil.isBlank(password)) {
			showToast(this, "请输入密码");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("password", password);
		params.put("ostype", "APP_ANDROID");
		// Shown only after validation, so a rejected input never leaves the dialog open.
		progressDialog.show();
		executeRequest(new StringRequest(LOGIN_URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				progressDialog.dismiss();
				Map<String, Object> resp = Utils.parseJsonStr(s);
				// Success needs the parsed result to equal the string "1"; data, userinfo and
				// token are then read without null checks.
				if ("1".equals(resp.get("result"))) {
					Map<String, Object> data = (Map<String, Object>) resp.get("data");
					Map<String, Object> userinfo = (Map<String, Object>) data.get("userinfo");
					// The typed number and password are passed so saveUser can store them and fall
					// back on the number.
					saveUser(data.get("token").toString(), userinfo, mobile, password);
					showToast(LoginActivity.this, "登录成功");
					// The screen closes only on success; on failure the form stays filled.
					finish();
				} else {
					showToast(LoginActivity.this, "登录失败，请检查手机号和密码");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				progressDialog.dismiss();
				showToast(LoginActivity.this, "网络异常，请稍后重试");
			}
		}));
	}

	/**
	 * 保存用户信息, 个人中心 (onResume 读 "userlogin", 广播 LOGINUPS2) 和收藏据此刷新
	 */
	private void saveUser(String token, Map<String, Object> userinfo, String mobile, String password) {
		// commit writes synchronously, so the values are stored before the broadcast and finish.
		SharedPreferences.Editor editor = FreshConstants.getUserShared(this).edit();
		editor.putString("userid", userinfo.get("user_id").toString());
		editor.putString("token", token);
		// The server's mobile is preferred; the typed number is used when it is missing.
		editor.putString("mobile", userinfo.get("mobile") != null ? userinfo.get("mobile").toString() : mobile);
		editor.putString("pwd", password);
		putIfPresent(editor, userinfo, "nikename", "nikename");
		putIfPresent(editor, userinfo, "is_vip", "is_vip");
		putIfPresent(editor, userinfo, "need_review", "need_review");
		putIfPresent(editor, userinfo, "head_url", "head_url");
		putIfPresent(editor, userinfo, "sex", "sex");
		putIfPresent(editor, userinfo, "birthday", "birthday");
		// The only field saved under a different key: current_point becomes "point".
		putIfPresent(editor, userinfo, "current_point", "point");
		if (userinfo.get("balance") != null) {
			// Balance is normalised through Utils.initNumber2 before storing.
			editor.putString("balance", Utils.initNumber2(userinfo.get("balance").toString()));
		}
		editor.commit();

		// Read by initView to prefill the number on the next login.
		getSharedPreferences("userphone", MODE_PRIVATE).edit().putString("phone", mobile).commit();
		// 个人中心先显示的缓存回复属于上次登录 (可能是 token 过期的回复, 会再弹出重新登录框), 去掉
		getSharedPreferences("fenlei_cache", MODE_PRIVATE).edit().remove("userinfo").remove("favoritedata_cache")
				.remove("couponenum_cache").commit();
		// 个人中心 onResume 时重新加载用户信息, 收藏和优惠券
		getSharedPreferences("userlogin", MODE_PRIVATE).edit().putString("userlogin", "1").commit();

		// 个人中心和收藏刷新
		sendBroadcast(new Intent("LOGINUPS2"));
	}

	private void putIfPresent(SharedPreferences.Editor editor, Map<String, Object> userinfo, String field,
			String key) {
		// Absent or null fields are skipped, so a value stored by an earlier login stays in the
		// preferences.
		if (userinfo.get(field) != null) {
			editor.putString(key, userinfo.get(field).toString());
		}
	}
}
