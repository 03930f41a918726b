/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (the SDK is not served in
 * a usable form by any reachable registry). WeChat Pay is a pay service, so the IWXAPI made here is
 * a plain stand-in that answers UNPAID: sendReq starts <app package>.wxapi.WXPayEntryActivity with
 * the result code "user cancelled" (-2), unless a test's own call to setPayResult says otherwise;
 * handleIntent turns that Intent into the BaseResp (errCode) that the entry activity's onResp reads.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	/** "user cancelled" */
	private static final int ERR_USER_CANCEL = -2;

	/** Extra of the Intent that sendReq starts: the result code. */
	public static final String EXTRA_ERR_CODE = "wxapi_stand_in_err_code";

	private static int sPayResult = ERR_USER_CANCEL;

	/**
	 * The appId is ignored here, unlike the SDK, which binds its API to that app id.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi(context);
	}

	/** For tests: the result code that sendReq answers from now on (0 paid, -2 user cancelled). */
	public static void setPayResult(int errCode) {
		sPayResult = errCode;
	}

	private static class StandInApi implements IWXAPI {

		private final Context mContext;

		StandInApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Intent intent = new Intent();
			intent.setClassName(mContext, mContext.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.putExtra(EXTRA_ERR_CODE, sPayResult);
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mContext.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
			handler.onResp(resp);
			return true;
		}
	}
}
