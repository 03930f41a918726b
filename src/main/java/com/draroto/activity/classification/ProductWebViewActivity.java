/*
 * Shows a product page in a WebView, with the title taken from the same data. Both come from a
 * Serializable map passed under the "mapdata" extra. initView binds the views and the back button,
 * then initData loads the "info_url" value and sets the title from "name".
 */
package com.draroto.activity.classification;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;

import java.util.Map;

public class ProductWebViewActivity extends BaseActivity{
	private WebView info_url;
	private RelativeLayout rel_back;
	private TextView tv_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_product_webview);
		initView();
		initData();
	}

	private void initData() {
		// The extra must be a Map stored with putExtra as a Serializable under "mapdata".
		Map<String, Object> map = (Map<String, Object>) getIntent().getExtras().getSerializable("mapdata");
		// Each key is optional: with no "info_url" nothing loads, and with no "name" the title
		// stays as it was.
		if(map.get("info_url")!=null){
			info_url.loadUrl(map.get("info_url").toString());
		}
		if(map.get("name")!=null){
			tv_title.setText(map.get("name").toString());
		}
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
        viewbanner.setVisibility(View.GONE);
		}
		info_url = (WebView) findViewById(R.id.info_url);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rel_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
	}
	
}
