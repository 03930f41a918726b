/*
 * Inflates a two-image home-list tile into this FrameLayout and turns a tap on either image into a
 * WebViewActivity launch. The constructor inflates the layout, finds both images and registers
 * this view as their click listener. onClick picks the page address, share address, share title
 * and share text for the tapped image. goWebViewActivity then packs those four values into the
 * Intent extras.
 */
package com.draroto.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draroto.activity.R;
import com.draroto.activity.WebViewActivity;

public class FirstListViewAdapterNativeItem extends FrameLayout implements View.OnClickListener{
	private ImageView mImageLeft;
	private ImageView mImageRight;

	/**
	 * Both shorter constructors chain into the three-argument one, so inflation and listener
	 * wiring happen whether the view is built from code or from XML.
	 */
	public FirstListViewAdapterNativeItem(Context context) {
		this(context, null);
	}

	public FirstListViewAdapterNativeItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FirstListViewAdapterNativeItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Passing this as the root attaches the inflated views as children of this tile, which is
		// why findViewById on this view finds the two images next.
		LayoutInflater.from(getContext()).inflate(R.layout.ac_home_item_native_html, this);
		
		mImageLeft = (ImageView) findViewById(R.id.iv_home_item_native_html_left);
		mImageRight = (ImageView) findViewById(R.id.iv_home_item_native_html_right);
		
		mImageLeft.setOnClickListener(this);
		mImageRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String app_url = null;
		String share_url = null;
		String title = null;
		String content = null;
		// The page that is loaded gets its address with "?name=app" appended, while the share
		// address is passed unchanged.
		switch (v.getId()) {
		case R.id.iv_home_item_native_html_left:
			app_url = "https://www.shop.example/ys20150918-app" + "?name=app"; // APP地址
			share_url = "https://www.shop.example/ys20150918-h5"; // 分享地址
			title = "预售更省，优选";
			content = "我在优选发现一个预售活动，推荐给您。";
			break;
		case R.id.iv_home_item_native_html_right:
			app_url = "https://www.shop.example/app-weixin-group" + "?name=app"; // APP地址
			share_url = "https://www.shop.example/mobile-weixin-group"; // 分享地址
			title = "优选团购";
			content = "我在优选发现一个团购活动，推荐给您。";
			break;

		default:
			break;
		}
		goWebViewActivity(app_url, share_url, title, content);
	}
	
	/**
	 * 链接webView
	 * @param app_url
	 *      APP
	 * @param share_url
	 *      H5
	 * @param title
	 *      标题
	 * @param content    
	 *      内容
	 */
	private void goWebViewActivity(String app_url, String share_url, String title, String content) {
		// The keys "url", "share_url", "share_title" and "share_content" are the names under which
		// the four values reach WebViewActivity, so a receiver reading any other key gets nothing.
		Intent intent = new Intent(getContext(), WebViewActivity.class);
		intent.putExtra("url", app_url);
		intent.putExtra("share_url", share_url);
		intent.putExtra("share_title", title);
		intent.putExtra("share_content", content);
		getContext().startActivity(intent);
	}
}
