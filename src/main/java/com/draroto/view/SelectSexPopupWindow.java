/*
 * Full-screen popup with male, female and cancel buttons on a translucent backdrop. The three
 * buttons share the caller's single click listener, which must check the view id and dismiss when
 * it sees fit. The popup dismisses itself only when a touch is released above the ll_popup panel.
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
import android.widget.PopupWindow;

import com.draroto.activity.R;

/**
 * 选择性别的弹出框：男、女、取消，点击交给调用方的监听
 */
public class SelectSexPopupWindow extends PopupWindow{

    /**
     * Root of the inflated layout, filling the window and taking touches outside the buttons.
     */
    private View menuview;

    Button item_popupwindows_cancel;

    private Button item_man,item_woman;

    public SelectSexPopupWindow(Activity context, OnClickListener itemsOnclick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuview = inflater.inflate(R.layout.item_sex_popupwindows, null);
        item_man = (Button) menuview.findViewById(R.id.item_man);
        item_woman = (Button) menuview.findViewById(R.id.item_woman);
        item_popupwindows_cancel = (Button) menuview.findViewById(R.id.item_popupwindows_cancel);
        // The same listener goes to all three buttons.
        item_man.setOnClickListener(itemsOnclick);
        item_woman.setOnClickListener(itemsOnclick);
        item_popupwindows_cancel.setOnClickListener(itemsOnclick);
        // 设置SelectSexPopupWindow的View
        this.setContentView(menuview);
        // 设置SelectSexPopupWindow弹出窗体的宽
        this.setWidth(LayoutParams.FILL_PARENT);
        // 设置SelectSexPopupWindow弹出窗体的高
        this.setHeight(LayoutParams.FILL_PARENT);
        // 设置SelectSexPopupWindow弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置SelectSexPopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // menuview添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        menuview.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Compares the release point with the panel's top edge, both in menuview's
                // coordinates. For example, y 250 above a panel starting at 1100 dismisses the
                // popup.
                int height = menuview.findViewById(R.id.ll_popup).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Always consumes the touch, whether or not it dismissed.
                return true;
            }
        });

    }
}
