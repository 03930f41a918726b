/*
 * Static helpers around the "user" prefs file. They read the file, treat a non-empty userid as
 * logged in, check numeric strings, and show a session-expired dialog that wipes the cart table
 * and the prefs. They also run an Alipay payment on a worker thread and report the result through
 * a Handler.
 */
package com.draroto.utils;

import java.util.regex.Pattern;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.view.db.DBManager;

/**
 * 公用常量和方法: 用户信息 (SharedPreferences "user"), 登录状态, token 过期对话框, 支付宝支付.
 */
public class FreshConstants {

	/** 用户信息: userid, token, mobile, quoteid, count ... */
	public static SharedPreferences getUserShared(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/** 是否已登录 (保存了用户 id) */
	public static boolean hasLogined(Context context) {
		return !"".equals(getUserShared(context).getString("userid", ""));
	}

	/** 是否为数字 (可带符号和小数), "null" 等返回 false */
	public static boolean isNum(String str) {
		// For example, "-3" and "+2.50" match, while ".5", "3." and "1e5" do not.
		return str != null && Pattern.matches("^[-+]?\\d+(\\.\\d+)?$", str);
	}

	/**
	 * token 过期: 提示后清除本地购物车和用户信息, 进入登录页面
	 */
	public static void operateDialog(final Context context, String message) {
		// The button's handler deletes every cart row, clears all keys in the user prefs and then
		// opens login, in that order.
		final Dialog dialog = new Dialog(context, R.style.flashbuyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.test_listview_flashbuy_dialog, null);
		TextView Msg = (TextView) view.findViewById(R.id.txt_msg);
		Msg.setText(message);
		view.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 进入登录页面
				String sql = "DELETE FROM fresh_shoppingcar;";
				DBManager.getDBconnection(context).execSQL(sql);
				getUserShared(context).edit().clear().commit();
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * 支付宝支付: 以订单号 orderno, 金额 total (元) 和回调地址 notify_url 组成订单信息, 在子线程中调起支付,
	 * 结果字符串以 msg.what = 1, msg.obj = 结果 发给 handler (由 PayResult 解析).
	 */
	public static void getPayOutTradeNo(final Handler handler, final Activity activity, final Dialog dialog,
			String total, String orderno, String notify_url) {
		// Builds a quoted key=value string. For example, orderno 123, total 9.90 and notify_url u
		// give out_trade_no="123"&total_fee="9.90"&notify_url="u".
		final String orderInfo = "out_trade_no=\"" + orderno + "\"" + "&total_fee=\"" + total + "\""
				+ "&notify_url=\"" + notify_url + "\"";
		dialog.show();
		// PayTask.pay blocks until the payment flow ends, so it runs off the main thread. The
		// result reaches the caller only through the handler message with what 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayTask payTask = new PayTask(activity);
				String result = payTask.pay(orderInfo);
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
