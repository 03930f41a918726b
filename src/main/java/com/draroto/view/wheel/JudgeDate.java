/*
 * Reports whether a string parses as a real date in the given SimpleDateFormat pattern.
 */
package com.draroto.view.wheel;

import java.text.SimpleDateFormat;

/**
 * 判断字符串是否为指定格式的日期
 */
public class JudgeDate {

	/**
	 * @param date
	 *            日期字符串，如 "2015-6-1"
	 * @param format
	 *            格式，如 "yyyy-MM-dd"
	 * @return 按该格式能解析出一个真实的日期时为 true
	 */
	public static boolean isDate(String date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Strict parsing rejects out-of-range fields, such as a 30th of February, instead of
		// rolling them over.
		sdf.setLenient(false);
		try {
			sdf.parse(date);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
