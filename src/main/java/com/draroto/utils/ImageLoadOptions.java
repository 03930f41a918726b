/*
 * Builds Universal Image Loader display options that use one resource for loading, empty URIs and
 * failures, with memory and disk caching on.
 */
package com.draroto.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片加载选项: 加载中, 地址为空和加载失败时显示 defaultRes (0 表示不显示), 内存和磁盘缓存.
 */
public class ImageLoadOptions {

	public static DisplayImageOptions getOptions(int defaultRes) {
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. This halves bitmap memory
		// but drops transparency.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
