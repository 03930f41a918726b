/*
 * Subclasses call super.onCreate first so that context is set, then use executeRequest so their
 * requests are registered under this activity.
 */
package com.draroto.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.draroto.utils.RequestManager;

/**
 * Activity 基类: context, Toast, Volley 请求 (以本 Activity 为 tag), 隐藏软键盘.
 */
public class BaseActivity extends Activity {

	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context stays null until onCreate runs, so subclasses must call super.onCreate before
		// they use it.
		context = this;
	}

	public Activity getActivity() {
		return this;
	}

	public void showToast(Activity activity, String str) {
		Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
	}

	protected void executeRequest(Request<?> request) {
		RequestManager.addRequest(request, this);
	}

	/** 隐藏软键盘 */
	protected void hideInputKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token of the given view decides which window's keyboard is hidden; flags 0
		// adds no conditions.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
