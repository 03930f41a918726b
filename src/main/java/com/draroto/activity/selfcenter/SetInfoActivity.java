/*
 * Shows a web page in a WebView, with its title and URL taken from the launching Intent's extras.
 * onCreate inflates the layout and calls initView to bind the title, the back row and the WebView.
 * It then loads the page only if isNetLink reports a usable network. With no network the screen
 * stays empty after a toast.
 */
package com.draroto.activity.selfcenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.tendcloud.tenddata.TCAgent;

public class SetInfoActivity extends BaseActivity {

	private ImageButton leftButton = null;
	private WebView webView = null;

	private RelativeLayout rel_back = null;
	private TextView tv_title = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both checks guard the getExtras calls in initView and below; without an Intent or extras
		// the activity finishes before any content is set.
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				setContentView(R.layout.ser_introduce);
				initView();
				rel_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				// The page is configured and loaded only when a network is present; with none it
				// is never loaded, and onResume does not retry.
				if (isNetLink()) {
					WebSettings webSettings = webView.getSettings();
					// 启用JavaScript
					webSettings.setJavaScriptEnabled(true);
					// 不允许webview访问本地文件
					webSettings.setAllowFileAccess(false);
					webView.loadUrl(getIntent().getExtras().getString("url"));
				}
			} else {
				finish();
			}
		} else {
			finish();
		}

	}

	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// The banner view is removed on versions before KitKat (API 19) and kept on later ones.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		tv_title.setText(getIntent().getExtras().getString("title"));
		webView = (WebView) findViewById(R.id.webView);
	}

	public boolean isNetLink() {
		// Starts true and turns false only when there is no active network or it is not available,
		// in which case a long toast is shown as well.
		boolean flag = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// networkInfo为null时 为没网络
		if (networkInfo == null || !networkInfo.isAvailable()) {
			// 没有可用网络，提示用户
			Toast.makeText(getApplicationContext(), "当前无可用网络", Toast.LENGTH_LONG).show();
			flag = false;
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TCAgent is told of every resume here and of the matching pause in onPause.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

}
