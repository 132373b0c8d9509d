/*
 * Matches a value only when it equals one of a fixed list of integers, and returns the caller's
 * text form from asString.
 */
package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;

class IntArrayValueMatcher implements ValueMatcher {

	private int[] values;

	String asString;

	/**
	 * Each entry is unboxed into the array. A null entry fails inside the loop and is rethrown as
	 * IllegalArgumentException.
	 */
	public IntArrayValueMatcher(String asString, ArrayList<Integer> integers) {
		this.asString = asString;
		int size = integers.size();
		values = new int[size];
		for (int i = 0; i < size; i++) {
			try {
				values[i] = integers.get(i).intValue();
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
	}

	@Override
	public boolean match(int value) {
		// Linear scan over the list, so an empty list never matches.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String asString() {
		return asString;
	}



}
