/*
 * Keeps a tab-separated run log of scheduler tasks in a private app file. Each call to log appends
 * one line: name, start, end, duration, status and count. Before writing, log rewrites the file
 * through deleteLog if the creation time stored in default shared preferences is older than
 * AUTO_DELETE_TIME, and deleteLog stores a new creation time. loadLog parses the lines back into
 * Entry objects with the newest first.
 */
package com.taldetra.mob.android.scheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Logger {
	
	/**
	 * Uses the default locale pattern and is used only by Entry.toString.
	 */
	static DateFormat df = new SimpleDateFormat();  
	
	public static class Entry {
		String taskName;
		long start;
		long end;
		long duration;
		int status;
		int num;
		
		@Override
		public String toString() {
			return df.format(new Date(start)) + " : " + taskName + " #" + num + " " + duration +  " ms";
		}
	}
	
	final static String LOG_FILENAME = "taldetra-scheduler.log";
	
	private final static String TALDETRA_SCHEDULER_CREATED_KEY = "taldetra-scheduler.created";
	/**
	 * Fourteen days in milliseconds: 14*24*60*60*1000 = 1,209,600,000. That still fits in an int
	 * before it is widened to long.
	 */
	static final long AUTO_DELETE_TIME = 14*24*60*60*1000;
	
	public static void log(Context context, String eventName, long start, long end, int status, int totals) {
		
		// When no time is stored, the default of 0 makes the first call reset the log.
		long created = PreferenceManager.getDefaultSharedPreferences(context).getLong(TALDETRA_SCHEDULER_CREATED_KEY,0);
		if (System.currentTimeMillis() - created > AUTO_DELETE_TIME) {
			deleteLog(context);
		}		
		android.util.Log.d("scheduler-log", eventName + " took [" + (end - start) + "] notif=" + totals + " status="+status	);
		StringBuilder sb = new StringBuilder(eventName);
		sb.append("\t").append(start).append("\t").append(end).append("\t").append((end - start)).append("\t").append(status)
		.append("\t").append(totals).append("\n");
		
		FileOutputStream fos = null;
		try {
			// MODE_APPEND adds to the existing file instead of replacing it.
			fos = context.openFileOutput(LOG_FILENAME, Context.MODE_PRIVATE | Context.MODE_APPEND);
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch( Exception e ) {
			Log.e( "taldetra-scheduler", "Error writing to log file [" + LOG_FILENAME + "]", e );
		} finally {
			// Closes the stream again on every path, which covers an exception thrown before the
			// close inside the try.
			if (fos != null) try { fos.close(); } catch (IOException e2) { }
		}		
	}
	
	public static void log(Context context, Task task, long start, long end, TaskResult result) {
		// The count written is the size of result.messages, so messages must be non-null.
		log(context, task.getId(), start, end, result.status, result.messages.size());
	} 
	
	/**
	 * Overwrites the log file with a single reset entry and stores the reset time.
	 */
	public static void deleteLog(Context context) {
		
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("Log Reset");
		sb.append("\t").append(now).append("\t").append(now).append("\t").append(0)
		.append("\t").append(0).append("\t").append(0).append("\n");
		
		FileOutputStream fos = null;
		try {
			// Without MODE_APPEND the file is truncated, leaving only the reset line. That line
			// keeps the same six-field layout so loadLog can parse it.
			fos = context.openFileOutput(LOG_FILENAME, Context.MODE_PRIVATE);
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch( Exception e ) {
			Log.e( "taldetra-scheduler", "Error writing to log file [" + LOG_FILENAME + "]", e );
		} finally {
			if (fos != null) try { fos.close(); } catch (IOException e2) { }
		}
		
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putLong(TALDETRA_SCHEDULER_CREATED_KEY, System.currentTimeMillis());
		e.commit();
	}
		
	public static List<Entry> loadLog(Context context) {
		List<Entry> res = new LinkedList<Logger.Entry>();
		try {
			FileInputStream fis = context.openFileInput(LOG_FILENAME);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while ((line=buf.readLine()) != null) {
				// A line with fewer than six fields, or a non-numeric field, throws an unchecked
				// exception that is not caught here.
				String[] parts = line.split("\t");
				Entry e = new Entry();
				e.taskName = parts[0];
				e.start = Long.parseLong(parts[1]);
				e.end = Long.parseLong(parts[2]);
				e.duration = Long.parseLong(parts[3]);
				e.status = Integer.parseInt(parts[4]);
				e.num = Integer.parseInt(parts[5]);
				// newest entries first
				res.add(0, e);
			}
			buf.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return res;
	}
	
	
}
