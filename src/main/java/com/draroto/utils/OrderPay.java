/*
 * Starts payment of an order through one of three channels chosen by a method string, and reports
 * the alipay outcome back through Callback. pay dispatches the request. The weixin branch stores
 * orderno and action in the user preferences before starting a prepay task, so a later result
 * screen can read them. The payeco branch opens WebViewPayActivity for a result. Anything else
 * falls through to alipay, whose Handler receives the raw result string with what 1 and parses its
 * status with PayResult. notifyParams builds the server notification map from userid and token in
 * the same user preferences.
 */
package com.draroto.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.draroto.activity.flashbuy.FlashBuyWeChatPay;
import com.draroto.activity.shoppingcar.WebViewPayActivity;
import com.draroto.utils.alipay.PayResult;

/**
 * 订单支付 (订单详情, 订单列表, 选择支付方式和充值共用): 按支付方式调起支付, 支付宝支付结果的提示, 支付宝支付成功后通知服务器的参数.
 */
public class OrderPay {

	/** 支付宝支付的结果 */
	public abstract static class Callback {
		/** 支付成功 ("9000") */
		public abstract void onPaySuccess();

		/** 支付失败 (不是 "9000" 也不是 "8000") */
		public void onPayFail() {
		}
	}

	/**
	 * 按支付方式 payment_method 支付订单: weixin 微信 (先在用户信息中记下 orderno 和 action, 结果由 WXPayEntryActivity 按
	 * action 处理), payeco 银行卡 (WebViewPayActivity, 以 requestCode 返回 230 成功, 231 失败), 其他为支付宝.
	 */
	public static void pay(Activity activity, String payment_method, String orderno, String total, String alipayNotify,
			String weipayNotify, String action, int requestCode, Callback callback) {
		// Any method string other than weixin and payeco, including an empty one, goes to alipay.
		// payment_method must not be null, since equals is called on it.
		if (payment_method.equals("weixin")) {
			SharedPreferences.Editor edits = FreshConstants.getUserShared(activity).edit();
			edits.putString("orderno", orderno);
			edits.putString("action", action);
			// commit writes synchronously, so orderno and action are stored before the prepay task
			// starts and before any result screen reads them.
			edits.commit();
			// total is a decimal string turned into whole hundredths. For example, "12.34" * 100 =
			// 1234.0 becomes 1234, and rounding absorbs double error such as 0.29 * 100 =
			// 28.999999999999996, which becomes 29.
			new FlashBuyWeChatPay(activity).getGetPrepayIdTask(Math.round(Double.parseDouble(total) * 100) + "", orderno,
					weipayNotify).execute();
		} else if (payment_method.equals("payeco")) {
			Intent intent = new Intent(activity, WebViewPayActivity.class);
			intent.putExtra("url", UrlConstants.yhkPay + "?orderno=" + orderno);
			// The outcome comes back to the caller's onActivityResult under this requestCode.
			activity.startActivityForResult(intent, requestCode);
		} else {
			alipay(activity, total, orderno, alipayNotify, callback);
		}
	}

	/**
	 * 支付宝支付 (FreshConstants.getPayOutTradeNo), 结果 "9000" 提示支付成功, "8000" 支付结果确认中, 其他为支付失败.
	 */
	public static void alipay(final Activity activity, String total, String orderno, String notify_url,
			final Callback callback) {
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Only messages with what 1 carry a pay result; any other message is ignored.
				if (msg.what == 1) {
					String resultStatus = new PayResult((String) msg.obj).getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
						callback.onPaySuccess();
					} else if (TextUtils.equals(resultStatus, "8000")) {
						// “8000”代表支付结果还在等待确认
						Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT).show();
					} else {
						// A null or unparsed status also lands here and triggers onPayFail. The
						// pending case above calls neither callback method.
						Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
						callback.onPayFail();
					}
				}
			}
		};
		// The Handler was built on the calling thread, so alipay must run on a thread with a
		// Looper, normally the UI thread, for handleMessage to be delivered there.
		FreshConstants.getPayOutTradeNo(handler, activity, Utils.createLoadingDialog(activity, "正在加载..."), total, orderno,
				notify_url);
	}

	/** 支付宝支付成功后通知服务器 (onlinePayNotify) 的参数 */
	public static Map<String, String> notifyParams(Activity activity, String orderno) {
		SharedPreferences share = FreshConstants.getUserShared(activity);
		Map<String, String> params = new HashMap<String, String>();
		// A missing userid or token is sent as an empty string, not null.
		params.put("customerid", share.getString("userid", ""));
		params.put("token", share.getString("token", ""));
		params.put("payresult", "1");
		params.put("orderno", orderno);
		// The time comes from the device clock in the default time zone, to the second.
		params.put("paydatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return params;
	}
}
