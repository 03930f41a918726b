/*
 * Static helpers shared across screens. They cover fastjson parsing and serialization, a loading
 * Dialog reused by the preset-message variants, and BigDecimal money formatting. Others handle
 * screen metrics, dp conversion, connectivity, the soft keyboard, and writing files into the app's
 * external files directory. They keep no state: each call takes what it needs from the Context
 * passed in or, for writeSDFile, from the application instance.
 */
package com.draroto.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.draroto.activity.R;

/**
 * 常用工具: json 解析, 加载对话框, 金额格式, 屏幕尺寸, 网络状态, 写文件.
 */
public class Utils {

	/**
	 * 解析 json 对象字符串. 数字和布尔保持原类型 (整数为 Integer), 嵌套的对象和数组为可序列化的
	 * Map 和 List (保持字段顺序); 空串返回空的 Map.
	 */
	public static Map<String, Object> parseJsonStr(String json) {
		// null and "" both return a fresh empty HashMap, so callers can read keys without a null
		// check.
		if (TextUtils.isEmpty(json)) {
			return new HashMap<String, Object>();
		}
		// OrderedField keeps keys in source order. The JSONObject returned is itself a Map, so it
		// is handed back directly.
		return JSON.parseObject(json, Feature.OrderedField);
	}

	/** Map 转 json 字符串 */
	public static String map2json(Map<String, ?> map) {
		return JSON.toJSONString(map);
	}

	/**
	 * 加载对话框: 旋转的图片和提示文字
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		// The animation starts before the dialog is shown, so the image is already turning when it
		// appears.
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// Cancelable, so the back key can close it before the caller dismisses it.
		loadingDialog.setCancelable(true);
		// The content fills the dialog window, and the loading_dialog style decides how that
		// window looks.
		loadingDialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return loadingDialog;
	}

	/** 数据加载对话框 */
	public static Dialog initProgressDialog(Context context) {
		// Same dialog as createLoadingDialog; only the message differs.
		return createLoadingDialog(context, "数据加载中……");
	}

	/** 加载对话框 (无背景框) */
	public static Dialog LoadingDialog2(Context context) {
		return createLoadingDialog(context, "正在加载……");
	}

	/**
	 * 金额显示: 保留至多两位小数, 去掉末尾的 0 (如 "12.5000" → "12.5", "1250.0" → "1250")
	 */
	public static String initNumber(String str) {
		try {
			// Rounds half up before stripping zeros. For example, "12.345" becomes 12.35 and then
			// "12.35". "1250.0" becomes 1250.00, stripTrailingZeros gives 1.25E+3, and
			// toPlainString turns that back into "1250". Non-numeric text is returned unchanged.
			return new BigDecimal(str.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
					.toPlainString();
		} catch (NumberFormatException e) {
			return str;
		}
	}

	/**
	 * 金额显示: 两位小数 (如 "12.5" → "12.50")
	 */
	public static String initNumber2(String str) {
		try {
			// Always two decimals, for example "7" becomes "7.00" and "3.005" becomes "3.01".
			return new BigDecimal(str.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return str;
		}
	}

	/** 金额, 两位小数 */
	public static String getMoney(float money) {
		// Float.toString gives the shortest decimal for the float, for example 0.1f gives "0.1".
		// The BigDecimal therefore does not carry binary noise such as 0.100000001490116.
		return new BigDecimal(Float.toString(money)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** 手机号: 1 开头的 11 位数字 */
	public static boolean isMobileNO(String mobiles) {
		// Delegates to RegexPattern, so both phone checks share one pattern.
		return RegexPattern.isPhone(mobiles);
	}

	/** 网络是否连接 */
	public static boolean isNetLink(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which is reported as false. Otherwise the active network
		// must be connected, not just connecting.
		return info != null && info.isConnected();
	}

	/** 隐藏软键盘 */
	public static void hideSystemKeyBoard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 hides the keyboard however it was shown. v only supplies the window token, so
		// any view attached to that window works.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Metrics are read fresh on every call, with no caching, so a rotation is reflected on the
		// next call.
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int dp2px(Context context, float dpVal) {
		// The cast truncates, for example density 1.5 × 15 dp = 22.5, which becomes 22 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
				context.getResources().getDisplayMetrics());
	}

	/** 打印当前内存使用 */
	public static void getMemory(Context context) {
		Runtime rt = Runtime.getRuntime();
		// Integer division by 1024, so values are whole KB rounded down.
		Log.i("memory", "max:" + rt.maxMemory() / 1024 + "KB total:" + rt.totalMemory() / 1024 + "KB free:"
				+ rt.freeMemory() / 1024 + "KB");
	}

	/** 把内容写到应用外部存储目录下的文件 (调试用), 覆盖原有内容 */
	public static void writeSDFile(String content, String fileName) {
		Context context = com.draroto.activity.BaseApplication.getInstance();
		// This is null when external storage is unavailable, and then nothing is written.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			// A FileOutputStream opened without append truncates any existing file of that name.
			fos = new FileOutputStream(new File(dir, fileName));
			// Written as UTF-8 whatever the device's default charset is.
			fos.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					// Close failures are swallowed; write failures are only printed.
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 把 json 写到应用外部存储目录下的文件, 同 writeSDFile */
	public static void writeSDFile2(String json, String fileName) {
		writeSDFile(json, fileName);
	}
}
