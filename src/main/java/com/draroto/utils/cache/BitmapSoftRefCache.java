/*
 * Serves as Volley's ImageLoader image cache by keeping each bitmap behind a SoftReference keyed
 * by URL, so the garbage collector may reclaim bitmaps when memory runs low.
 */
package com.draroto.utils.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class BitmapSoftRefCache implements ImageLoader.ImageCache{
	private static final String TAG="BitmapSoftRefCache";
	/**
	 * Has no size limit; a key leaves the map only when getBitmap finds its bitmap already
	 * collected.
	 */
	private LinkedHashMap<String,SoftReference<Bitmap>>map=new LinkedHashMap<String,SoftReference<Bitmap>>();

	@Override
	public Bitmap getBitmap(String url) {
		SoftReference<Bitmap>ref=map.get(url);
		Bitmap bitmap=null;
		if(ref!=null){
			bitmap=ref.get();

			// A cleared reference is removed and null is returned, which Volley treats as a miss
			// and loads the image again.
			if(bitmap==null){
				map.remove(url);
				Log.w(TAG, url+"对象已经被GC回收");
			}
			Log.i(TAG, "命中"+url);
		}
		return bitmap;
	}
	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// Overwrites any earlier entry for the same URL.
		SoftReference<Bitmap> ref=new SoftReference<Bitmap>(bitmap);
		map.put(url, ref);
	}

}
