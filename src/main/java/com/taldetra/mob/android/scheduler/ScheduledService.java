/*
 * Runs one scheduled task for each wakeful intent and turns its result into stored history and
 * status-bar notifications. The task class named in the intent is created by reflection, its
 * doWork result is logged, and each returned message is saved for history and, unless disabled,
 * posted as a notification whose click goes back through SchedulerReceiver. After that the history
 * is pruned and SchedulerManager is told of success or error. An error can schedule a fixed or
 * exponential retry and return early. The saveNotificationFlag field is set before the message
 * loop and read by saveNotificationElementForHistory, so that order must hold.
 */
package com.taldetra.mob.android.scheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;
import com.taldetra.mob.android.scheduler.db.MigrableSQLiteHelper;
import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;
import com.taldetra.mob.android.scheduler.ui.TimeUtils;

public class ScheduledService extends WakefulIntentService {
    /**
     * Upper bound for an exponential retry delay: 86,400,000 ms is 24 hours.
     */
    static final long MAX_RETRY_DELAY_MILLIS = 86400000;
    /**
     * Decides whether saveNotificationElementForHistory writes rows. It is set per run only when
     * the result has messages; otherwise the loop below does not run, so an older value is never
     * used.
     */
    private boolean saveNotificationFlag = false;

    public ScheduledService() {
        super(ScheduledService.class.getName());
    }

    public ScheduledService(String name) {
        super(name);
    }

