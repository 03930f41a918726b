/*
 * Final step of password recovery: it takes a new password and resets it using the phone number
 * and the server-checked code that ForgetTwoActivity passes as the "mobile" and "code" extras. The
 * click handler posts mobile, password and code to the reset endpoint through a Volley
 * StringRequest. A result of "1" opens LoginActivity and closes this screen; any other value shows
 * a retry toast. ForgetPwdAsy posts the same three fields on a background thread through
 * HttpRequest and handles the reply in onPostExecute.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.HttpRequest;
import com.draroto.utils.Utils;
import com.draroto.view.CleanableEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 忘记密码3重置密码
 */
public class ForgetThreeActivity extends BaseActivity {
	 private RelativeLayout rel_back;//返回按钮
	 private Button bt_forget_three;//完成按钮
	 private TextView tv_title;//标题
	 private CleanableEditText ed_ac_forget_user_pwd;//密码输入框
	 private TextView tv_forget_pwd;//绿色密码文字
	 private View v_xian3;//虚线
	 private String mobile;
	 private String verifycode;//上一步已由后台验证的验证码
	 Dialog progressDialog;//加载环境
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.ac_forget_three);
		 initView();
	 }

	 private void initView() {
			View viewbanner = findViewById(R.id.viewbanner);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				viewbanner.setVisibility(View.GONE);
			}
		  // The activity must be started with both extras, as ForgetTwoActivity does. If the
		  // intent carries no extras at all, getExtras() returns null.
		  mobile = getIntent().getExtras().getString("mobile");
		  verifycode = getIntent().getExtras().getString("code");
		  tv_title = (TextView) findViewById(R.id.tv_title);
		  tv_title.setText("设置密码");
		  rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		  tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_pwd);
		  ed_ac_forget_user_pwd = (CleanableEditText) findViewById(R.id.ed_ac_forget_user_pwd);
		  v_xian3 = findViewById(R.id.v_xian3);
		  bt_forget_three=(Button) findViewById(R.id.bt_forget_three);
		  progressDialog = Utils.initProgressDialog(ForgetThreeActivity.this);
		  
		  ed_ac_forget_user_pwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tv_forget_pwd.setTextColor(getResources().getColor(R.color.green));
				v_xian3.setBackgroundResource(R.color.green);
				return false;
			}
		});
		  bt_forget_three.setOnClickListener(new View.OnClickListener() {
				private Map<String, String> parmas;

				@Override
				public void onClick(View v) {
					final String  ForgetPwd = ed_ac_forget_user_pwd.getText().toString().trim();
					// The length test alone already rejects the empty string. The value is trimmed
					// first, so "abc12 " becomes 5 characters and is refused, while "abc123" with
					// 6 characters is accepted.
					if(ForgetPwd.equals("")|| ForgetPwd.length()<6){
						showToast(ForgetThreeActivity.this,"密码必须6位以上");
					}else{
						parmas = new HashMap<String, String>();
						parmas.put("mobile", mobile);
						parmas.put("password", ForgetPwd);
						parmas.put("code", verifycode);
						// Unlike ForgetPwdAsy, this path shows no progress dialog, so the screen
						// gives no sign that it is waiting for the reply.
						executeRequest(new StringRequest("https://www.shop.example/mobile/v1/index/uri/customer.account.resetPassword", parmas, new Response.Listener<String>() {

							@Override
							public void onResponse(
									String result) {
							// Only the exact string "1" counts as success. Any other value,
							// including "0", shows the retry toast and leaves the user on this
							// screen to try again.
							if(Utils.parseJsonStr(result).get("result").toString().equals("1")){
							showToast(ForgetThreeActivity.this, "设置密码成功，重新登录");
							Intent intent = new Intent(ForgetThreeActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
							}else{
								showToast(ForgetThreeActivity.this, "设置密码失败，请重试");
							}
							}
						},null));
						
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
	 
	 
	 
	 /**
	  * The constructor takes mobile and password, but the code that is posted is read from the
	  * outer activity's verifycode field, which initView sets.
	  */
	 class ForgetPwdAsy extends AsyncTask<String, String, String>{
		  
		String mobile;
		String password;
		
		public ForgetPwdAsy(String mobile,String password) {
			this.mobile = mobile;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		private String code;
		@Override
		protected String doInBackground(String... arg0) {
			// Starts as an empty string so that any exception during the request still hands
			// onPostExecute a non-null value.
			String json = "";
			try {
				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
			 postParameters
				.add(new BasicNameValuePair("mobile", mobile));
			 postParameters
				.add(new BasicNameValuePair("password", password));
			 postParameters
				.add(new BasicNameValuePair("code", verifycode));
             HttpRequest request = new HttpRequest("https://www.shop.example/mobile/v1/index/uri/customer.account.resetPassword");
             request.setPostBody(postParameters);
             request.execute();
             // The response body read after execute() becomes the AsyncTask result passed to
             // onPostExecute.
             json = request.getString();
			} catch (Exception e) {
			 }
		 return json;
		 }
		 @Override
		 protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Log.e("忘记密码333是多少*****", result);
			// The containsKey check means an empty or keyless reply shows no toast at all. Unlike
			// the Volley path, this path does not finish the activity after success.
			if(Utils.parseJsonStr(result).containsKey("result")){
			if(Utils.parseJsonStr(result).get("result").toString().equals("1")){
			showToast(ForgetThreeActivity.this, "设置密码成功，重新登录");
			Intent intent = new Intent(ForgetThreeActivity.this, LoginActivity.class);
			startActivity(intent);
			}else{
			showToast(ForgetThreeActivity.this, "设置密码失败，请重试");
			}
			}
		}
	 }
}
