package com.draroto.view.viewpager;

import android.content.Context;
import android.graphics.Bitmap;

import uk.co.senab.photoview.PhotoView;

/**
 * 设置图片后同步更新PhotoViewAttacher的PhotoView
 * 
 */
public class MyPhotoView extends PhotoView {

	public MyPhotoView(Context context) {
		super(context);
	}

	/**
	 * Sets the Bitmap displayed and updates the attacher.
	 * 
	 * @param bm
	 *            - Bitmap to display
	 */
	public void setImage(Bitmap bm) {
		// update() works from the newly set drawable, so it must run after the bitmap is set.
		super.setImageBitmap(bm);
		// Update attached ImageViewAttacher
		if (null != mAttacher) {
			mAttacher.update();
		}
	}

}
