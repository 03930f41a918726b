/*
 * Sets up three WheelView wheels for year, month and day and reads the chosen date back. Each
 * wheel shows a NumberAdapter range, and its current item is an index into that range: the year
 * index is year minus 1900, the month index is the 0-based month, and the day index is day minus
 * 1. Changing the year or the month rebuilds the day wheel with that month's length; the day wheel
 * has no listener of its own. screenheight must be set before initDateTimePicker, which must run
 * before getTime.
 */
package com.draroto.view.wheel;

import java.util.Calendar;

import android.view.View;

import com.draroto.activity.R;

/**
 * 年、月、日三个滚轮组成的日期选择，view 里需有 id 为 year、month、day 的 WheelView。
 * getTime() 返回 "yyyy-MM-dd"。
 */
public class WheelMain {

	private View view;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	/** 屏幕高度，用来定滚轮的文字大小；在 initDateTimePicker 之前设置 */
	public int screenheight;
	private static final int START_YEAR = 1900;
	private int endYear;

	public WheelMain(View view) {
		this.view = view;
	}

	/**
	 * @param year
	 *            年
	 * @param month
	 *            月，0 起（同 Calendar.MONTH）
	 * @param day
	 *            日
	 */
	public void initDateTimePicker(int year, int month, int day) {
		// The year range always includes the requested year, even one later than the current year.
		endYear = Math.max(Calendar.getInstance().get(Calendar.YEAR), year);

		// 年
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new NumberAdapter(START_YEAR, endYear));
		wv_year.setCyclic(false);
		wv_year.setLabel("年");
		wv_year.setCurrentItem(year - START_YEAR);

		// 月
		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumberAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		wv_month.setCurrentItem(month);

		// 日，天数随年、月变化
		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setCyclic(true);
		wv_day.setLabel("日");
		wv_day.setAdapter(new NumberAdapter(1, daysOf(year, month)));
		wv_day.setCurrentItem(day - 1);

		OnWheelChangedListener dateListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Recomputed from both wheels on any change, so moving to February 2016 gives 29
				// days.
				int days = daysOf(wv_year.getCurrentItem() + START_YEAR, wv_month.getCurrentItem());
				// 换成天数更少的月份时，setAdapter 会把日落到该月最后一天
				wv_day.setAdapter(new NumberAdapter(1, days));
			}
		};
		wv_year.addChangingListener(dateListener);
		wv_month.addChangingListener(dateListener);

		// 按屏幕高度定文字大小
		int textSize = (screenheight / 100) * 3;
		// Integer division comes first: a 1920 px screen gives (1920 / 100) * 3 = 57, and a
		// screenheight left at 0 gives 0.
		wv_year.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_day.TEXT_SIZE = textSize;
	}

	/** 选中的日期，"yyyy-MM-dd" */
	public String getTime() {
		int year = wv_year.getCurrentItem() + START_YEAR;
		int month = wv_month.getCurrentItem() + 1;
		int day = wv_day.getCurrentItem() + 1;
		// Pads month and day to two digits. Year index 115, month index 5 and day index 0 give
		// 2015-06-01.
		return year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
	}

	/** 某年某月（0 起）的天数 */
	private static int daysOf(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// clear() drops the current time fields, so only year, month and day 1 are set before
		// getActualMaximum reads the month's length.
		cal.clear();
		cal.set(year, month, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** 连续整数 min..max 的滚轮数据 */
	private static class NumberAdapter implements WheelAdapter {
		private int min;
		private int max;

		NumberAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public int getItemsCount() {
			// The range is inclusive at both ends: 1..12 has 12 items.
			return max - min + 1;
		}

		public String getItem(int index) {
			if (index >= 0 && index < getItemsCount()) {
				return Integer.toString(min + index);
			}
			// Any index outside the range gives null.
			return null;
		}

		public int getMaximumLength() {
			// Width is the digit count of max: 2 for 12, 4 for a year.
			return Integer.toString(max).length();
		}
	}
}
