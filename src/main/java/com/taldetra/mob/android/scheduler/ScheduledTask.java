/*
 * Holds one task's scheduling settings: the task class name, cron pattern, enabled and paused
 * flags, auto-pause hours and the deliverAsapOnDelay option, all in public or package fields that
 * the accessors read and write directly.
 */
package com.taldetra.mob.android.scheduler;

public class ScheduledTask {
    
    public boolean enabled = true;

	public String taskClassName ;
	public String cron ;
    public boolean deliverAsapOnDelay;
    
	public boolean paused = false;
	int autoPauseHours = 0;
    
	public ScheduledTask(String taskClassName, String schedulingPatternString, 
			boolean deliverAsapOnDelay) {
		this.taskClassName = taskClassName;
		this.cron = schedulingPatternString;
        this.deliverAsapOnDelay = deliverAsapOnDelay;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

	public int getAutoPauseHours() {
		return autoPauseHours;
	}

	public void setAutoPauseHours(int autoPauseHours) {
		this.autoPauseHours = autoPauseHours;
	}
}
