/*
 * Search input that extends CleanableEditText and tells an optional OnClearListener when the clear
 * icon has emptied the field.
 */
package com.draroto.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 搜索框：带清除图标的输入框，点清除图标清空内容后通知 OnClearListener。
 */
public class AnimationEditTest extends CleanableEditText {
	private OnClearListener mListener;

	public AnimationEditTest(Context context) {
		super(context);
	}

	public AnimationEditTest(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationEditTest(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setmListener(OnClearListener mListener) {
		this.mListener = mListener;
	}

	@Override
	protected void clearText() {
		// super runs first, so the field is already empty when onClear fires.
		super.clearText();
		if (mListener != null) {
			mListener.onClear();
		}
	}

	/** 清空输入框的回调 */
	public interface OnClearListener {
		void onClear();
	}
}
