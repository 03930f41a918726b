/*
 * Callback receiving a clicked view and its list position from an adapter.
 */
package com.draroto.adapter;

import android.view.View;

public interface OnCustomListener {
    public void onCustomerListener(View view,int position);
}
