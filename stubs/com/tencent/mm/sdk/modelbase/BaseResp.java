/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (the SDK is not served in a
 * usable form by any reachable registry): WeChat's answer, as IWXAPI.handleIntent hands it to
 * IWXAPIEventHandler.onResp. errCode 0 is success, -2 "user cancelled".
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	/**
	 * Only errCode here, where the SDK's BaseResp also carries errStr.
	 */
	public int errCode;
}
