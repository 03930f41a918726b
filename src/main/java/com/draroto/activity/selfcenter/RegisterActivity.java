/*
 * Runs the sign-up screen: the user enters a phone number, asks for an SMS verification code, then
 * submits number, code and password to the server. Taps go through onClick into
 * requestVerificationCode or register. Each checks the inputs, shows a loading dialog held in the
 * shared progressDialog field and queues a Volley StringRequest through executeRequest. A
 * successful code request starts a 60-second countdown on the code button. A successful
 * registration saves the phone number in preferences and moves to LoginActivity. Touching any of
 * the three inputs highlights its label and underline.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.DeviceUtil;
import com.draroto.utils.RegexPattern;
import com.draroto.utils.StringUtil;
import com.draroto.utils.Utils;
import com.draroto.view.CleanableEditText;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private RelativeLayout iv_back;
	private TextView tv_title;
	/**
	 * Both are re-read from the inputs on every request; phoneNumber is read again inside the
	 * register success callback when it is saved.
	 */
	private String phoneNumber, password;
	/**获取验证码按钮，立即注册按钮，显示倒计时的验证码按钮*/
	private Button btn_verificationCode,btn_regiserGo,btn_register_verification_code;
	private TextView tv_register,tv_reg_phone, tv_reg_pwd,tv_reg_ver;
	private EditText ed_verificationCode;
	private CleanableEditText ed_phoneNumber, ed_password;
	/**
	 * Underlines below the phone, code and password inputs, in that order; the active one is drawn
	 * green and 2 px high, the others grey and 1 px.
	 */
	private View v_1,v_2,v_3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_register);
		initView();
	}

	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// Below KitKat (API 19) the viewbanner view is hidden and takes no space.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("注册");
		iv_back = (RelativeLayout) findViewById(R.id.rel_back);

		btn_verificationCode = (Button) findViewById(R.id.btn_register_verification_code);
		btn_regiserGo = (Button) findViewById(R.id.btn_ac_register_go);
		ed_phoneNumber = (CleanableEditText) findViewById(R.id.ed_ac_register_phone_number);

		tv_reg_phone=(TextView) findViewById(R.id.tv_reg_phone);
		v_1=findViewById(R.id.v_1);
		// The listener reads tv_reg_ver, v_2, tv_reg_pwd and v_3, which are assigned further down;
		// this only works because touches can't arrive before initView returns.
		ed_phoneNumber.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
			tv_reg_phone.setTextColor(getResources().getColor(R.color.green));
			v_1.setBackgroundResource(R.color.green);
			tv_reg_ver.setTextColor(getResources().getColor(R.color.black));
			v_2.setBackgroundResource(R.color.grey);
			tv_reg_pwd.setTextColor(getResources().getColor(R.color.black));
			v_3.setBackgroundResource(R.color.grey);
			v_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
			v_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			v_3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				// Returning false leaves the event unconsumed, so the EditText still takes focus
				// and places the cursor.
				return false;
			}
		});
		tv_reg_ver=(TextView) findViewById(R.id.tv_reg_ver);
		v_2=findViewById(R.id.v_2);
		ed_verificationCode = (EditText) findViewById(R.id.ed_ac_register_verification_code);
		
		ed_verificationCode.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				tv_reg_ver.setTextColor(getResources().getColor(R.color.green));
				v_2.setBackgroundResource(R.color.green);
				tv_reg_phone.setTextColor(getResources().getColor(R.color.black));
				v_1.setBackgroundResource(R.color.grey);
				tv_reg_pwd.setTextColor(getResources().getColor(R.color.black));
				v_3.setBackgroundResource(R.color.grey);
				v_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				v_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
				v_3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				return false;
			}
		});
		ed_password = (CleanableEditText) findViewById(R.id.ed_ac_register_password);
		tv_reg_pwd=(TextView) findViewById(R.id.tv_reg_pwd);
		v_3=findViewById(R.id.v_3);
		
		// Same highlighting as the two listeners above, with the password row active.
		ed_password.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				tv_reg_pwd.setTextColor(getResources().getColor(R.color.green));
				v_3.setBackgroundResource(R.color.green);
				tv_reg_phone.setTextColor(getResources().getColor(R.color.black));
				v_1.setBackgroundResource(R.color.grey);
				tv_reg_ver.setTextColor(getResources().getColor(R.color.black));
				v_2.setBackgroundResource(R.color.grey);
				v_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				v_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				v_3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
				return false;
			}
		});//触摸输入框时，高亮对应的标签和下划线
		btn_register_verification_code = (Button) findViewById(R.id.btn_register_verification_code);
		tv_register = (TextView) findViewById(R.id.tv_ac_register_login);

		iv_back.setOnClickListener(this);
		btn_verificationCode.setOnClickListener(this);
		btn_regiserGo.setOnClickListener(this);
		tv_register.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rel_back:
			finish();
			break;
		// The code button triggers a new request on every click; the button is not disabled while
		// the countdown runs.
		case R.id.btn_register_verification_code:
			requestVerificationCode();
			break;
		case R.id.btn_ac_register_go://立即注册按钮
			register();
			break;
		case R.id.tv_ac_register_login:// 去登录
			Intent it = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(it);
			RegisterActivity.this.finish();
		default:
			break;
		}
	}

	 /**
	  * Counts down on the code button. Text is whole seconds by integer division: at 59,800 ms
	  * left it shows 还剩余59秒. When the timer ends it shows 获取验证码 again.
	  */
	 class MyCount extends CountDownTimer {  
	        public MyCount(long millisInFuture, long countDownInterval) {  
	            super(millisInFuture, countDownInterval);  
	        }  

	        @Override  
	        public void onFinish() {  
	        	btn_register_verification_code.setText("获取验证码");  
	        }  
	  
	        @Override  
	        public void onTick(long millisUntilFinished) {  
	        	btn_register_verification_code.setText("还剩余" + millisUntilFinished / 1000+"秒");  
	        }  
	    }   
	/**
	 * 获取手机验证码
	 */
	Dialog progressDialog;
	/**
	 * Sends the code request only if RegexPattern.isPhone accepts the number; otherwise it only
	 * shows a toast and sends nothing.
	 */
	protected void requestVerificationCode() {
		phoneNumber = ed_phoneNumber.getText().toString();
		if (!RegexPattern.isPhone(phoneNumber)) {
			showToast(RegisterActivity.this, "请输入正确的手机号码");
		} else {
			// 网络请求
			progressDialog = Utils.createLoadingDialog(RegisterActivity.this,
					"验证码发送中……");
			progressDialog.show();
			String urlString = "https://www.shop.example/mobile/v1/index/uri/customer.account.getMobileVerifyCode";
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("mobile", phoneNumber);
			StringRequest stringRequest = new StringRequest(urlString, parms,
					new Response.Listener<String>() {
						private MyCount mc;

						@Override
						public void onResponse(String s) {

							progressDialog.dismiss();
							// A result of "1" means the code was sent and starts a 60 s timer with
							// 1 s ticks. Any other result is treated as an already registered
							// number: LoginActivity opens, but this activity is not finished.
							if (Utils.parseJsonStr(s).get("result")
									.toString().equals("1")) {
								showToast(RegisterActivity.this, "验证码已发送，请注意查收");
								mc = new MyCount(60000, 1000);  
								mc.start(); 
							} else {
								showToast(RegisterActivity.this, "手机号已被注册，请直接登录");
								Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
								startActivity(intent);
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							// Network failures only dismiss the dialog and toast; no countdown
							// starts, so the user can retry at once.
							progressDialog.dismiss();
							showToast(RegisterActivity.this, "网络异常，请稍后重试");
						}
					});
			// 执行
			executeRequest(stringRequest);
		}
	}

	/**
	 * 注册请求
	 */
	protected void register() {
		// All three inputs are read fresh. The password is sent unchecked, but the phone must pass
		// isPhone and the code must not be blank.
		String verificationCode = ed_verificationCode.getText().toString();
		password = ed_password.getText().toString();
		phoneNumber = ed_phoneNumber.getText().toString();
		// 进行注册请求
		if (!RegexPattern.isPhone(phoneNumber)) {
			showToast(RegisterActivity.this, "请输入正确的手机号码");
		} else if (StringUtil.isBlank(verificationCode)) {
			showToast(RegisterActivity.this, "请输入验证码");
		} else {
			progressDialog = Utils.createLoadingDialog(RegisterActivity.this,
					"注册中……");
			progressDialog.show();
			// 网络请求
			String urlString = "https://www.shop.example/mobile/v1/index/uri/customer.account.customerRegister";
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("mobile", phoneNumber);
			parms.put("password", password);
			parms.put("verifycode", verificationCode);
			// Besides the user's input, the request sends the fixed values ostype and method and
			// the device UUID from DeviceUtil.
			parms.put("ostype", "APP_ANDROID");
			parms.put("uuid", DeviceUtil.getMyUUID(this));
			parms.put("method", "mobile");
			StringRequest stringRequest = new StringRequest(urlString, parms,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							progressDialog.dismiss();
							System.out.println("验证码是多少？？："+s.toString());
							if (Utils.parseJsonStr(s).get("result")
									.equals("1")) {
								// On success the response must carry data.token and
								// data.userinfo.user_id. If either is missing, the toString calls
								// throw inside the callback. token, the user id and the mobile
								// value are read but used only for console output or not at all.
								Map<String, Object> m = (Map<String, Object>) Utils
										.parseJsonStr(s).get("data");
								String token = m.get("token").toString();
								Map<String, Object> userinfo = (Map<String, Object>) m
										.get("userinfo");
								String userid = userinfo.get("user_id")
										.toString();
								userinfo.get("mobile")
										.toString();
								showToast(RegisterActivity.this, "注册成功");
								System.out.println("userid=" + userid);
								RegisterActivity.this.finish();
								// Only the phone number is kept, in the private "userphone"
								// preferences under key "phone", before LoginActivity is started.
								SharedPreferences sharedphone =getSharedPreferences("userphone",MODE_PRIVATE);//保存电话
								sharedphone.edit().putString("phone",phoneNumber).commit();
								Intent intent = new Intent(
										RegisterActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else {
								// On failure the errorcode string picks the message. "Phone number
								// invalid !" is shown as the number already being registered;
								// every other code gets the generic 获取验证码失败 toast.
								String error = Utils.parseJsonStr(s)
										.get("errorcode").toString();
								Log.e("errorcode", error);
								if (error.equals("Phone number invalid !")) {
									showToast(RegisterActivity.this, "手机号码被注册");
								} else {
									showToast(RegisterActivity.this, "获取验证码失败");
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							progressDialog.dismiss();
							showToast(RegisterActivity.this, "网络异常，请稍后重试");
						}
					});
			// 执行请求
			executeRequest(stringRequest);
		}
	}
	@Override
	protected void onResume() {
		// Each resume and pause is reported to TCAgent, so its calls stay paired with the activity
		// lifecycle.
		super.onResume();
		//TD
		TCAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		//TD
		TCAgent.onPause(this);
	}
}
