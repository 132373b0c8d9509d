/*
 * Tracks connectivity changes by comparing the current network state with the one stored under
 * "app_network_state" in default shared preferences. When the two differ, it stores the new value.
 * Only a change from "unknown" to a connected state asks SchedulerManager to reschedule network
 * tasks. getNetworkState maps the connection to wifi, roaming, local, roaming_4g, local_4g or
 * unknown.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("taldetra-scheduler", "NetworkChangeReceiver -> arrived " + intent.getAction());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String networkState = prefs.getString("app_network_state", "unknown");
		String newNetworkState = getNetworkState(context);
		
		// Repeated broadcasts that report the same state change nothing.
		if (!newNetworkState.equals(networkState)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("app_network_state", newNetworkState);
			ed.commit();
			
			Log.i("taldetra", "Network changed from '" + networkState + "' to '" + newNetworkState + "'");
			// For example, "unknown" to "wifi" reschedules, while "wifi" to "local", or any state
			// to "unknown", only updates the stored value.
			if (!"unknown".equals(newNetworkState) ) {
				if ("unknown".equals(networkState)) {
					SchedulerManager.getInstance().reScheduleNetworkTasks(context);
				}
			}
		}
		
	}

	/**
	 * Wi-Fi takes precedence over mobile, and mobile over WiMAX. Any exception leaves the result
	 * "unknown".
	 */
	public static String getNetworkState(Context context) {
		String newNetworkState = "unknown";
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // The Wi-Fi and mobile entries are used without null checks, and only WiMAX is
            // checked. Any exception is caught below and leaves the result "unknown".
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            	newNetworkState = "wifi";
            } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
            	if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming()){
                	newNetworkState = "roaming";
            	} else {
            		newNetworkState = "local";
            	}
            } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null && 
            		cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) {
					if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isRoaming()){
	                	newNetworkState = "roaming_4g";
            		} else {
            			newNetworkState = "local_4g";
            		}
            } else {
            	// Reached when no checked network is connected.
            	newNetworkState = "unknown";
            }

		} catch (Exception e) {
			Log.e("taldetra", "getNetworkState error ", e);
		}
		
		return newNetworkState;
	}

}
