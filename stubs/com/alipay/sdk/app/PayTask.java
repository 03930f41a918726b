/*
 * Stand-in for the Alipay mobile payment SDK (not available here). It takes the order info and answers
 * a result string in the "resultStatus={..};memo={..};result={..}" form that utils.alipay.PayResult
 * parses. No payment is made: the answer is "6001" (user cancelled, not paid) unless a test sets
 * another status with setResultStatus(String) first.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static String resultStatus = "6001";

	/**
	 * The activity is ignored here, while the Alipay SDK's PayTask uses it to open its payment
	 * screen.
	 */
	public PayTask(Activity activity) {
	}

	/** For tests: the resultStatus that the next pay calls answer. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	/** Runs the payment for orderInfo (blocking) and answers the result string. */
	public String pay(String orderInfo) {
		String memo = "9000".equals(resultStatus) ? "" : "用户取消";
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + orderInfo + "}";
	}
}
