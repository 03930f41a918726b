/*
 * Second step of password recovery: it shows the phone number received as "userphone" and checks
 * the entered verification code with the server. The check runs in a ForgetPwdAsyTwo AsyncTask
 * through HttpRequest, with the progress dialog shown in onPreExecute and dismissed in
 * onPostExecute. When the result is "1", the phone and code go on to ForgetThreeActivity as
 * "mobile" and "code", and this screen finishes, so the reset step reuses the same code. MyCount,
 * started in onCreate, counts sixty seconds down on the code label.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * 忘记密码2重置密码
 */
public class ForgetTwoActivity extends BaseActivity {
	 private RelativeLayout rel_back;//返回按钮
	 private Button bt_forget_two;//下一步
	 private TextView tv_title;//标题
	 private TextView tv_two_phone;//手机号
	 private TextView tv_forget_ver;//获取验证码不可点击
	 private CleanableEditText ed_forget_ver;//验证码输入框
	 private View v_xian2;//虚线
	 Dialog progressDialog;//加载环境
	 private String userphone;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.ac_forget_two);
		 initView();
		 // The timer runs 60,000 ms and ticks every 1,000 ms. It is started after initView because
		 // onTick writes to tv_forget_ver, which must already be looked up.
		 mc = new MyCount(1000 * 60, 1000);
		 mc.start();
	 }

	 private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		  // The activity requires the "userphone" extra that ForgetActivity supplies.
		  userphone = getIntent().getExtras().getString("userphone");
		  tv_title = (TextView) findViewById(R.id.tv_title);
		  tv_title.setText("验证码");
		  rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		  bt_forget_two=(Button) findViewById(R.id.bt_forget_two);
		  v_xian2 = findViewById(R.id.v_xian2);
		  tv_forget_ver = (TextView) findViewById(R.id.tv_forget_ver);
		  ed_forget_ver = (CleanableEditText) findViewById(R.id.ed_forget_ver);
		  tv_two_phone = (TextView) findViewById(R.id.tv_two_phone);
		  tv_two_phone.setText(userphone);
		  progressDialog = Utils.initProgressDialog(ForgetTwoActivity.this);
		 ed_forget_ver.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the underline turns green here. Returning false keeps the normal touch
				// handling of the field.
				v_xian2.setBackgroundResource(R.color.green);
				return false;
			}
		});
		 
		  bt_forget_two.setOnClickListener(new View.OnClickListener() {
				private Map<String, String> parmas;

				@Override
				public void onClick(View v) {
					String vercode = ed_forget_ver.getText().toString().trim();
					// Only an empty code is rejected here. Its format and correctness are left for
					// the server to decide.
					if(vercode.equals("")){
						showToast(ForgetTwoActivity.this, "验证码不能为空");
					}else{
						parmas = new HashMap<String, String>();
						parmas.put("mobile", userphone);
						parmas.put("code", vercode);
						// Phone and code are passed through the constructor because doInBackground
						// runs off the UI thread and reads them from the task's own fields.
						new ForgetPwdAsyTwo(userphone, vercode).execute();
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
	 
	 
	 class ForgetPwdAsyTwo extends AsyncTask<String, String, String>{
		  
		String userPhone;
		
		String code;
		public ForgetPwdAsyTwo(String userPhone,String code) {
			this.userPhone = userPhone;
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Stays empty if the request throws, so onPostExecute still receives a string.
			String json = "";
			try {
				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
			 postParameters
				.add(new BasicNameValuePair("mobile", userPhone));
			 postParameters
				.add(new BasicNameValuePair("code", code));
             HttpRequest request = new HttpRequest("https://www.shop.example/mobile/v1/index/uri/customer.account.resetPasswordVerifyCode");
             request.setPostBody(postParameters);
             request.execute();
             json = request.getString();
			} catch (Exception e) {
			 }
			
		 return json;
		 }
		 @Override
		 protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Log.e("忘记密码2222是多少*****", result);
			
			// If the parsed map has no "result", String.valueOf turns the null into "null". That
			// fails the comparison, so the error toast is shown.
			if(String.valueOf(Utils.parseJsonStr(result).get("result")).equals("1")){
				Intent intent = new Intent(ForgetTwoActivity.this, ForgetThreeActivity.class);
				intent.putExtra("mobile", userPhone);
				// This code is sent again as the reset code in ForgetThreeActivity.
				intent.putExtra("code", code);//已由后台验证的验证码
				startActivity(intent);
				finish();
				}else{
					showToast(ForgetTwoActivity.this, "验证码错误，请稍后重试~");
					
				}
			
		}
	 }
	 
	 
	 /**
		 * 验证码倒计时
		 * 
		 */
		class MyCount extends CountDownTimer {
			public MyCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {// 计时完毕
				// When the 60 seconds run out, the label goes back to its get-code text.
				tv_forget_ver.setText("获取验证码");
			}

			@Override
			public void onTick(long millisUntilFinished) {// 计时过程
				// Integer division drops the fraction: with 59,400 ms left the label shows 59
				// seconds.
				tv_forget_ver.setText("还剩余" + millisUntilFinished / 1000 + "秒");
			}
		}

		MyCount mc;
}