    @Override
    protected void doWakefulWork(Intent intent) {

        // A configuration-result intent is handed to SchedulerManager and ends the call, so no
        // task runs and nothing is rescheduled.
        if (intent.getBooleanExtra("save", false) == true ) {
        	SchedulerManager.getInstance().handleConfigurationResult(this, intent);
        	return; // skip scheduling again the current intent
        }
        
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


        // These extras, plus an optional retryCount, are copied from the alarm intent by
        // SchedulerReceiver before it starts this service.
        String taskClassName = intent.getExtras().getString("taskClass");
        String cron = intent.getExtras().getString("cron");

        Log.i("taldetra-scheduler", "Ready to run ["+taskClassName+"] with cron ["+cron+"]");
        
        try {
        	
        	SQLiteDatabase db = MigrableSQLiteHelper.getWritableDb(this);

        	// Listeners can watch a single task by class name or every task through the ANY
        	// action; the matching end broadcasts are sent in the finally block.
        	sendBroadcast(new Intent("taldetra.start."+taskClassName));
        	sendBroadcast(new Intent("taldetra.start.ANY"));

        	long startTime = System.currentTimeMillis();

        	// The class needs a no-argument constructor and must implement Task; otherwise the
        	// exception is caught below and the run still reaches scheduleNext.
        	Class<?> clazz = Class.forName(taskClassName);
        	Task task   = (Task) clazz.newInstance();
        	TaskResult result = task.doWork(this);

        	long endTime = System.currentTimeMillis();
        	// Timing is logged before the null check, so a run that returns null is still
        	// recorded.
        	Logger.log(this, task, startTime, endTime, result);

        	// This return skips the retry logic and the scheduleNext call at the end, though the
        	// finally block still sends the end broadcasts.
        	if (result == null) {
        		Log.e("taldetra-scheduler", "null result on task ["+taskClassName+"] - aborted");
        		return;
        	}

        	// Global defaults used when a message has no type or no per-type preference: LED on,
        	// sound off, vibrate off, status bar on.
        	boolean ledEnabledDefault = prefs.getBoolean("cron.led", true);
        	boolean soundEnabledDefault = prefs.getBoolean("cron.sound", false);
        	boolean vibrateEnabledDefault = prefs.getBoolean("cron.vibrate", false);
        	
        	boolean statusBarNotificationEnabledDefault = prefs.getBoolean("cron.statusBar", true);
        	
            Log.d("taldetra-scheduler", "Task ["+taskClassName+"] done. Result ["+result.status+"] Messages ["+result.getMessages().size()+"]");
        	
            if ((result.getMessages() != null) && (result.getMessages().size() > 0)) {
            	// History rows are written only when MetaDataUtils.checkSchedulerActivity accepts
            	// the NotificationHistoryActivity name.
            	MigrableSQLiteHelper.createFirstTime(this);
            	
            	// if history is disabled,  do not save notifications
            	if (MetaDataUtils.checkSchedulerActivity(this, "com.taldetra.mob.android.scheduler.ui.NotificationHistoryActivity"))
            		saveNotificationFlag = true;
            	else
            		saveNotificationFlag = false;
            			
            }	
            
            for (NotificationMessage msgToParse : result.getMessages() ) {
            	NotificationMessage message;
            	// use the only child in place of the parent if there is exactly one child
            	if (msgToParse.getNotificationElements() != null && msgToParse.getNotificationElements().size() == 1) {
            		// A parent with exactly one element is replaced by that element, which is then
            		// both posted and saved as the top-level record.
            		message = msgToParse.getNotificationElements().get(0);
            	} else
            		message = msgToParse;


            	boolean statusBarNotificationEnabled = statusBarNotificationEnabledDefault;
            	boolean ledEnabled                   = ledEnabledDefault;
            	boolean soundEnabled                 = soundEnabledDefault;
            	boolean vibrateEnabled               = vibrateEnabledDefault;
            	
            	
            	// A non-blank type switches to keys such as "cron.led.<type>", each falling back
            	// to the global default read above.
            	if ( (message.notificationType != null) && !"".equals(message.notificationType.trim()) ) {

            		ledEnabled                   = prefs.getBoolean("cron.led."+message.notificationType, ledEnabledDefault);
            		soundEnabled                 = prefs.getBoolean("cron.sound."+message.notificationType, soundEnabledDefault);
            		vibrateEnabled               = prefs.getBoolean("cron.vibrate."+message.notificationType, vibrateEnabledDefault);
            		statusBarNotificationEnabled = prefs.getBoolean("cron.statusBar."+message.notificationType, statusBarNotificationEnabledDefault);
            	}
            	
        		// Saving happens before the disabled check, so hidden or suppressed messages still
        		// reach history when saving is on.
        		Intent intentToLaunch = saveNotificationForHistory(db, message);
        		
        		if (!statusBarNotificationEnabled || message.isDontShow()) {
        			Log.d("taldetra-scheduler", "Notification disabled. Type ["+message.notificationType+"] Msg ["+message.getNotificationPanelTitle()+"]");
        			continue;
        		}
        		
            	// Used whenever the message carries icon resource 0.
            	int defNotResource = Resources.getSystem().getIdentifier("stat_notify_error", "drawable", "android");
                

        		int icon = (message.getNotificationIconResource() == 0) ? defNotResource :message.getNotificationIconResource();
                
        		Notification notification = new Notification(icon, message.getStatusBarMessage(), System.currentTimeMillis());
        		
        		// VIBRATE
        		boolean useVibrateBox = (message.getNotificationTypeSet() == 1)?
        				message.isDoVibrate(): vibrateEnabled;

        		// When getNotificationTypeSet() is 1, the message's own vibrate, LED and sound
        		// flags replace the preference values; any other value uses the preferences.
        		if (useVibrateBox) {
        			notification.defaults |= Notification.DEFAULT_VIBRATE;
        			// Android reads this pattern as a 100 ms pause followed by 200 ms of
        			// vibration.
        			notification.vibrate = new long[]{ 100, 200 };
        		}
            		
        		
        		//LED

        		boolean useLedBox = (message.getNotificationTypeSet() == 1)?
        				message.isDoLed(): ledEnabled;
        		
        		if (useLedBox) {
        			// The LED blinks in message.ledColor, 300 ms on and 2000 ms off.
        			notification.ledARGB = message.ledColor;
        			notification.ledOnMS = 300;
        			notification.ledOffMS = 2000;
        			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        		}
        		

        		// SOUND
        		boolean useSoundBox = (message.getNotificationTypeSet() == 1)?
        				message.isDoSound(): soundEnabled;

        		if (useSoundBox) {
        			notification.sound = Uri.parse(message.sound);
        		}
        		
            	// The notification is removed when tapped.
            	notification.flags |= Notification.FLAG_AUTO_CANCEL;

            	if (message.number >0)
            		notification.number = message.number;

            	int code;
            	// code is both the notification id and the PendingIntent request code. With no
            	// explicit id, it hashes the task class plus status-bar text, so the same task
            	// posting the same text reuses the id and replaces its earlier notification.
            	if (message.getNotificationId() != 0)
            		code = message.getNotificationId();
            	else
            		code = (taskClassName+message.getStatusBarMessage()).hashCode();


        		// The tap goes to SchedulerReceiver, whose fallback branch sees message.task.id
        		// and starts the intent returned by saveNotificationForHistory.
        		Intent broadcastIntent = new Intent(this, SchedulerReceiver.class);
        		broadcastIntent.putExtra("message.intent", intentToLaunch);
        		broadcastIntent.putExtra("message.code", code);
        		broadcastIntent.putExtra("message.title", message.getNotificationPanelTitle());
        		
        		// Builds the id passed to analytics and the receiver, e.g. task id "mail" with
        		// type "inbox" gives "mail-inbox".
        		String taskId = task.getId();
                if ( message.notificationType != null )
                    taskId += "-" + message.notificationType;
                
        		broadcastIntent.putExtra("message.task.id", taskId);

        		
        		// Extra click data rides on the broadcast intent itself, beside the nested
        		// message.intent.
        		if (message.notificationClickIntentBundle != null)
        			broadcastIntent.putExtras(message.notificationClickIntentBundle);

        		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code, so the
        		// replaced notification carries the new extras.
        		PendingIntent pendingBroadcastIntent = PendingIntent.getBroadcast(
            			this, code, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        		notification.contentIntent = pendingBroadcastIntent;
        		
        		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        		 // The custom layout and its view ids are looked up by name at runtime; identifier
        		 // 0 means the layout is absent, which sends control to the plain
        		 // setLatestEventInfo fallback.
        		 int resource = getResources().getIdentifier("taldetra_notification", "layout", getPackageName());


        		if (resource > 0) {

        			
        	    	RemoteViews contentView = new RemoteViews(getPackageName(), resource  );
        			contentView.setImageViewResource(getResources().getIdentifier("icon", "id", getPackageName() ), icon);
        			contentView.setTextViewText(getResources().getIdentifier("title", "id", getPackageName()  ), message.getNotificationPanelTitle());
        			contentView.setTextViewText(getResources().getIdentifier("text", "id", getPackageName()  ), message.getNotificationPanelText());
        			contentView.setTextViewText(getResources().getIdentifier("time", "id", getPackageName()  ), TimeUtils.formatTime(message.getTime(), this));
                    

        			// Background colour is applied only on SDK above 7. A missing "#" is added
        			// first, e.g. "FF0000" becomes "#FF0000"; a parsed value of 0 is not applied.
        			if ((message.bgColor != null) && (Compatibility.getInstance().getSdkInt() > 7)) {
                        
                        if (!message.bgColor.startsWith("#"))
                            message.bgColor = "#" + message.bgColor;
                        
                        int bgNotColorRes = Color.parseColor(message.bgColor);
                        
        				if (bgNotColorRes != 0) {
        					contentView.setInt(getResources().getIdentifier("notification_container", "id", getPackageName()  ), 
        							"setBackgroundColor", 
        							bgNotColorRes);
        				}
        			}
        			
                    // The flag view shows message.flagResource when positive; otherwise it is
                    // hidden with GONE.
                    if (message.flagResource > 0) {
                        contentView.setImageViewResource(getResources().getIdentifier("notification_flag", "id", getPackageName() ), message.flagResource);
                    }
                    else {
                        contentView.setViewVisibility(getResources().getIdentifier("notification_flag", "id", getPackageName()), View.GONE);
                    }
                    
        			notification.contentView = contentView;
        		}
        		else {
        			Log.w("taldetra-scheduler", "Layout taldetra_notification.xml not found. Add it to your resources to use the advanced notification layout.");
        			notification.setLatestEventInfo(this, message.getNotificationPanelTitle(), 
        				message.getNotificationPanelText(),
        				pendingBroadcastIntent);
        		} 

        		Logger.log(this, "Notify "+taskId+ " ("+code+","+message.getStatusBarMessage()+")", System.currentTimeMillis(), System.currentTimeMillis(), 0, 0);
        		mNotificationManager.notify(code, notification);
        		
                AnalyticsManager.onNotificationCreated(this, taskId);

            }
            
            // Read with -1 when unset and passed straight to cleanNotifications, which runs on
            // every non-null result.
            int keepNotificationOfNDays = prefs.getInt("notificationHistoryActivity.notificationLimit", -1);
            // clean notification history
            com.taldetra.mob.android.scheduler.db.model.Notification.cleanNotifications(db, keepNotificationOfNDays);
            
            
            // isError is true for any non-zero status.
            if (result.isError()) {
            	Logger.log(this, "Scheduler got error result. Retry? ["+result.getRetry()+"]", 
            			System.currentTimeMillis(), System.currentTimeMillis(), result.status, 0);
            	Log.e("taldetra-scheduler", "error on task ["+taskClassName+"] status ["+result.status+"]");
            	SchedulerManager.getInstance().notifyError(this, taskClassName, System.currentTimeMillis());

    			// A fixed retry waits fixRetryMillis and resets the retry count to 0; returning
    			// here skips the regular scheduleNext.
    			if (result.getRetry().equals(TaskResult.RetryPolicy.WAIT_FIX)) {
    				SchedulerManager.getInstance().scheduleRetry(this, taskClassName, cron, result.fixRetryMillis, 0);
    				return;
    			}
    			else if (result.getRetry().equals(TaskResult.RetryPolicy.WAIT_EXPONENTIAL)) {
    				int retryCount = intent.getExtras().getInt("retryCount");
    				// The delay doubles per attempt and is capped at 24 hours. With the default
    				// 60,000 ms base, retryCount 3 gives 480,000 ms, and retryCount 11 gives
    				// 122,880,000 ms, which is capped to 86,400,000. A missing retryCount reads as
    				// 0.
    				long retryDelay = (long) (result.exponentialRetryMillis * (Math.pow(2, retryCount)));
    				if (retryDelay > MAX_RETRY_DELAY_MILLIS)
    					retryDelay = MAX_RETRY_DELAY_MILLIS;
    				SchedulerManager.getInstance().scheduleRetry(this, taskClassName, cron, retryDelay, retryCount+1);
    				return;
    			}
    			else if (result.getRetry().equals(TaskResult.RetryPolicy.CONTINUE_NO_RETRY)) {
    				// nothing
    				Log.i("taldetra-scheduler", "continue...");
    			}
    			else if (result.getRetry() == TaskResult.RetryPolicy.ABORT) {
    				// ABORT returns without rescheduling, while CONTINUE_NO_RETRY above falls
    				// through to scheduleNext.
    				Log.i("taldetra-scheduler", "aborting task ["+taskClassName+"]");
    				return;
    			}
        	}
            else {
            	// Success is reported with the current time; the run then continues to
            	// scheduleNext.
            	SchedulerManager.getInstance().notifyOk(this, taskClassName, System.currentTimeMillis());
            }
        } catch (ClassNotFoundException e) {
        	// Caught exceptions are only logged, so control continues to scheduleNext after the
        	// finally block.
        	Log.e("taldetra-scheduler", "Class not found ["+taskClassName+"]", e);
        	Logger.log(this, "* EXCEPTION ["+taskClassName+"] "+e.getMessage(), System.currentTimeMillis(), System.currentTimeMillis(), 0, 0);			
        } catch (Exception e) {
        	Log.e("taldetra-scheduler", "Exception running ["+taskClassName+"]", e);
        	Logger.log(this, "* EXCEPTION ["+taskClassName+"] "+e.getMessage(), System.currentTimeMillis(), System.currentTimeMillis(), 0, 0);
        } finally {
        	// In finally, so the end broadcasts are sent after every return and exception inside
        	// the try block.
        	sendBroadcast(new Intent("taldetra.end."+taskClassName));
        	sendBroadcast(new Intent("taldetra.end.ANY"));
        }

        // Reached after success, CONTINUE_NO_RETRY or a caught exception; the task is reloaded by
        // class name before the next run is scheduled.
        ScheduledTask task = SchedulerManager.getInstance().loadTask(this, taskClassName);
        SchedulerManager.getInstance().scheduleNext(this, task, 0L);
    }
    
    /**
     *  1) creates Notification and a start Intent and save it to db
     *  2) creates notification element (if any) (NotificationMessage) and save them and a start Intent each to db with parentId 
     *      set to the parent notification (the other fields of a notification element are ignored !)
     *     
     * @param db  the db where to save
     * @param droidbuzzMessage information to build the notification record and the start intent
     * @return the start intent for the parent only
     */
    private Intent saveNotificationForHistory(SQLiteDatabase db, NotificationMessage droidbuzzMessage) {
    	
    	// save parent notification
    	Intent anIntent = saveNotificationElementForHistory(db, droidbuzzMessage, null);
    	
    	// save children
    	if (droidbuzzMessage.getNotificationElements() != null)
	    	for (NotificationMessage element : droidbuzzMessage.getNotificationElements())
	    		saveNotificationElementForHistory(db, element, droidbuzzMessage.dbId);
		
    		// Children are saved after the parent so they can use its freshly assigned dbId as
    		// group id; only the parent's intent is returned for the notification click.
    		return anIntent;
	}
    
    /**
     * Copies the message's panel title, text, type, colour, time, icons and click intent into a
     * history record and saves it only when saveNotificationFlag is set, storing the returned id
     * in message.dbId. The intent is built and returned either way, so posting still works with
     * history off.
     */
    private Intent saveNotificationElementForHistory(SQLiteDatabase db, NotificationMessage message, Long idOfParent) {

		com.taldetra.mob.android.scheduler.db.model.Notification notifToSave 
									= new com.taldetra.mob.android.scheduler.db.model.Notification();
		
		notifToSave.setTitle(message.getNotificationPanelTitle());
		notifToSave.setText(message.getNotificationPanelText());
		notifToSave.setNotificationType(message.getNotificationType());
		notifToSave.setBgColor(message.bgColor);
		notifToSave.setTime(message.getTime());
		Intent anIntent;
        
		int resourceId = message.getNotificationIconResource();
		
		if (resourceId > 0) {
			// Positive resource ids are stored as their full resource names; 0 or negative ids
			// leave the field unset.
			notifToSave.setMainIcon(getResources().getResourceName(resourceId));
		}
        
        resourceId = message.getFlagResource();
		
		if (resourceId > 0) {
			notifToSave.setSmallIcon(getResources().getResourceName(resourceId));
		}
		
		// intent can be a simple byte buffer -- same of the intent itself, not its bundle
		byte[] intentByteArray = message.getIntent();
		// An empty array counts as no intent and falls through to building one from the click
		// class.
		if (intentByteArray != null && intentByteArray.length > 0) { 
			notifToSave.setIntent(intentByteArray);
			// needed here only to return a valid intent
			anIntent = com.taldetra.mob.android.scheduler.db.model.Notification.byteArrayToIntent(intentByteArray);
		}
			
		else { // no explicit intent in the builder, then construct one from what we know
			Intent i;
			// The click class, flags and bundle become the intent; with no class, the
			// "taldetra-scheduler.nothing" action tells SchedulerReceiver to start nothing.
			if (message.notificationClickIntentClass != null) {
				i = new Intent(this, message.notificationClickIntentClass);
				i.addFlags(message.notificationClickIntentFlags);
				i.putExtras(message.notificationClickIntentBundle);
			}
			else // tells the handler not to perform any action when the user clicks the notification item
				i = new Intent("taldetra-scheduler.nothing");
			// converts to byte buffer
			notifToSave.setIntent(com.taldetra.mob.android.scheduler.db.model.Notification.intentToByteArray(i));
			
			anIntent = i;

		}
		// a child has also a parentId
		if (idOfParent != null)
			notifToSave.setGroupId(idOfParent);
		

		
    	// The id returned by save becomes message.dbId, which saveNotificationForHistory then uses
    	// as the group id of the children.
    	if (saveNotificationFlag)
    		message.dbId = notifToSave.save(db);
		
		return anIntent;
	}
}
