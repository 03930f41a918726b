/*
 * Holds one private static Dialog field and declares no methods.
 */
package com.draroto.activity.flashbuy;

import android.app.Dialog;

public class DialogManager {
    private static Dialog mProgressDialog;
}
