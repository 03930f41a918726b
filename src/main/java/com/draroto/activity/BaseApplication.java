/*
 * Keeps the one Application object in a static field and sets up the shared services at startup.
 * Activities register themselves with addActivity, and finishAll closes every one still
 * registered.
 */
package com.draroto.activity;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;
import android.app.Application;

import com.android.volley.toolbox.Volley;
import com.draroto.http.http.HttpService;
import com.draroto.http.http.VolleyHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口: 初始化 Volley 请求队列和图片加载器, 记录打开的 Activity 以便退出时全部关闭.
 */
public class BaseApplication extends Application {

	private static BaseApplication instance;

	/** 带缓存的 GET 请求, 走 HttpService.httpQueue */
	public static VolleyHttpClient volleyHttpClient;

	private List<Activity> activityList = new LinkedList<Activity>();

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The Volley queue is assigned before the VolleyHttpClient is built, because that client
		// sends its requests through HttpService.httpQueue.
		HttpService.httpQueue = Volley.newRequestQueue(this);
		volleyHttpClient = new VolleyHttpClient();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有记录的 Activity */
	public void finishAll() {
		for (Activity activity : activityList) {
			// Activities that are already finishing are skipped, and the list is cleared
			// afterwards so the next call starts empty.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
