package com.belritra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belritra.android.beans.model.ExternalService;

import java.util.Date;

public abstract class PreferencesUtils {
	public static final String SERVER_URL = "SERVER_URL";
	
	private static String PREFERENCES_NAME = "DEOPreferences";
	
	public static final String DEVELOPMENT_MODE = "DEVELOPMENT_MODE";
	public static final String DEVELOPMENT_MODE_SERVER_URL = "DEVELOPMENT_MODE_SERVER_URL";
	public static final String LAST_LOGIN_PROVIDER = "LAST_LOGIN_PROVIDER";
	public static final String EMAIL_LOGGED = "EMAIL_LOGGED";
	public static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
	public static final String LAST_TIME_CRAWLED = "LAST_TIME_CRAWLED";

	/**
	 * Get the development mode value
	 * @param context Application context
 *                NOTE: context.getApplicationContext() is used to get SharedPreferences, since
	 *            SharedPreferences keeps reference to the context used at the time of first
	 *            invocation and not to the one currently used. Holding a reference to the activity
	 *            context is dangerous for program efficiency and stability (prevents the activity
	 *            to go on the background when is still needed)
	 * @return True if in development mode, false otherwise
	 */
	public static boolean isDevelopmentMode(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(DEVELOPMENT_MODE, true);
	}
	
	/**
	 * Set the development mode
	 * @param context Application context
	 * @param devMode Value of development mode to set
     *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
	 *            SharedPreferences keeps reference to the context used at the time of first
	 *            invocation and not to the one currently used. Holding a reference to the activity
	 *            context is dangerous for program efficiency and stability (prevents the activity
	 *            to go on the background when is still needed)
	 */
	public static void setDevelopmentMode(Context context, boolean devMode){
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(DEVELOPMENT_MODE, devMode);
		editor.commit();
	}
	
	/**
	 * Set the server URL
	 * @param context Application context
	 * @param serverUrl URL of the server
     *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
	 *            SharedPreferences keeps reference to the context used at the time of first
	 *            invocation and not to the one currently used. Holding a reference to the activity
	 *            context is dangerous for program efficiency and stability (prevents the activity
	 *            to go on the background when is still needed)
	 */
	public static void setServerUrl(Context context, String serverUrl) {
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(SERVER_URL, serverUrl);
		editor.commit();
	}
	
	/**
	 * Get the server URL
	 * @param context Application context
	 * @return Server URL 
	 */
	public static String getServerUrl(Context context) {
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		isDevelopmentMode(context);
		return sharedPreferences.getString(SERVER_URL, "http://server.example:8080");
	}

	/**
	 * Set the last login provider
	 * @param context Context from which this method has been called
     *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
     *            SharedPreferences keeps reference to the context used at the time of first
     *            invocation and not to the one currently used. Holding a reference to the activity
     *            context is dangerous for program efficiency and stability (prevents the activity
     *            to go on the background when is still needed)
	 * @param externalService String representing the last successful login service provider
	 */
	public static void setLastLoginProvider(Context context, ExternalService externalService) {
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (externalService == null)
			sharedPreferences.edit().remove(LAST_LOGIN_PROVIDER).commit();
		else
			sharedPreferences.edit().putString(LAST_LOGIN_PROVIDER, externalService.name()).commit();
	}

	/**
	 * Get the last login provider
	 * @param context Context from which this method has been called
     *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
     *            SharedPreferences keeps reference to the context used at the time of first
     *            invocation and not to the one currently used. Holding a reference to the activity
     *            context is dangerous for program efficiency and stability (prevents the activity
     *            to go on the background when is still needed)
	 * @return Last login provider
	 */
	public static ExternalService getLastLoginProvider(Context context) {
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String lastLogin = sharedPreferences.getString(LAST_LOGIN_PROVIDER, null);
		return lastLogin != null?ExternalService.valueOf(lastLogin):null;
	}

	/**
	 * Save the email currently logged in
	 * @param context Context from which this method has been called
     *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
     *            SharedPreferences keeps reference to the context used at the time of first
     *            invocation and not to the one currently used. Holding a reference to the activity
     *            context is dangerous for program efficiency and stability (prevents the activity
     *            to go on the background when is still needed)
	 * @param email Email used in last login
	 */
	public static void setEmailLogged(Context context, String email){
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(EMAIL_LOGGED, email);
		editor.commit();
	}

	/**
	 * Get the email logged in the device
	 * @param context Context from which this method has been called
     *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
     *            SharedPreferences keeps reference to the context used at the time of first
     *            invocation and not to the one currently used. Holding a reference to the activity
     *            context is dangerous for program efficiency and stability (prevents the activity
     *            to go on the background when is still needed)
	 * @return Email logged in the device
	 */
	public static String getEmailLogged(Context context){
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getString(EMAIL_LOGGED, null);
	}

	/**
	 * Save the registration if for GCM notifications
	 * @param context Context from which this method has been called
	 *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
	 *            SharedPreferences keeps reference to the context used at the time of first
	 *            invocation and not to the one currently used. Holding a reference to the activity
	 *            context is dangerous for program efficiency and stability (prevents the activity
	 *            to go on the background when is still needed)
	 *
	 * @param registrationId Registration id of the device to send GCM notifications
	 */
	public static void setGcmRegistrationId(Context context, String registrationId){
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(GCM_REGISTRATION_ID, registrationId);
		editor.commit();
	}

	/**
	 * Get the GCM notification registration id
	 * @param context Context from which this method has been called
	 *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
	 *            SharedPreferences keeps reference to the context used at the time of first
	 *            invocation and not to the one currently used. Holding a reference to the activity
	 *            context is dangerous for program efficiency and stability (prevents the activity
	 *            to go on the background when is still needed)
	 *
	 * @return GCM notification registration id
	 */
	public static String getGcmRegistrationId(Context context){
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getString(GCM_REGISTRATION_ID, null);
	}

	/**
	 * Saves the last time the device was checked against crawler values
	 * @param context Context from which this method has been called
	 *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
	 *            SharedPreferences keeps reference to the context used at the time of first
	 *            invocation and not to the one currently used. Holding a reference to the activity
	 *            context is dangerous for program efficiency and stability (prevents the activity
	 *            to go on the background when is still needed)
	 *
	 * @param time Time of the last check, in milliseconds
	 */
	public static void setLastTimeCrawled(Context context, long time){
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(LAST_TIME_CRAWLED, time);
		editor.commit();
	}

	/**
	 * Get the last time the device was checked against crawler values
	 * @param context Context from which this method has been called
	 *            NOTE: context.getApplicationContext() is used to get SharedPreferences, since
	 *            SharedPreferences keeps reference to the context used at the time of first
	 *            invocation and not to the one currently used. Holding a reference to the activity
	 *            context is dangerous for program efficiency and stability (prevents the activity
	 *            to go on the background when is still needed)
	 *
	 * @return Last check time, or January 1 2000 00:00:00 if no last crawl found
	 */
	public static long getLastTimeCrawled(Context context){
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Date's year is counted from 1900 and its month from 0
		return sharedPreferences.getLong(LAST_TIME_CRAWLED, new Date(100, 0, 1).getTime());
	}
	
}
