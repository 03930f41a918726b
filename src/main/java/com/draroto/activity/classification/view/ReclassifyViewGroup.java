/*
 * A LinearLayout subclass that adds no behaviour. Its constructors only forward to LinearLayout,
 * filling in null attributes or a zero default style.
 */
package com.draroto.activity.classification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ReclassifyViewGroup extends LinearLayout{

	public ReclassifyViewGroup(Context context) {
		super(context, null);
	}
	
	public ReclassifyViewGroup(Context context,
			AttributeSet attrs) {
		super(context, attrs, 0);
	}
	
	public ReclassifyViewGroup(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
