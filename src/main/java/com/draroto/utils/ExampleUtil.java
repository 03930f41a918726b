/*
 * A string counts as empty when it is null or only whitespace. For example, "  " is empty and " a
 * " is not.
 */
package com.draroto.utils;

/**
 * 推送消息用的工具
 */
public class ExampleUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
