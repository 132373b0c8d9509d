/*
 * Parses a notification id with case-insensitive substring checks and returns null when neither
 * keyword appears.
 */
package com.belritra.android.beans.model;

public enum NotificationServiceType {
	GCM, APNS;
	public static NotificationServiceType parseType(String notificationId){
		// gcm or apns;
		return notificationId.toLowerCase().contains("gcn") ? GCM : notificationId.toLowerCase().contains("apns") ? APNS : null;
	}
}
