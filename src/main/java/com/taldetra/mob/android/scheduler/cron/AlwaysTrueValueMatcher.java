/*
 * Matcher that accepts every value and renders itself as the cron wildcard "*".
 */
package com.taldetra.mob.android.scheduler.cron;

class AlwaysTrueValueMatcher implements ValueMatcher {

	@Override
	public boolean match(int value) {
		return true;
	}

	@Override
	public String asString() {
		return "*";
	}

}
