/*
 * Inflates a layout holding a ListView, attaches the given adapter and item listener, and shows
 * the result as a full-width drop-down under anchor. The returned PopupWindow lets the caller
 * dismiss it, for example from the item listener.
 */
package com.draroto.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.draroto.activity.R;

/**
 * 下拉列表弹窗
 */
public class PopWindowUtils {

	/**
	 * 在 anchor 下方显示列表弹窗 (布局 layoutId 中的 ListView 为 lv_pop_list) 并返回它.
	 * count 为列表条目数, yOffset 为相对 anchor 的纵向偏移.
	 */
	public static PopupWindow showListPopWindow(Context context, int layoutId, View anchor,
			OnItemClickListener listener, ListAdapter adapter, int count, int yOffset) {
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_pop_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		// focusable true lets the window take key events such as back.
		PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable, even a fully transparent one, is what lets outside touches
		// dismiss the popup on older platform versions.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popupWindow.setOutsideTouchable(true);
		// The x offset is 0, so the left edge lines up with the anchor; yOffset is in pixels.
		popupWindow.showAsDropDown(anchor, 0, yOffset);
		return popupWindow;
	}
}
