/*
 * Mutable description of one notification. It holds the status-bar and panel texts, icon, sound,
 * vibrate and LED choices, click-intent settings, tags and optional child messages. Most setters
 * return this so calls can be chained. The intent is kept as bytes produced by
 * Notification.intentToByteArray.
 */
package com.taldetra.mob.android.scheduler;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.taldetra.mob.android.scheduler.db.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationMessage {

	protected Long dbId;
	
	/**
	 * Null until the first addNotificationElement call creates the list.
	 */
	List<NotificationMessage> notificationElements;

	public List<NotificationMessage> getNotificationElements() {
		return notificationElements;
	}

	public void setNotificationElements(
			List<NotificationMessage> notificationElements) {
		this.notificationElements = notificationElements;
	}

	/**
	 * Returns this parent, not the added child, so repeated calls chain on the same message.
	 */
	public NotificationMessage addNotificationElement(NotificationMessage notificationElement) {
		if (this.notificationElements == null) {
			this.notificationElements = new ArrayList<NotificationMessage>();
		}
		this.notificationElements.add(notificationElement);
		return this;
	}
	
	long time;
	
	private String[] tags;

	private int notificationIconResource = 0;
	private boolean doVibrate = false;
	private boolean doSound = false;
	private boolean doLed = false;
	private int priority;
	
	private int notificationSettingsEnabled = 0;

	String notificationType;
	int ledColor = Color.MAGENTA;
	/**
	 * Defaults to the system's notification sound setting URI.
	 */
	String sound = "content://settings/system/notification_sound";
	int number = 0;
	/**
	 * Defaults: clear activities above the target, reuse it if it is already on top, and allow the
	 * start from outside an activity.
	 */
	int notificationClickIntentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
	Class<?> notificationClickIntentClass;
	Bundle notificationClickIntentBundle = new Bundle();
	/**
	 * An existing matching PendingIntent is cancelled before a new one is made.
	 */
	int notificationPendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
	int notificationId = 0;
	
	public NotificationMessage(String statusBarMessage, String notificationPanelTitle, String notificationPanelText, int notificationIconResource) {
		// Same as the five-argument form with a null notification type.
		this(null, statusBarMessage, notificationPanelTitle, notificationPanelText, notificationIconResource);
	}
	
	public NotificationMessage(String notificationType, String statusBarMessage, String notificationPanelTitle, String notificationPanelText, int notificationIconResource) {
		this.notificationType = notificationType;
		this.statusBarMessage = statusBarMessage;
		this.notificationPanelTitle = notificationPanelTitle;
		this.notificationPanelText = notificationPanelText;
		this.notificationIconResource = notificationIconResource;
	}
	
	/**
	 * The panel title repeats the status-bar message, and the icon resource is 0.
	 */
	public NotificationMessage(String statusBarMessage, String notificationPanelText) {
		this.notificationType = null;
		this.statusBarMessage = statusBarMessage;
		this.notificationPanelTitle = statusBarMessage;
		this.notificationPanelText = notificationPanelText;
		this.notificationIconResource = 0;
	}
	
	/**
	 * Keeps the varargs array itself, so later changes to an array the caller passed in show
	 * through getTags.
	 */
	public NotificationMessage setTags(String... tags) {
		this.tags  = tags;
		return this;
	}
	
	public String[] getTags() {
		return tags;
	}
	
	int flags = 0;
	/**
	 * setFlags accepts any int and does not check it against these values.
	 */
	int RED_FLAG = 1;
	int BLUE_FLAG = 2;
	int GREEN_FLAG = 3;
	int YELLOW_FLAG = 4;
	int PURPLE_FLAG = 5;
	
	int flagResource = 0;
	
	public int getFlagResource() {
		return flagResource;
	}

	public void setFlagResource(int flagResource) {
		this.flagResource = flagResource;
	}

	private String notificationPanelText;
	private String notificationPanelTitle;
	private String statusBarMessage;
	
	public String bgColor;
	
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public long getTime() {
		// An unset or non-positive time reads as the current clock, so each call can return a
		// different value until setTime gets a positive number.
		return time>0?time:System.currentTimeMillis();
	}


	public String getStatusBarMessage() {
		return this.statusBarMessage;
	}

	public void setStatusBarMessage(String statusBarMessage) {
		this.statusBarMessage = statusBarMessage;
	}

	public String getNotificationPanelText() {
		return notificationPanelText;
	}

	public String getNotificationPanelTitle() {
		return notificationPanelTitle;
	}

	public NotificationMessage setNumber(int number) {
		this.number = number;
		return this;
	}	
	
	public NotificationMessage setPriority(int priority) {
			this.priority = priority;
			return this;
	}
	
	public NotificationMessage setFlags(int flags) {
		this.flags = flags;
		return this;
	}	

	public NotificationMessage setSound(String sound) {
		this.sound = sound;
		return this;
	}	
	
	public NotificationMessage setNotificationIconResource(int notificationIconResource) {
		this.notificationIconResource = notificationIconResource;
		return this;
	}

	/**
	 * Returns 0 until setNotificationSettings is called and 1 afterwards. It only marks that
	 * choices were made and does not encode which ones.
	 */
	public int getNotificationTypeSet() {
		return notificationSettingsEnabled;
	}
	
	
	private boolean notificationStatusBarEnabled;

	public boolean isNotificationStatusBarEnabled() {
		return notificationStatusBarEnabled;
	}

	public void setNotificationStatusBarEnabled(boolean notificationStatusBarEnabled) {
		this.notificationStatusBarEnabled = notificationStatusBarEnabled;
	}

	public NotificationMessage setNotificationSettings(boolean doSound, boolean doVibrate, boolean doLed) {
		this.notificationSettingsEnabled = 1;
		this.doVibrate = doVibrate;
		this.doSound = doSound;
		this.doLed = doLed;
		return this;
	}

	public NotificationMessage setNotificationClickIntentBundle(Bundle notificationClickIntentBundle) {
		this.notificationClickIntentBundle = notificationClickIntentBundle;
		return this;
	}

	public NotificationMessage setNotificationClickIntentClass(Class<?> notificationClickIntentClass) {
		this.notificationClickIntentClass = notificationClickIntentClass;
		return this;
	}

	public NotificationMessage setNotificationId(int notificationId) {
		this.notificationId = notificationId;
		return this;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public int getPriority() {
		return priority;
	}

	public int getNotificationIconResource() {
		return notificationIconResource;
	}

	public boolean isDoVibrate() {
		return doVibrate;
	}

	public boolean isDoSound() {
		return doSound;
	}

	public boolean isDoLed() {
		return doLed;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public int getLedColor() {
		return ledColor;
	}

	public String getSound() {
		return sound;
	}

	public int getNumber() {
		return number;
	}
	
	private byte[] intentByteArray;
	
	public void setIntent(Intent intent){
		// Converted to bytes at once, and getIntent returns those bytes, not an Intent.
		this.intentByteArray = Notification.intentToByteArray(intent);
	}
	
	public byte[] getIntent(){
		return this.intentByteArray;
	}

	private boolean dontShow = false;
	public void setDontShow(boolean dontShow) {
		this.dontShow = dontShow;
	}
	
	public boolean isDontShow() {
		return this.dontShow;
	}

}
