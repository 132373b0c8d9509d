package com.taldetra.mob.android.scheduler.analytics;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StaticDay {

	public final static long MILLISECS_PER_MINUTE = (1000L * 60);
	public final static long MILLISECS_PER_HOUR   = (MILLISECS_PER_MINUTE * 60);
	protected final static long MILLISECS_PER_DAY	  = (24 * MILLISECS_PER_HOUR);

	// January 1, 2000, midnight EST
	static final long dayOne = 946702800000L;

	/**
	 * returns the day number (since January, 1 2000) of the given date (based on EST timezone)
	 */
	public static int day(Date date) {
		return (int) ((date.getTime() - dayOne) / MILLISECS_PER_DAY);
	}

	/**
	 * returns the date corresponding to the given static day number
	 */
	public static Date getDate(int day) {
		GregorianCalendar result = new GregorianCalendar(getTimeZone());
		result.setTimeInMillis(dayOne);
		result.add(Calendar.DAY_OF_MONTH, day);
		return result.getTime();
	}

	public static Date getDayOne() {
		GregorianCalendar result = new GregorianCalendar();
		result.setTimeInMillis(dayOne);
		return result.getTime();
	}

	public static TimeZone getTimeZone() {
		return TimeZone.getTimeZone("EST");
	}
}
