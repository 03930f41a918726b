/*
 * Shows a live countdown to a target time given in milliseconds since the epoch. setTime stores
 * the remaining interval and posts the runnable, which lowers it by one second, renders hours,
 * minutes and seconds in red, and reposts itself each second. Detaching from the window removes
 * any pending run.
 */
package com.draroto.view;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimeView extends TextView {
    long interval;
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (interval > 0)
                interval -= 1000;
            // Below one second, including a target already in the past, the countdown stops and
            // shows the end text instead of rescheduling.
            if (interval < 1000) {
                mHandler.removeCallbacks(mRunnable);
                setText("活动结束");
            } else {
                // Example: an interval of 3,723,000 ms gives 1 hour, 2 minutes and 3 seconds.
                long hour = interval / (60 * 60 * 1000);
                long minute = interval % (60 * 60 * 1000) / (60 * 1000);
                long second = interval % (60 * 60 * 1000) % (60 * 1000) / 1000;
                setText(Html
                        .fromHtml("剩余:"
                                + "<font color='red'>"
                                + hour
                                + "</font>小时<font color='red'>"
                                + minute
                                + "</font>分<font color='red'>"
                                + second
                                + "</font>秒"));
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    Handler mHandler = new Handler();

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(long time) {
        // The first run subtracts a second at once, so the display starts one second below this
        // interval.
        interval = time - System.currentTimeMillis();
        // A countdown still running is replaced, not doubled.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mRunnable);
    }
}
