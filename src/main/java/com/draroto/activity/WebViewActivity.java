/*
 * Shows a web page passed in the intent and lets the user share it as plain text. initView wires
 * the back button, the share popup and the web clients; initData then reads the intent extras,
 * fills in defaults and starts loading. A choice in the popup goes through share, which launches
 * the target app. Only when that launch succeeds and the coupon flag is set does it ask the server
 * for a coupon.
 */
package com.draroto.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.draroto.view.SelectSharePopupWindow;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 活动页面 (H5): 显示 url, 标题为 share_title; 分享按钮弹出 SelectSharePopupWindow, 把 share_title,
 * share_content 和 share_url 分享到新浪微博, 微信好友或朋友圈. issendcoupon 为 true 时, 分享后以 share_id
 * 领取分享优惠券.
 */
public class WebViewActivity extends BaseActivity {

	private WebView webView;
	private TextView tv_title, tv_share;
	private SelectSharePopupWindow menuWindow;
	private Dialog progressDialog;
	/**
	 * Set from intent extras in initData; after that method, share_title and share_content are
	 * never null.
	 */
	private String url, share_title, share_url, share_content, share_id;
	private boolean issendcoupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_webview);
		initView();
		initData();
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// The banner view is hidden on versions before KitKat (API 19).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_share = (TextView) findViewById(R.id.tv_share);
		webView = (WebView) findViewById(R.id.webview);
		findViewById(R.id.rel_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new popup is built on every tap; itemsOnClick dismisses it before acting on
				// the choice.
				menuWindow = new SelectSharePopupWindow(WebViewActivity.this, itemsOnClick);
				menuWindow.showAtLocation((View) findViewById(R.id.webview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		// 载入js
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// 页面内的链接仍在本页面打开
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView,
				// so onKeyDown can step back through it.
				view.loadUrl(url);
				return true;
			}
		});
		progressDialog = Utils.initProgressDialog(this);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// The loading dialog shown in initData closes once progress reaches 100.
				if (newProgress == 100) {
					progressDialog.dismiss();
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	private void initData() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		share_title = intent.getStringExtra("share_title");
		share_url = intent.getStringExtra("share_url");
		share_content = intent.getStringExtra("share_content");
		share_id = intent.getStringExtra("share_id");
		issendcoupon = intent.getBooleanExtra("issendcoupon", false);
		// 没有单独的分享地址时分享本页面
		if (TextUtils.isEmpty(share_url)) {
			share_url = url;
		}
		if (share_title == null) {
			share_title = "";
		}
		if (share_content == null) {
			// Missing content falls back to the title. For example, title "A" with no content
			// gives a shared text of "A\nA\n" followed by the URL.
			share_content = share_title;
		}
		tv_title.setText(share_title);
		if (!TextUtils.isEmpty(url)) {
			// No page loads and no dialog appears when the url extra is missing or empty.
			progressDialog.show();
			webView.loadUrl(url);
		}
	}

	// 分享弹出窗口的点击
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.line_sina:
				share("com.sina.weibo", null);
				break;
			case R.id.line_wechat:
				share("com.tencent.mm", null);
				break;
			case R.id.line_wecir:
				// Both options target the same package; the timeline option also names the
				// activity class that receives the share.
				share("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 以文字分享到指定的应用
	 * 
	 * @param packageName
	 *            应用包名
	 * @param className
	 *            接收分享的页面, 为 null 时由该应用决定
	 */
	private void share(String packageName, String className) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, share_title);
		// The subject is the title, and the body puts title, content and URL on separate lines,
		// e.g. "T\nC\nU".
		intent.putExtra(Intent.EXTRA_TEXT, share_title + "\n" + share_content + "\n" + share_url);
		if (className != null) {
			intent.setComponent(new ComponentName(packageName, className));
		} else {
			intent.setPackage(packageName);
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no activity matches the intent, for example because the app is not installed, a
			// toast is shown and no coupon is requested.
			Toast.makeText(this, "没有安装该应用", Toast.LENGTH_SHORT).show();
			return;
		}
		// The coupon request follows a successful launch of the target app, not a confirmed share.
		if (issendcoupon) {
			bindCouponBySharing();
		}
	}

	/** 分享送优惠券 */
	private void bindCouponBySharing() {
		// Guests get no coupon. Logged-in users send their stored user id and token plus the
		// share_id extra, or an empty id when it is absent.
		if (!FreshConstants.hasLogined(this)) {
			return;
		}
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", share.getString("userid", ""));
		params.put("token", share.getString("token", ""));
		params.put("id", share_id == null ? "" : share_id);
		executeRequest(new StringRequest(UrlConstants.bindcouponbysharing, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i("bindcouponbysharing", response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// A result of "1" confirms the coupon; otherwise the server message is shown if
				// there is one. Network errors are ignored.
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Toast.makeText(WebViewActivity.this, "分享优惠券已放入您的账户", Toast.LENGTH_LONG).show();
				} else if (result.get("message") != null) {
					Toast.makeText(WebViewActivity.this, result.get("message").toString(), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先在网页中后退
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
