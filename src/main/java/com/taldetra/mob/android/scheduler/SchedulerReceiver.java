/*
 * Dispatches every intent it gets by action. Boot restarts all schedules after saving time info.
 * Clock, date and time-zone changes shift stored analytics timestamps by the detected jump.
 * Connectivity changes record the network state and reschedule network tasks when leaving
 * "unknown". Any other intent is a notification tap carrying message.task.id, or an alarm carrying
 * taskClass that starts ScheduledService.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;

public class SchedulerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String intentAction = intent.getAction();
		
		if ("android.intent.action.BOOT_COMPLETED".equals(intentAction)) {
			Log.i("taldetra-scheduler", "starting OnBootReceiver "+intent.getAction());
			AnalyticsManager.saveTimeInfoInPreferences(context, true);
			SchedulerManager.getInstance().restartAll(context);
		}
		
		else if (
                "android.intent.action.TIME_SET".equals(intentAction)
             || "android.intent.action.TIMEZONE_CHANGED".equals(intentAction)
             || "android.intent.action.DATE_CHANGED".equals(intentAction)
		) {
			long nowCurrenMillis = System.currentTimeMillis();
			long nowElapsedMillis = SystemClock.elapsedRealtime();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// A zero stored wall-clock time means no snapshot was ever saved, and no correction is
			// made.
			long storedCurrentMillis = prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", 0);
			long storedElapsedMillis = prefs.getLong("BootReceiverSchedulerManager.elapsedRealtime", 0);
			
			// if storedCurrentMillis == 0 we have not storer prefs until now 
			// so we don't want to correct

			// if native date/time changes "too much" I correct the prefs.
			// the used threshold is 10 seconds.
			if (storedCurrentMillis != 0 && Math.abs(storedElapsedMillis - nowElapsedMillis) >= 10000L) {
				// Takes a fresh snapshot only after at least 10 s of elapsed time since the stored
				// one. The old values were already copied into locals, so the arithmetic below
				// still uses them.
				AnalyticsManager.saveTimeInfoInPreferences(context, true);
					
				// Expected wall time is the stored time plus real elapsed time. For example,
				// stored 1,000,000 at elapsed 500,000, now elapsed 560,000, gives 1,060,000; a
				// clock reading 4,660,000 yields a diff of 3,600,000, one hour forward.
				long storedCurrentMillisWithElapsedTimeCorrection = 
							storedCurrentMillis + (nowElapsedMillis - storedElapsedMillis);
				long diff = nowCurrenMillis - storedCurrentMillisWithElapsedTimeCorrection;

                long storedInstallationDayMillis = prefs.getLong("taldetra.analytics.installts", 0);
                long storedSessionDayMillis = prefs.getLong("taldetra.analytics.sessionts", 0);

                // Both analytics timestamps are shifted by diff only when an install time exists.
                if (storedInstallationDayMillis != 0) {
	                SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putLong("taldetra.analytics.installts",
                                      diff + storedInstallationDayMillis);

                    editPrefs.putLong("taldetra.analytics.sessionts",
                                      diff + storedSessionDayMillis);

	                editPrefs.commit();                    
                }
			}
		}
		else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String storedState = prefs.getString("app_network_state", "unknown");
			final String nowState = NetworkChangeReceiver.getNetworkState(context);
			// Only real transitions are stored; rescheduling happens only when moving from
			// "unknown" to a known state.
			if (!nowState.equals(storedState) )  {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("app_network_state", nowState);
				editor.commit();

				
				Log.i("taldetra", "Network changed from '"+storedState+"' to '"+nowState+"'");
				
				// new communication channel available
				// reschedule the network tasks
				if (!"unknown".equals(nowState) && "unknown".equals(storedState))
					SchedulerManager.getInstance().reScheduleNetworkTasks(context);
			}
		}

		else {
			// Set by ScheduledService on every notification's click broadcast; its presence marks
			// a notification tap.
			String taskId = intent.getStringExtra("message.task.id");
			
			if (taskId != null) {
				AnalyticsManager.onNotificationClicked(context, taskId);
				
				Intent toStart = intent.getParcelableExtra("message.intent");
				if (toStart != null) {
					// The placeholder action means no activity to open. FLAG_ACTIVITY_NEW_TASK is
					// required to start an activity from a receiver's non-activity context.
					if ( !"taldetra-scheduler.nothing".equals(toStart.getAction()) ) {
						toStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(toStart);
					}
				}
				else
					Log.i("taldetra-scheduler", "Nothing to do with this notification");
			}

			else {
				String taskClass = intent.getStringExtra("taskClass");
				if (taskClass != null) {
					Log.i("taldetra-scheduler", "Time to run the Scheduler Service:"+taskClass);
					// The static lock is taken before startService so it is held across the
					// hand-off. All extras, including taskClass, cron and retryCount, are copied
					// to the service intent.
					WakefulIntentService.acquireStaticLock(context);
					Intent it = new Intent(context, ScheduledService.class);
					it.putExtras(intent.getExtras());
					context.startService(it);
				}
			}
		}
	}

}
