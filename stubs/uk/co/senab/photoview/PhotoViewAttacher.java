/*
 * Stand-in for PhotoView's uk.co.senab.photoview.PhotoViewAttacher (see PhotoView): it fits the
 * image view's drawable whole and centred.
 */
package uk.co.senab.photoview;

import android.widget.ImageView;

public class PhotoViewAttacher {

	private final ImageView mImageView;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		update();
	}

	/** Fits the current drawable again (after a new image is set). */
	public void update() {
		// The library's attacher sets MATRIX and scales through its own matrix.
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.invalidate();
	}
}
