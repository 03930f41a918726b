/*
 * Receives the WeChat payment result and acts on it according to the "action" string stored in the
 * user SharedPreferences. onCreate and onNewIntent hand the launching Intent to the SDK, which
 * calls back onResp with an errCode. Cancel and failure navigate or finish at once. Success either
 * posts an order payment notice, or, for a recharge, posts the added balance, then fetches the new
 * balance and broadcasts it. The server calls share the progressDialog field, and the balance
 * fetch reuses the dialog created by the recharge call, so that chain must run in order.
 */
package com.draroto.activity.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.activity.flashbuy.FlashBuyOrderActivity;
import com.draroto.activity.selfcenter.OrderDetailActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    
    /**
     * Created in onCreate and reused by onNewIntent, which therefore relies on onCreate having run
     * first.
     */
    private IWXAPI api;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
    	
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored Intent so that later getIntent calls return the newest launch, not
		// the first one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	/**
	 * Requests from WeChat are ignored; only payment responses are handled.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// The raw errCode goes to Utils.writeSDFile before any branching, so every response code
		// passes through it, including unknown ones.
		Utils.writeSDFile(resp.errCode+"","wepayErrorCode.txt");
		
		// Every branch below keys off the stored "action" string. A missing key reads as "" and
		// falls through to each chain's last case.
		SharedPreferences sp=FreshConstants.getUserShared(this);
		
		switch (resp.errCode) {
		case -2://用户取消
			Toast.makeText(WXPayEntryActivity.this, "取消支付", Toast.LENGTH_LONG).show();
			
			// For example, action "order_detail_pay" with orderno "A1" opens OrderDetailActivity
			// with orderid "A1" and id "0". An empty action instead broadcasts "refreshviewf".
			if (sp.getString("action", "").equals("order_detail_pay")) {
				Intent intentdes=new Intent(WXPayEntryActivity.this,OrderDetailActivity.class);
				intentdes.putExtra("orderid", sp.getString("orderno", ""));
				intentdes.putExtra("id", "0");
				startActivity(intentdes);
				finish();
			}else if (sp.getString("action", "").equals("order_list_pay")) {
				finish();
			}else if("flash_pay".equals(sp.getString("action", ""))){
				flash_pay_onError();
			}else if (sp.getString("action", "").equals("recharge")) {
				finish();
			}else {
				Intent intent = new Intent("refreshviewf");
				sendBroadcast(intent);
				finish();
			}
			break;
		case -1://失败
			// For "flash_pay", the activity opens FlashBuyOrderActivity with iswechatpay false
			// before the failure toast is shown.
			if("flash_pay".equals(sp.getString("action", ""))){
				flash_pay_onError();
			}
			Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_LONG).show();
			finish();
			break;
		case 0://成功
			// "pay", "order_detail_pay" and "order_list_pay" all report through request_onSucess,
			// "recharge" uses the balance chain, and "flash_pay" makes no server call. Any other
			// action only shows nothing and breaks, leaving this activity open.
			if (sp.getString("action", "").equals("recharge")) {
				//提交充值信息
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_LONG).show();
				requestRechargeonSucess();//微信充值成功后提交信息
			}else if (sp.getString("action", "").equals("pay")) {
				//订单支付成功提交
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_LONG).show();
				request_onSucess();
			}else if("flash_pay".equals(sp.getString("action", ""))){
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_LONG).show();
				flash_pay_onSucess();
			}else if (sp.getString("action", "").equals("order_detail_pay")) {
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_LONG).show();
				request_onSucess();
			}else if (sp.getString("action", "").equals("order_list_pay")) {
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_LONG).show();
				request_onSucess();
			}
			break;
		case 800:
			Toast.makeText(WXPayEntryActivity.this, "商户订单号重复或生成错误", Toast.LENGTH_LONG).show();
			finish();
			break;
		// Codes other than -2, -1, 0 and 800 do nothing, and the activity stays open.
		default:
			break;
		}
	}
	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default time zone; it is
	 * sent as paydatetime.
	 */
	public static String getCurrentTime2() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sf.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Shared by all three request methods. The two success handlers each assign a new dialog, and
	 * request_MyBalance only shows the one already held.
	 */
	Dialog progressDialog;
	private void request_onSucess() {
		progressDialog=Utils.initProgressDialog(this);
		progressDialog.show();
		
		final SharedPreferences sp = FreshConstants.getUserShared(this);
		String userid = sp.getString("userid", "");
		String token = sp.getString("token", "");
		Map<String, String> params=new HashMap<String,String>();
		params.put("customerid", userid);
		params.put("token", token);
		// payresult is always "1", since this is only reached from errCode 0.
		params.put("payresult", "1");
		params.put("orderno", sp.getString("orderno", ""));
		params.put("paydatetime", getCurrentTime2());
		String ad_url="https://www.store.example/mobile/v1/index/uri/checkout.cart.onlinePayNotify";
		
		Log.e("url是多少………", ad_url);
		
		StringRequest stringRequest=new StringRequest(ad_url,params,new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				progressDialog.dismiss();
				Log.e("支付成功后显示……", arg0);
				Map<String, Object> result=Utils.parseJsonStr(arg0);
				// Only a "result" of "1" navigates. Any other value just closes the dialog and
				// leaves the activity open.
				if (result.get("result").toString().equals("1")) {
					if (sp.getString("action", "").equals("order_detail_pay")) {
						Intent intentdes=new Intent(WXPayEntryActivity.this,OrderDetailActivity.class);
						intentdes.putExtra("orderid", sp.getString("orderno", ""));
						intentdes.putExtra("id", "0");
						startActivity(intentdes);
						finish();
					}else if (sp.getString("action", "").equals("order_list_pay")) {
						finish();
					}else {
						// Reached for the "pay" action. Its broadcast name differs from the
						// "refreshviewf" sent on cancel.
						Intent intent = new Intent("refreshview");
						sendBroadcast(intent);
						finish();
					}
					
				}
			}
		},new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// On a network error the user sees a toast, but the activity is not
						// finished.
						Toast.makeText(WXPayEntryActivity.this, "获取失败",
								Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
					}
				});
		executeRequest(stringRequest);
	}
	private void flash_pay_onError() {
		// The iswechatpay extra is the only thing that tells FlashBuyOrderActivity whether the
		// payment succeeded, in contrast with flash_pay_onSucess.
		Intent intent=new Intent(this,FlashBuyOrderActivity.class);
		intent.putExtra("iswechatpay", false);
		startActivity(intent);
		finish();
	}
	private void flash_pay_onSucess() {
		Intent intent=new Intent(this,FlashBuyOrderActivity.class);
		intent.putExtra("iswechatpay", true);
		startActivity(intent);
		finish();
	}
	private void requestRechargeonSucess() {
		progressDialog=Utils.initProgressDialog(this);
		progressDialog.show();
		
		final SharedPreferences sp = FreshConstants.getUserShared(this);
		String userid = sp.getString("userid", "");
		String token = sp.getString("token", "");
		Map<String, String> params=new HashMap<String,String>();
		params.put("customerid", userid);
		params.put("token", token);
		// The order number stored before payment doubles as the recharge serial_number, and amount
		// is the stored "pmoneys" string sent unchanged.
		params.put("serial_number", sp.getString("orderno", ""));
		params.put("balance_type", "mobile_weipay");
		params.put("amount", sp.getString("pmoneys", ""));
		String ad_url="https://www.store.example/mobile/v1/index/uri/customer.account.addBalance";
		
		// The token is shown as *** in the logged and written copy only; the request map below
		// carries the real token.
		Log.e("url是多少………", ad_url+"?customerid="+userid+"&token=***"+"&serial_number="+sp.getString("orderno", "")+"&balance_type="+"mobile_weipay"+"&amount="+sp.getString("pmoneys", ""));
		writeFile(ad_url+"?customerid="+userid+"&token=***"+"&serial_number="+sp.getString("orderno", "")+"&balance_type="+"mobile_weipay"+"&amount="+sp.getString("pmoneys", ""),"wepay1.txt");
		
		StringRequest stringRequest=new StringRequest(ad_url,params,new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				progressDialog.dismiss();
				writeFile(arg0,"wepay2.txt");
				Log.e("微信充值成功支付成功后显示……", arg0);
				Map<String, Object> result=Utils.parseJsonStr(arg0);
				// On success the dialog is dismissed here and shown again by request_MyBalance,
				// which reuses this same instance.
				if (result.get("result").toString().equals("1")) {
					request_MyBalance();
				}
			}
		},new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(WXPayEntryActivity.this, "获取失败",
								Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
					}
				});
		executeRequest(stringRequest);
	}
	
	protected void executeRequest(Request<?> request) {
		// Every request in this activity is queued through RequestManager, with this activity as
		// the second argument.
		RequestManager.addRequest(request, this);
	}
	/** 充值记录写到应用私有目录 (其他应用读不到) */
	private void writeFile(String content, String fileName) {
		try {
			// MODE_PRIVATE truncates the file, so each call replaces the previous content instead
			// of appending. An IOException is only printed.
			FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
			fos.write(content.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void request_MyBalance() {
		// Precondition: progressDialog must already be assigned, which requestRechargeonSucess
		// does before chaining here.
		progressDialog.show();
		final SharedPreferences sp = FreshConstants.getUserShared(this);
		String userid = sp.getString("userid", "");
		String token = sp.getString("token", "");
		Map<String, String> params=new HashMap<String,String>();
		params.put("customerid", userid);
		params.put("token", token);
		String ad_url="https://www.store.example/mobile/v1/index/uri/customer.account.getCustomerMoney";
		
		Log.e("url是多少………", ad_url+"?customerid="+userid+"&token=***");
		
		StringRequest stringRequest=new StringRequest(ad_url,params,new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				progressDialog.dismiss();
				writeFile("微信支付成功账户余额显示……"+arg0,"wepay3.txt");
				Log.e("微信支付成功账户余额显示……", arg0);
				Map<String, Object> result=Utils.parseJsonStr(arg0);
				if (result.get("result").toString().equals("1")) {
					Map<String, Object> data=(Map<String, Object>) result.get("data");
					
					// The balance is passed through Utils.initNumber2 before being broadcast as
					// "money" on "wepaysuccess2"; the activity finishes only on this path.
					String str_money=Utils.initNumber2(data.get("balance").toString());
					Intent intent =new Intent("wepaysuccess2");
					intent.putExtra("money", str_money);
					sendBroadcast(intent);
					finish();
				}
			}
		},new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// On error the dialog closes with no toast, and the activity stays open.
						progressDialog.dismiss();
					}
				});
		executeRequest(stringRequest);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with TCAgent.onPause in onPause so each visible period of this activity is
		// reported.
		TCAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
