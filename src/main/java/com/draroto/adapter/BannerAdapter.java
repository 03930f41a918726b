/*
 * Supplies banner pages to a ViewPager, building a new ImageView for each position and loading its
 * picture by URL through Universal Image Loader. Pages wrap around: a large page count combined
 * with position modulo the number of views lets the pager keep scrolling. Clicks report the
 * wrapped index to the listener inherited from BaseVPAdapter.
 */
package com.draroto.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draroto.activity.R;
import com.draroto.utils.ImageLoadOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends BaseVPAdapter<View> {
	private List<String> imgsrc = new ArrayList<String>();

	public BannerAdapter(ArrayList<View> list, Context context) {
		super(list, context);
	}

	public BannerAdapter(ArrayList<View> list, List<String> imgsrc,
			Context context) {
		super(list, context);
		this.imgsrc = imgsrc;
	}

	@Override
	public int getCount() {
		// No views give 0 pages and one view gives 1, with no wrapping; otherwise the count is
		// 10000. With 3 views, page 7 maps to 7 % 3 = 1.
		return mList == null || mList.size() == 0 ? 0 : mList.size() != 1 ? 10000
				: 1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onCustomerListener(imageView, position
							% (mList.size()));
				}
			}
		});

		imageView.setImageResource(R.drawable.ic_default);

		// imgsrc is indexed with the same wrapped index as mList, so it needs at least as many
		// entries as mList.
		if (imgsrc != null && imgsrc.size() != 0) {
			String URL=imgsrc.get(position % (mList.size()));
			ImageLoader.getInstance().displayImage(URL, imageView,ImageLoadOptions.getOptions(0));
			// An empty URL falls back to the placeholder image.
			if(TextUtils.isEmpty(URL))
				imageView.setImageResource(R.drawable.ic_default);
		}

		container.addView(imageView);
		
		return imageView;
	}
}
