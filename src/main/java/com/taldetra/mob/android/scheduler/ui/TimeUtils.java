package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class TimeUtils {

	/**
	 * The time for today, else the date, in the user's formats.
	 */
	public static String formatTime(long time, Context context) {
		if (DateUtils.isToday(time)) {
			return DateFormat.getTimeFormat(context).format(new Date(time));
		}
		return DateFormat.getDateFormat(context).format(new Date(time));
	}

}
