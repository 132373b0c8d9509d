/*
 * Contract for a cron field matcher: test one integer and give the field's text form.
 */
package com.taldetra.mob.android.scheduler.cron;

public interface ValueMatcher {
	
	public boolean match(int value);
	
	public String asString();

}
