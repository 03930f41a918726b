/*
 * Builds the banner pager: each map's banner_url goes into imgUrls, one ac_guide_item page is
 * inflated per URL, and pages and URLs are handed to a BannerAdapter on the BannerPager. A dot
 * indicator is sized to the URL count. setUrlBeans must run before the pages are built, because it
 * rebuilds imgUrls.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.draroto.activity.R;
import com.draroto.view.BannerPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexViewPager {
	private List<Map<String, Object>> urlBeans;
	private Activity ac;
	private void setUrlBeans(
			List<Map<String, Object>> urlBeans) {
		this.urlBeans = urlBeans;
		// imgUrls is rebuilt on each call; a map without banner_url throws on toString.
		setImgUrls();
	}

	private void setImgUrls() {
		imgUrls=new ArrayList<String>();
		for (Map<String, Object> bean : urlBeans) {
			imgUrls.add(bean.get("banner_url").toString());
		}

	}

	private List<String> imgUrls;
	public View getView(Activity context,
			List<Map<String, Object>> urlBeans) {
		this.ac=context;
		setUrlBeans(urlBeans);
		LayoutInflater factory = LayoutInflater.from(context);
		View view=factory.inflate(R.layout.index_list_item1, null);
		BannerPager bp_index = (BannerPager) view
				.findViewById(R.id.bp_index);
		// With no banners, the view is returned as inflated, and the pager is neither made visible
		// nor started.
		if (imgUrls == null || imgUrls.size() == 0) {
			return view;
		}
		ArrayList<View> viewPagerItem = new ArrayList<View>();  
        for (int i = 0; i < imgUrls.size(); i++) {
            // 将要分页显示的View装入数组中
        	View viewItem = factory.inflate(
    				R.layout.ac_guide_item, null);
            viewItem.setTag("");
            viewPagerItem.add(viewItem);
        }
        bp_index.setVisibility(View.VISIBLE);	
        bp_index.setCanScroll(true);
        LinearLayout ll_index_dot = (LinearLayout)view.findViewById(R.id.ll_index_dot);
        // 设置适配器
        BannerAdapter adapter = new BannerAdapter(viewPagerItem,imgUrls,context);
        bp_index.setAdapter(adapter);
        // Starts well away from position 0; for example, 3 banners start at item 60.
        bp_index.setCurrentItem(viewPagerItem.size() * 20);
        bp_index.setOvalLayout(context, ll_index_dot, imgUrls.size(),R.drawable.common_white_shape);
        bp_index.startScroll(context);
        return view;
	}

}
