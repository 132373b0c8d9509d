package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A five-field cron pattern: minute, hour, day of month, month, day of week (0-7, 0 and 7 are
 * Sunday). Each field is "*" or a comma list of numbers, ranges a-b and steps ("*" or a range or a
 * start, then "/n"). All fields must match, in the default time zone.
 */
public class SchedulingPattern {

	private static final int[][] BOUNDS = { {0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7} };

	private final ValueMatcher[] matchers = new ValueMatcher[5];

	public SchedulingPattern(String pattern) {
		if (pattern == null) {
			throw new IllegalArgumentException("null pattern");
		}
		String[] fields = pattern.trim().split("\\s+");
		if (fields.length != 5) {
			throw new IllegalArgumentException("5 fields expected in [" + pattern + "]");
		}
		for (int i = 0; i < 5; i++) {
			matchers[i] = parseField(fields[i], BOUNDS[i][0], BOUNDS[i][1], i == 4);
		}
	}

	private static ValueMatcher parseField(String field, int min, int max, boolean dayOfWeek) {
		if ("*".equals(field)) {
			return new AlwaysTrueValueMatcher();
		}
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (String part : field.split(",", -1)) {
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				step = Integer.parseInt(part.substring(slash + 1));
				part = part.substring(0, slash);
			}
			int from, to;
			int dash = part.indexOf('-');
			if ("*".equals(part)) {
				from = min;
				to = max;
			} else if (dash > 0) {
				from = Integer.parseInt(part.substring(0, dash));
				to = Integer.parseInt(part.substring(dash + 1));
			} else {
				from = Integer.parseInt(part);
				to = (slash >= 0) ? max : from;
			}
			if (step < 1 || from < min || to > max || from > to) {
				throw new IllegalArgumentException("invalid cron field [" + field + "]");
			}
			for (int v = from; v <= to; v += step) {
				values.add((dayOfWeek && v == 7) ? 0 : v);
			}
		}
		return new IntArrayValueMatcher(field, values);
	}

	public boolean match(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return matchers[3].match(c.get(Calendar.MONTH) + 1) && matchDay(c)
				&& matchers[1].match(c.get(Calendar.HOUR_OF_DAY)) && matchers[0].match(c.get(Calendar.MINUTE));
	}

	private boolean matchDay(Calendar c) {
		return matchers[2].match(c.get(Calendar.DAY_OF_MONTH)) && matchers[4].match(c.get(Calendar.DAY_OF_WEEK) - 1);
	}

	/**
	 * The first matching minute after millis, or -1 when none comes within ten years. Months, days
	 * and hours that do not match are skipped whole.
	 */
	public long next(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, 1);
		long limit = millis + 10L * 366 * 24 * 60 * 60 * 1000;
		while (c.getTimeInMillis() < limit) {
			if (!matchers[3].match(c.get(Calendar.MONTH) + 1)) {
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.add(Calendar.MONTH, 1);
			} else if (!matchDay(c)) {
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.add(Calendar.DAY_OF_MONTH, 1);
			} else if (!matchers[1].match(c.get(Calendar.HOUR_OF_DAY))) {
				c.set(Calendar.MINUTE, 0);
				c.add(Calendar.HOUR_OF_DAY, 1);
			} else if (!matchers[0].match(c.get(Calendar.MINUTE))) {
				c.add(Calendar.MINUTE, 1);
			} else {
				return c.getTimeInMillis();
			}
		}
		return -1;
	}

}
