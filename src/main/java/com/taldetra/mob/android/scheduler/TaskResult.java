/*
 * Carries one run's outcome back to ScheduledService: a status where any non-zero value is an
 * error, the messages to notify, and a retry policy with its base delays. By default the policy is
 * exponential, starting at one minute, with a five-minute fixed wait.
 */
package com.taldetra.mob.android.scheduler;

import java.util.ArrayList;
import java.util.List;

public class TaskResult {
	public static enum RetryPolicy {CONTINUE_NO_RETRY, WAIT_FIX, WAIT_EXPONENTIAL, ABORT};
	
	int status;
	String statusMessage;
	
	List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
	
	public int fixRetryMillis = 5*60*1000; // 5 minuti
	public int exponentialRetryMillis = 1*60*1000; // primo retry dopo 1 minuto
	
	RetryPolicy retry = RetryPolicy.WAIT_EXPONENTIAL;

	public void setRetry(RetryPolicy retry) {
		this.retry = retry;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void addMessage(NotificationMessage msg) {
		messages.add(msg);
	}

	public List<NotificationMessage> getMessages() {
		return messages;
	}

	public RetryPolicy getRetry() {
		return retry;
	}
	
	public boolean isError() {
		return status != 0;
	}
	
	// sums the number of every message
	public int countTotal() {
		int tot = 0;
		for (NotificationMessage m : messages)
			tot += m.number;
		
		return tot;
	}
}
