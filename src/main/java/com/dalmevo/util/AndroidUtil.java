/*
 * Reads this app's version name from the package manager, and the class name of the activity at
 * the top of the most recent running task.
 */
package com.dalmevo.util;

import java.util.List;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 应用与系统信息
 */
public class AndroidUtil {

	/** 本应用的版本名（versionName），取不到时为 "" */
	public static String getVersionName(Context context) {
		try {
			// Flags 0 asks for no extra package details; a NameNotFoundException falls through to
			// the empty-string branch.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/** 当前在最前面的 Activity 的完整类名 */
	public static String getCurrentActivityName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		return taskInfo.get(0).topActivity.getClassName();
	}
}
