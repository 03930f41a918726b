/*
 * Holds the mobile-number pattern and a check against it that returns false for null.
 */
package com.draroto.utils;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegexPattern {

	/** 手机号: 1 开头的 11 位数字 */
	public static final String MOBILE = "^1[3-9]\\d{9}$";

	/**
	 * Pattern.matches needs the whole string to match and compiles MOBILE on every call.
	 */
	public static boolean isPhone(String phone) {
		return phone != null && Pattern.matches(MOBILE, phone);
	}
}
