/*
 * Provides a blank test that treats null, empty and whitespace-only strings alike.
 */
package com.draroto.utils;

/**
 * 字符串工具
 */
public class StringUtil {

	/** null, 空串或只有空白字符 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
