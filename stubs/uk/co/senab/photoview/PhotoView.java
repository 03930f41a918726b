/*
 * Stand-in for PhotoView's uk.co.senab.photoview.PhotoView: the served builds (AARs) keep mAttacher
 * private, which MyPhotoView reads, so this small replacement keeps it protected. An ImageView
 * that shows its image whole and centred; the attacher refits it when update() is called.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

/**
 * There is no pinch zoom or pan, unlike the library's PhotoView.
 */
public class PhotoView extends ImageView {

	protected PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		super(context);
		mAttacher = new PhotoViewAttacher(this);
	}
}
