/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (the SDK is not served in a
 * usable form by any reachable registry): a request sent to WeChat through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Empty, unlike the SDK's BaseReq, which declares getType() and checkArgs().
 */
public abstract class BaseReq {
}
