/*
 * Starts a WeChat payment in two steps: a background task posts the order number, amount, notify
 * address and the stored user id and token to the server to get a prepay order, then copies the
 * returned fields into a PayReq and sends it through the API object registered in the constructor.
 * Callers obtain the task from getGetPrepayIdTask and execute it; a loading dialog covers the
 * request and any failure ends in a toast.
 */
package com.draroto.activity.flashbuy;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.draroto.activity.R;
import com.draroto.activity.classification.HttpRequest;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 微信支付: 先由服务器生成预支付订单 (prepayid 及签名), 再调起微信支付. 支付结果由 WXPayEntryActivity 处理.
 */
public class FlashBuyWeChatPay {
	private static final String TAG = "FlashBuyWeChatPay";
	/** 与 WXPayEntryActivity 中的 AppID 相同 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private Context context;
	private IWXAPI msgApi;

	public FlashBuyWeChatPay(Context context) {
		this.context = context;
		// Created and registered once per instance; every task from this instance sends through
		// it.
		msgApi = WXAPIFactory.createWXAPI(context, APP_ID);
		msgApi.registerApp(APP_ID);
	}

	/**
	 * @param total_fee
	 *            订单金额 (分)
	 * @param orderno
	 *            订单号
	 * @param notify_url
	 *            支付结果通知地址
	 */
	public GetPrepayIdTask getGetPrepayIdTask(String total_fee, String orderno, String notify_url) {
		// Only builds the task; the caller must execute it, and like any AsyncTask an instance can
		// run once.
		return new GetPrepayIdTask(total_fee, orderno, notify_url);
	}

	/** 获取预支付订单, 成功后发起支付 */
	public class GetPrepayIdTask extends AsyncTask<Void, Void, String> {

		private Dialog dialog;
		private String total_fee;
		private String orderno;
		private String notify_url;

		public GetPrepayIdTask(String total_fee, String orderno, String notify_url) {
			this.total_fee = total_fee;
			this.orderno = orderno;
			this.notify_url = notify_url;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog exists when onPostExecute
			// dismisses it.
			dialog = Utils.createLoadingDialog(context, context.getString(R.string.getting_prepayid));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			// Any exception from the request leaves result as the initial empty string, which is
			// passed on to onPostExecute unchanged.
			try {
				SharedPreferences share = FreshConstants.getUserShared(context);
				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
				// Credentials come from the user preferences written at login; missing ones are
				// sent as empty strings.
				postParameters.add(new BasicNameValuePair("customerid", share.getString("userid", "")));
				postParameters.add(new BasicNameValuePair("token", share.getString("token", "")));
				postParameters.add(new BasicNameValuePair("orderno", orderno));
				postParameters.add(new BasicNameValuePair("total_fee", total_fee));
				postParameters.add(new BasicNameValuePair("notify_url", notify_url));
				HttpRequest request = new HttpRequest(UrlConstants.getWechatPreid);
				request.setPostBody(postParameters);
				request.execute();
				result = request.getString();
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			Log.i(TAG, "orderno=" + orderno + " -> " + result);
			Map<String, Object> map = Utils.parseJsonStr(result);
			// Only result "1" counts as success; the six fields in data are then read without
			// checks, so the server must return all of them.
			if (map.containsKey("result") && map.get("result").toString().equals("1")) {
				Map<String, Object> data = (Map<String, Object>) map.get("data");
				PayReq req = new PayReq();
				// Only the app id is local; the signature and the other fields are used exactly as
				// the server sent them.
				req.appId = APP_ID;
				req.partnerId = data.get("partnerid").toString();
				req.prepayId = data.get("prepayid").toString();
				req.packageValue = data.get("package").toString();
				req.nonceStr = data.get("noncestr").toString();
				req.timeStamp = data.get("timestamp").toString();
				req.sign = data.get("sign").toString();
				// sendReq hands the request to WeChat; the outcome of the payment is not seen in
				// this class.
				msgApi.sendReq(req);
			} else {
				Toast.makeText(context, "获取微信支付订单失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
