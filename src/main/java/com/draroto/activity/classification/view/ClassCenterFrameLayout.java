/*
 * A vertical LinearLayout that watches every touch passing through it and reports vertical swipe
 * direction to a listener, then passes each event on unchanged. ACTION_DOWN records the start
 * point. Each ACTION_MOVE compares the new Y with the last recorded Y and fires MOVE_DOWN or
 * MOVE_UP when the gap exceeds the system touch slop.
 */
package com.draroto.activity.classification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.umeng.socialize.utils.Log;

public class ClassCenterFrameLayout extends LinearLayout {

	float downY;
	float downX;

	private OnMoveListener mListener;

	public static final int MOVE_UP = 0;
	public static final int MOVE_DOWN = 1;
	private int mTouchSlop;

	public ClassCenterFrameLayout(Context context) {
		this(context, null);
	}

	public ClassCenterFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClassCenterFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		//设置默认的滚动，TOUCH的大小
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		this.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 简单的逻辑，取开始的位置和结束的位置进行运算得到滑动的距离
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			// This runs only with a listener set. The reference point then moves to every event,
			// so the slop applies per move step rather than from the press: a slow drag whose
			// steps each stay under the slop fires nothing.
			if(mListener!=null){
				float mx = ev.getX();
				float my = ev.getY();

				float deltaY = my - downY;
				if (deltaY > 0 && deltaY > mTouchSlop) {// 下滑
					Log.i("ACTION_MOVE", "下");
					mListener.onMove(MOVE_DOWN);
				} else if (deltaY < 0 && Math.abs(deltaY) > mTouchSlop) {// 上滑
					Log.i("ACTION_MOVE", "上");
					mListener.onMove(MOVE_UP);
				}
				downX = mx;
				downY = my;
			}
			break;
		}
		}
		// Every action reaches the superclass, so children still receive and handle each touch.
		return super.dispatchTouchEvent(ev);
	}

	public void setOnMoveListener(OnMoveListener onMoveListener) {
		this.mListener = onMoveListener;
	}

	public interface OnMoveListener {
		void onMove(int direction);
	}

}
