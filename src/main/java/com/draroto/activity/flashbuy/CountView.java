/*
 * A quantity picker for a flash-sale item, inflated from view_flashbuy_countview, with minus and
 * plus buttons, a count display, a price and a struck-through market price. Setters store the
 * count, price, market price, stock maximum and per-order limit, and update their TextView when
 * one exists. onLayout rewrites all three displays from the stored fields on every layout pass.
 * Button clicks move the count within its bounds and report the result to the listener.
 */
package com.draroto.activity.flashbuy;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draroto.activity.R;
import com.draroto.utils.Utils;

public class CountView extends LinearLayout implements View.OnClickListener {

	//价格
	private double price = 1.5;
	//市场价
	private float fmarket = 0f;

	private TextView mEtCount;
	private int maxCount = 0;
	// 控制减少商品数量的按钮
	private View mDecrease;
	// 控制增加商品数量的按钮
	private View mIncrease;
	// 商品价格
	private TextView mTvSun;
	// 市场价
	private TextView mMarketPrice;

	private OnCountChangeListener listener;
	private int mDefCount;
	 //设置的购买限制数量
    private int mRestrictedQty;

	public CountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_flashbuy_countview,
				this);
		mDecrease = findViewById(R.id.tv_it_shoppingcar_decrease);
		mIncrease = findViewById(R.id.tv_it_shoppingcar_increase);
		mEtCount = (TextView) findViewById(R.id.ed_it_shoppingcar_count);
		mMarketPrice = (TextView) findViewById(R.id.tv_market_price);
		mTvSun = (TextView) findViewById(R.id.tv_sun);
		mDecrease.setOnClickListener(this);
		mIncrease.setOnClickListener(this);

		// 通过代码的方法给原价的TextView加上了一个中划线的效果
		// 也可以直接在layout文件中编写相关的属性解决
		mMarketPrice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mEtCount.setText("" + mDefCount);
		mTvSun.setText("" + price);
		mMarketPrice.setText("￥" + Utils.initNumber2(fmarket + ""));
	}

	public void setOnCountChangeListener(OnCountChangeListener listener) {
		this.listener = listener;
	}

	public void setMax(int max) {
		this.maxCount = max;
	}

	public void setRestrictedQty(Object restrictedQty){
    	try {
			mRestrictedQty = Integer.parseInt(restrictedQty.toString());
		} catch (Exception e) {
			mRestrictedQty = 0;
		}
	}
	
	public void setPrice(String price) {
		// A non-numeric or null string makes this throw, whereas setMarketPrice ignores bad input
		// and keeps its old value.
		this.price = Double.parseDouble(price);
		if(mTvSun != null){
			mTvSun.setText("" + this.price);
		}
	}

	public void setMarketPrice(String mp) {
		try {
			fmarket = Float.parseFloat(mp);
			if(mMarketPrice!=null){
				mMarketPrice.setText("￥" + Utils.initNumber2(fmarket + ""));
			}
		} catch (Exception ex) {
			return;
		}
	}

	public void setCount(int count) {
		this.mDefCount = count;
		if(mEtCount!=null){
			mEtCount.setText("" + mDefCount);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_it_shoppingcar_decrease:
			// The count never drops below 0, and the listener is still called when the count is
			// already 0.
			mDefCount = mDefCount > 0 ? mDefCount - 1 : 0;
			mEtCount.setText("" + mDefCount);
			if (listener != null) {
				listener.onCountChange(mDefCount);
			}
			break;
		case R.id.tv_it_shoppingcar_increase:
			// A max of 0 is treated as sold out, and 0 is the default until setMax is called.
			if (maxCount == 0) {
				Toast.makeText(getContext(), "此商品已售罄", Toast.LENGTH_SHORT).show();
				return;
			}
			// With no limit, the count rises by one up to maxCount: with a max of 5, a count of 5
			// stays 5. With a limit, it rises only while below both the limit and maxCount. The
			// toast appears only when the limit, not the stock, is reached. Outside the sold-out
			// case the listener is called even when the count did not change.
			if(mRestrictedQty == 0){
				mDefCount = mDefCount >= maxCount ? maxCount : mDefCount + 1;
			}else{
				if(mDefCount < mRestrictedQty){
					if(mDefCount < maxCount){
						mDefCount ++;
					}
				}else{
					Toast.makeText(getContext(), "本商品一个订单限购"+mRestrictedQty+"件", Toast.LENGTH_SHORT).show();
				}
			}
			mEtCount.setText("" + mDefCount);
			if (listener != null) {
				listener.onCountChange(mDefCount);
			}
			break;
		}
	}

	public interface OnCountChangeListener {
		void onCountChange(int count);
	}
}
