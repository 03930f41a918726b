/*
 * Compound header view that inflates common_actionbar into itself, wires the back and cart clicks,
 * and overlays a BadgeView on the cart icon. The badge text comes from the "count" entry of the
 * user preferences. Code that changes that entry must call notifyShopingCartCount on live headers
 * for the badge to follow.
 */
package com.draroto.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.draroto.activity.R;
import com.draroto.activity.shoppingcar.ShoppingCarNewActivity;
import com.draroto.utils.FreshConstants;

/**
 * 公共头部（layout common_actionbar）：返回键、搜索框、带数量角标的购物车。
 * 返回键和搜索框默认隐藏，由页面按需显示。
 */
public class ActionBarView extends LinearLayout {
	/** 返回键，点击关闭当前页面 */
	public View button_back;
	/** 搜索框 */
	public AnimationEditTest et_search;
	private BadgeView mBadgeView;

	public ActionBarView(Context context) {
		super(context);
		init(context);
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.common_actionbar, this);
		button_back = findViewById(R.id.actionbar_left_button);
		et_search = (AnimationEditTest) findViewById(R.id.et_search);
		button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes only when the view was inflated with an Activity context; otherwise
				// the click does nothing.
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		findViewById(R.id.ll_goshopcart).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the cart screen through the view's own Context on every tap.
				context.startActivity(new Intent(context, ShoppingCarNewActivity.class));
			}
		});
		// BadgeView moves iv_goshopcart into a new FrameLayout placed at the same slot in its
		// parent, so the icon's direct parent changes after this line.
		mBadgeView = new BadgeView(context, findViewById(R.id.iv_goshopcart));
		mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mBadgeView.setTextColor(Color.WHITE);
		mBadgeView.setTextSize(12);
		// The badge starts from the count stored at inflation time.
		notifyShopingCartCount();
	}

	/**
	 * 按用户数据里的 "count" 刷新购物车角标，"0" 时隐藏
	 */
	public void notifyShopingCartCount() {
		String count = FreshConstants.getUserShared(getContext()).getString("count", "0");
		mBadgeView.setText(count);
		// An empty string is hidden too; any other text, including non-numbers, is shown as it is.
		mBadgeView.setVisibility("0".equals(count) || "".equals(count) ? View.GONE : View.VISIBLE);
	}
}
