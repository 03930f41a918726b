/*
 * Feeds the second-level category list. The constructor moves the "场景" entries to the end of the
 * caller's own list. getView inflates a new row on every call and never reuses convertView. A
 * "热卖产品" row becomes a grid of its children, and any other row shows a header and a flow layout of
 * child labels. Taps go to CallBack.onCallBack(0, row, second), where second is the grid item or
 * label index, or -1 for a header tap; the "场景" header has no listener.
 */
package com.draroto.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.classification.ClassificationActivity;
import com.draroto.view.BGAFlowLayout;

import java.util.List;
import java.util.Map;

public class ClassificationTwoAdapter extends BaseAdapter {
	private ClassificationActivity context;
	private LayoutInflater inflater;
	List<Map<String, Object>> listmaList;
	private ViewHolder holder;
	/**
	 * Static, so the value set through setText is shared by every instance.
	 */
	private static String text; 

	private CallBack callBack;

	public ClassificationTwoAdapter(ClassificationActivity classificationActivity,
                                    List<Map<String, Object>> listmaList) { 
		this.context = classificationActivity;
		this.listmaList = listmaList;
		inflater = LayoutInflater.from(this.context);

		// 将“场景”项移到列表末尾
		int size = listmaList.size();

		for (int i = 0; i < size; i++) {
			Map<String, Object> category = listmaList.get(i);
			if ("场景".equals(category.get("text"))) {
				listmaList.remove(i);
				listmaList.add(category);
			}
		}
	}

	public int getCount() {
		return listmaList.size();
	}

	public Object getItem(int position) {
		return listmaList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder is made each call; the grid branch never stores it in the view's tag.
		this.holder = new ViewHolder();
		List<Map<String, Object>> maps = (List<Map<String, Object>>) listmaList.get(position).get(
				"children");
		// Every entry must have a "text" value, or toString fails here.
		if (listmaList.get(position).get("text").toString().equals("热卖产品") ) {

			convertView = inflater.inflate(R.layout.ac_ca_three2, null);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.gv_view);
			holder.ll_cation_item2 = (RelativeLayout) convertView
					.findViewById(R.id.ll_cation_item2);
			// The child grid uses the same "children" list read above.
			holder.gridView.setAdapter(new ClassificationThreeAdapter(context, maps));
			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int itemPosition, long id) {
					// secondPosition is the index of the tapped grid cell within this row's
					// children.
					if (callBack != null)
						callBack.onCallBack(0, position, itemPosition);
				}
			});
		} else {
			convertView = inflater.inflate(R.layout.ac_ca_two, null);

			holder.tv_fresh = (TextView) convertView
					.findViewById(R.id.tv_fresh);
			holder.ll_cation_item = (RelativeLayout) convertView
					.findViewById(R.id.ll_cation_item);
			holder.tv_fresh_two = (BGAFlowLayout) convertView
					.findViewById(R.id.tv_fresh_two);
			holder.rl_cataion = (ViewGroup) convertView
					.findViewById(R.id.rl_cataion);
			holder.v_1 = convertView.findViewById(R.id.v_1);
			holder.iv_right = (ImageView) convertView
					.findViewById(R.id.ac_ca_two_iv_right);
			convertView.setTag(holder);
			holder.tv_fresh.setText(listmaList.get(position).get("text")
					.toString());
			// Without children the divider and label area are hidden, leaving only the header.
			if (listmaList.get(position).get("children") != null) {
				holder.tv_fresh_two.removeAllViews();
				for (int i = 0; i < maps.size(); i++) {
					String id = maps.get(i).get("id").toString();
					holder.tv_fresh_two.addView(
							getLabel(maps.get(i).get("text").toString(),
									position, id, i),
							new ViewGroup.MarginLayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			} else {
				holder.v_1.setVisibility(View.GONE);
				holder.rl_cataion.setVisibility(View.GONE);
			}
			// A "场景" row gets grey text, a hidden arrow and no header listener, so only its labels
			// report taps.
			if (!"场景".equals(listmaList.get(position).get("text"))) {
				holder.tv_fresh.setTextColor(0xff313331); 
				holder.iv_right.setVisibility(View.VISIBLE);
				holder.ll_cation_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callBack != null)
							callBack.onCallBack(0, position, -1);
					}
				});
			} else {

			
				holder.tv_fresh.setTextColor(0xff949993); 
				holder.iv_right.setVisibility(View.INVISIBLE);
				
			}
		}
		return convertView;
	}

	private TextView getLabel(final String text, final int position,
			final String id, final int childPosition) { 
		final TextView label = new TextView(context);
		// Labels start grey and keep that colour; unlike the pager adapter, none is highlighted.
		label.setTextColor(0xff636662); 
		label.setBackgroundResource(R.drawable.selector_ac_ca_two);
		
		label.setGravity(Gravity.CENTER);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		int padding = BGAFlowLayout.dp2px(context, 5);
		label.setPadding(padding, padding, padding, padding);
		label.setText(text); 
		
		label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reports the row position and the label's index among that row's children.
				if (callBack != null)
					callBack.onCallBack(0, position, childPosition);
			}
		});

		return label; 
	}

	class ViewHolder {
		public TextView tv_fresh;
		public RelativeLayout ll_cation_item;
		public RelativeLayout ll_cation_item2;
		public GridView gridView;
		public BGAFlowLayout tv_fresh_two;
		public ViewGroup rl_cataion;
		public View v_1;
		public ImageView iv_right;
	}

	/**
	 * Converts dp to px, so 5 dp on a screen of density 2.0 gives 10 px.
	 */
	public static int dp2px(Context context, float dpValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context
				.getResources().getDisplayMetrics());
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public CallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public interface CallBack {

		/**
		 * type is 0 in every call here; secondPosition is a child index, or -1 for a row header
		 * tap.
		 */
		public void onCallBack(int type, int fristPosition, int secondPosition);
	}
}
