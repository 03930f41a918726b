/*
 * Builds a full-screen share menu popup with three share rows and a cancel button, all wired to
 * one click listener from the caller, which tells them apart by view id. The content view is
 * inflated once in the constructor and is also the touch target for dismissal: a finger lifted
 * above the top of the ll_popup panel closes the window.
 */
package com.draroto.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.draroto.activity.R;

public class SelectSharePopupWindow extends PopupWindow{

    /**
     * Root of the inflated layout, kept as a field so the touch listener can look up the panel's
     * position when each event arrives.
     */
    private View menuview;

    Button item_popupwindows_cancel;

    private LinearLayout line_sina,line_wechat,line_wecir;

    public SelectSharePopupWindow(Activity context, OnClickListener itemsOnclick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuview = inflater.inflate(R.layout.share_popupwindows, null);
        line_sina = (LinearLayout) menuview.findViewById(R.id.line_sina);
        line_wechat = (LinearLayout)menuview.findViewById(R.id.line_wechat);
        line_wecir = (LinearLayout) menuview.findViewById(R.id.line_wecir);
        item_popupwindows_cancel = (Button) menuview.findViewById(R.id.item_popupwindows_cancel);
        line_sina.setOnClickListener(itemsOnclick);
        line_wechat.setOnClickListener(itemsOnclick);
        line_wecir.setOnClickListener(itemsOnclick);
        item_popupwindows_cancel.setOnClickListener(itemsOnclick);
        // 设置SelectSharePopupWindow的View
        this.setContentView(menuview);
        // 设置SelectSharePopupWindow弹出窗体的宽
        this.setWidth(LayoutParams.FILL_PARENT);
        // 设置SelectSharePopupWindow弹出窗体的高
        this.setHeight(LayoutParams.FILL_PARENT);
        // 设置SelectSharePopupWindow弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置SelectSharePopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // menuview添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        menuview.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Read on every event rather than cached, so it reflects the laid-out position;
                // getTop is measured from the panel's parent and y from menuview. For example,
                // with a panel top of 800, a release at y 300 dismisses and a release at 900 does
                // not.
                int height = menuview.findViewById(R.id.ll_popup).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes DOWN and MOVE as well, which lets this listener go on to
                // receive the ACTION_UP it tests.
                return true;
            }
        });

    }
}
