/*
 * Returns a per-install random UUID, made on the first call and kept in the private "device" prefs
 * file.
 */
package com.draroto.utils;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设备信息
 */
public class DeviceUtil {

	/** 本机的 UUID: 第一次调用时生成并保存, 以后返回同一个 */
	public static String getMyUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", "");
		// An empty stored value counts as absent. commit writes synchronously, so a call right
		// after this returns the same value.
		if ("".equals(uuid)) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}
}
