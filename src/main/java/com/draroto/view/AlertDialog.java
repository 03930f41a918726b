/*
 * Fluent wrapper around a Dialog inflated from view_alertdialog. builder must run first, because
 * it creates the views every setter writes to. Setters only fill in text and record which parts to
 * show. show then makes those parts visible, adds the divider when both buttons are used, and
 * displays the dialog. Calling builder again replaces the dialog and all its views.
 */
package com.draroto.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroto.activity.R;

/**
 * 提示对话框：new AlertDialog(context).builder().setTitle(..).setMsg(..)
 * .setNegativeButton(..).setPositiveButton(..).show()。
 * 按钮文字为 "" 时用默认的“取消”/“确定”；监听可为 null；点任一按钮都关闭对话框。
 */
public class AlertDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;
	private boolean showTitle = false;
	private boolean showMsg = false;
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		// Every part starts GONE, so only the parts a caller sets appear.
		txt_title.setVisibility(View.GONE);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		txt_msg.setVisibility(View.GONE);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		btn_pos.setVisibility(View.GONE);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);

		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);

		// 对话框宽为屏幕宽的 85%
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The width is in pixels, for example 1080 × 0.85 = 918 px after the cast truncates.
		int width = windowManager.getDefaultDisplay().getWidth();
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (width * 0.85),
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public AlertDialog setTitle(String title) {
		showTitle = true;
		// An empty or null title still gives a visible title row, filled with the default text.
		if (TextUtils.isEmpty(title)) {
			txt_title.setText("提示");
		} else {
			txt_title.setText(title);
		}
		return this;
	}

	public AlertDialog setMsg(String msg) {
		showMsg = true;
		// Unlike setTitle, an empty message leaves the row visible but blank.
		txt_msg.setText(msg);
		return this;
	}

	public AlertDialog setPositiveButton(String text, OnClickListener listener) {
		showPosBtn = true;
		setButton(btn_pos, text, "确定", listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, OnClickListener listener) {
		showNegBtn = true;
		setButton(btn_neg, text, "取消", listener);
		return this;
	}

	/** 按钮文字为空时用默认文字；点击先交给监听，再关闭对话框 */
	private void setButton(Button btn, String text, String defaultText, final OnClickListener listener) {
		btn.setText(TextUtils.isEmpty(text) ? defaultText : text);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// Dismiss runs after the listener, so the listener can still read the dialog's
				// views but cannot keep the dialog open.
				dialog.dismiss();
			}
		});
	}

	public void show() {
		// Visibility is applied here rather than in the setters, so the setters may be called in
		// any order before show.
		if (showTitle) {
			txt_title.setVisibility(View.VISIBLE);
		}
		if (showMsg) {
			txt_msg.setVisibility(View.VISIBLE);
		}
		if (showPosBtn) {
			btn_pos.setVisibility(View.VISIBLE);
		}
		if (showNegBtn) {
			btn_neg.setVisibility(View.VISIBLE);
		}
		// 两个按钮之间的竖线
		if (showPosBtn && showNegBtn) {
			img_line.setVisibility(View.VISIBLE);
		}
		dialog.show();
	}
}
