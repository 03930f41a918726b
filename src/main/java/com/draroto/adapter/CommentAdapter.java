/*
 * Turns a list of comment maps into list rows for an Activity, reusing each row's views through a
 * ViewHolder stored as the row's tag. getView fills avatar, name, time, text and a read-only
 * rating. It also rebuilds a horizontal strip of 100dp thumbnails; tapping one opens
 * SpaceImageDetailActivity with the whole image list, the tapped index and the thumbnail's screen
 * bounds.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.classification.SpaceImageDetailActivity;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.view.SquareCenterImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Binds one product comment per row. Each map may carry head_url, nikename, created_at, review,
 * images (a List<String>) and starlevel, and each key is applied only when its value is non-null.
 * A row without images hides the thumbnail strip.
 */
public class CommentAdapter extends  BaseAdapter {
	
	List<Map<String, Object>> apk_list;
	LayoutInflater inflater;
	/**
	 * Kept as an Activity rather than a plain Context because thumbnails are inflated with its
	 * layout inflater, and taps start an activity and call overridePendingTransition.
	 */
	Activity context;

	public CommentAdapter(Activity context,List<Map<String, Object>> apk_list) {
		this.context = context;
		this.apk_list = apk_list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return apk_list.size();
	}

	@Override
	public Object getItem(int position) {
		return apk_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Map<String, Object> entity = apk_list.get(position);

		ViewHolder holder = null;
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ac_product_comment_list_item, null);

			holder.iv_comment_head = (ImageView) convertView.findViewById(R.id.iv_comment_head);
			holder.tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
			holder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
			holder.tv_comment_neirong = (TextView) convertView.findViewById(R.id.tv_comment_neirong);
			holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
			holder.ll_scrollItem = (LinearLayout) convertView.findViewById(R.id.ll_scrollItem);
			holder.hs_like = (HorizontalScrollView) convertView.findViewById(R.id.hs_like);
			// The holder is stored on the view so a recycled convertView skips the findViewById
			// lookups in the else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (entity.get("head_url") != null) {
				ImageLoader.getInstance().displayImage(entity.get("head_url").toString(),holder.iv_comment_head,ImageLoadOptions.getOptions(0));
		}
		
		if (entity.get("nikename") != null) {
			holder.tv_comment_name.setText(entity.get("nikename").toString());
		}
		
		if (entity.get("nikename") != null) {
			holder.tv_comment_name.setText(entity.get("nikename").toString());
		}
		if (entity.get("created_at") != null) {
			holder.tv_comment_time.setText(entity.get("created_at").toString());
		}
		if (entity.get("review") != null) {
			holder.tv_comment_neirong.setText(entity.get("review").toString());
		}
		if (entity.get("images") != null) {
			// Unchecked cast: the value must be a List, and each element is shown through
			// toString.
			final List<String> listimage =(List<String>) entity.get("images");
			if (listimage.size()>0) {
				holder.hs_like.setVisibility(View.VISIBLE);
				// Rows are recycled, so thumbnails added for an earlier position are cleared
				// before this row's are appended; without this the strip would keep growing.
				holder.ll_scrollItem.removeAllViews();
					for (int i = 0 ; i< listimage.size(); i++) {	
						View vv = context.getLayoutInflater().inflate(R.layout.comm_item, null);
						final SquareCenterImageView comm_photos=(SquareCenterImageView) vv.findViewById(R.id.comm_photos);
						comm_photos.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// Each thumbnail is 100dp square via dp2px, e.g. 150x150 px at density
						// 1.5, while the left margin of 15 is raw pixels, not dp.
						LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(dp2px(context, 100), dp2px(context, 100));
						localLayoutParams.setMargins(15, 0, 0, 0);
						// An exception from the loader is dropped, leaving that thumbnail without
						// an image while the loop goes on to the rest.
						try {
							  ImageLoader.getInstance().displayImage(listimage.get(i).toString(),comm_photos,ImageLoadOptions.getOptions(0)); 
						} catch (Exception e) {
						}
					
						// Copy of the loop index, because the anonymous listener can only capture
						// an effectively final local.
						final int pos=i;
						comm_photos.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(context,SpaceImageDetailActivity.class);
								// The whole list is sent, not just the tapped URL, together with
								// the tapped index in position.
								intent.putExtra("images",(Serializable)listimage);
								intent.putExtra("position",pos);
								
								int[] location=new int[2];
								// Screen coordinates and size are read at click time, after
								// layout, so they describe where the thumbnail currently sits.
								comm_photos.getLocationOnScreen(location);
								intent.putExtra("locationX",location[0]);
								intent.putExtra("locationY",location[1]);
								
								intent.putExtra("width",comm_photos.getWidth());
								intent.putExtra("height",comm_photos.getHeight());
								context.startActivity(intent);
							    // Passing 0 for both animations suppresses the default activity
							    // transition.
							    context.overridePendingTransition(0,0);
	
							
							}
						});
						vv.setLayoutParams(localLayoutParams);
						holder.ll_scrollItem.addView(vv);
					}
			} else {
				holder.hs_like.setVisibility(View.GONE);
			}
		} else {
			holder.hs_like.setVisibility(View.GONE);
		}
		
		
		if (entity.get("starlevel") != null) {
			// Disabled so the bar only displays the value; parseFloat throws NumberFormatException
			// on non-numeric text, and e.g. "4" shows four stars.
			holder.rating.setEnabled(false);
			holder.rating.setRating(Float.parseFloat(entity.get("starlevel").toString()));
		}
	
		return convertView;
	}


	class ViewHolder {
		public ImageView iv_comment_head;
		public TextView tv_comment_name;
		public TextView tv_comment_time;
		public TextView tv_comment_neirong;
		public RatingBar rating;
		public LinearLayout ll_scrollItem;
		public HorizontalScrollView hs_like;
	}
	/**
	 * Converts dp to px, and the cast truncates the result, for example 100dp
	 * at density 1.5 gives 150.
	 */
	public static int dp2px(Context context, float dpValue) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
	}


}
