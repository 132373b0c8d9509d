/*
 * Job contract: ScheduledService creates implementations reflectively, then calls doWork.
 */
package com.taldetra.mob.android.scheduler;

import android.content.ContextWrapper;

public interface Task {

	public String getId();
	public String getTitle();
	public TaskResult doWork(ContextWrapper context);
    
}
