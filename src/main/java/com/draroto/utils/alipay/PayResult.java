/*
 * Splits the raw result on semicolons and keeps only the resultStatus value; the other fields are
 * skipped.
 */
package com.draroto.utils.alipay;

/**
 * 支付宝支付结果: 解析 "resultStatus={9000};memo={..};result={..}", 取出 resultStatus
 */
public class PayResult {

	private String resultStatus;

	public PayResult(String rawResult) {
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus={")) {
				// Takes the text between "resultStatus={" and the last "}" of that segment, so
				// "resultStatus={9000}" gives "9000". If no segment matches, the status stays
				// null.
				resultStatus = resultParam.substring("resultStatus={".length(), resultParam.lastIndexOf("}"));
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
