/*
 * Shows a bank-card payment page in a WebView and reports how the user left it through the
 * activity result. The page address comes from the "url" extra, and a progress dialog covers the
 * load until progress reaches 100. A request for the fixed payment return URL finishes the
 * activity with result 230. The top bar's back button or the back key finishes it with 231, each
 * with an empty Intent.
 */
package com.draroto.activity.shoppingcar;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.Utils;

public class WebViewPayActivity extends BaseActivity {
	
	private WebView webView;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_webview);
		setTopBar();
		
		webView=(WebView) findViewById(R.id.webview);
		//载入js  
		webView.getSettings().setJavaScriptEnabled(true);  
		
		// If the extras bundle is missing, getExtras() returns null and the exception is swallowed
		// here, so no page is loaded.
		try {
			webView.loadUrl(this.getIntent().getExtras().getString("url"));
		} catch (Exception e) {}
		
		progressDialog=Utils.initProgressDialog(this);
		progressDialog.show();
		
		webView.setWebViewClient(new WebViewClient() {
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				
				Log.i("WebViewActivity1-->shouldInterceptRequest", url);
				// The match is exact string equality, so the same address with a query string or a
				// trailing slash does not end the activity. On a match the request still goes on
				// to super.
				if("https://www.store.example/payeco/payment/returnh5".equals(url)){//跳转到的目标界面
					Intent intent=new Intent();
					setResult(230, intent);
					finish();
				}
				
				return super.shouldInterceptRequest(view, url);
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("WebViewActivity2222-->shouldOverrideUrlLoading", url);
				// Returning false lets the WebView load every navigation itself rather than
				// handing it to another app.
				return false;
			}
			
			public boolean shouldOverrideKeyEvent(WebView view,
					android.view.KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			};
		});
		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				Log.i("onProgressChanged-->", newProgress+"");
				// Progress values below 100 are only logged; the dialog closes once a load reports
				// 100.
				if (newProgress==100) {
					progressDialog.dismiss();
				}
				super.onProgressChanged(view, newProgress);
			}
			
		});
	}
	private void setTopBar() {
		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("银行卡支付");
		findViewById(R.id.rel_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				setResult(231, intent);
				finish();
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any back-key event whose action is not UP, such as the key-down, ends the activity with
		// 231. The event is still passed on to super.
		if (event.getAction()!=KeyEvent.ACTION_UP ) {
			if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
				Intent intent=new Intent();
				setResult(231, intent);
				finish();
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
