/*
 * Builds a two-button dialog. The Builder collects the title, message, button texts and listeners
 * through chained setters, and createB2 inflates the custom_dailog_01 layout, applies only the
 * values that were set and wires both buttons. Setters can be called in any order before createB2;
 * later changes do not reach a dialog that was already created.
 */
package com.dalmevo.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalmevo.R;

/**
 * 自定义对话框：标题、内容，下面“确定”“取消”两个按钮。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** 确定按钮，文字为空时用“确定” */
		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/** 取消按钮，文字为空时用“取消” */
		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * 建两个按钮的对话框（layout custom_dailog_01）。监听为 null 的按钮点击后只关闭对话框。
		 */
		public CustomDialog createB2() {
			// The dialog is created first so both click listeners below can capture it as a final
			// reference and hand it to the caller's listener.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// Inflated with no parent, so the root's XML layout parameters are not applied until
			// setContentView attaches the view.
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dailog_01, null);
			if (!TextUtils.isEmpty(title)) {
				((TextView) layout.findViewById(R.id.title)).setText(title);
			}
			((TextView) layout.findViewById(R.id.message)).setText(message);
			TextView determine = (TextView) layout.findViewById(R.id.determine);
			// An empty or null text keeps the label already defined in the layout.
			if (!TextUtils.isEmpty(positiveButtonText)) {
				determine.setText(positiveButtonText);
			}
			determine.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When a listener is supplied, the dialog is not dismissed here, so that
					// listener has to dismiss it itself.
					if (positiveButtonClickListener != null) {
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			TextView cancel = (TextView) layout.findViewById(R.id.cancel);
			if (!TextUtils.isEmpty(negativeButtonText)) {
				cancel.setText(negativeButtonText);
			}
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (negativeButtonClickListener != null) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
