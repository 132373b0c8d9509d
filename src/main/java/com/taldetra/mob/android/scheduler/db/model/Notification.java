/*
 * Holds one row of the notification table and moves it to and from SQLite. Instances are filled by
 * setters and saved with save, or built from query rows by loadFrom. Static helpers count, list
 * and delete rows on a database handle that the caller supplies. An Intent is stored as a BLOB by
 * marshalling it through a Parcel and is restored the same way.
 */
package com.taldetra.mob.android.scheduler.db.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;

public class Notification {
	
	private long id;
	private long groupId;
	private String title;
	private String text;
	/**
	 * Stored in the created column; both the listing order and age cleanup use it.
	 */
	private long time;
	private byte[] intent;
	private String bgColor;
	private String mainIcon;
	private String smallIcon;
	private String notificationType;

	/**
	 * Returns the new row id, or -1 when a constraint blocks the insert; other SQL errors
	 * propagate.
	 */
	public long save(SQLiteDatabase instance) {
		return insert(instance);
	}

	private long insert(SQLiteDatabase instance) {
		ContentValues cv = getContentValues();
		long insertOrThrow = -1;
		try {
			// _id is not among the values, so SQLite assigns the row id.
			insertOrThrow = instance.insertOrThrow("notification", "_id", cv);
		} catch (SQLiteConstraintException ce) {
			Log.w("taldetra-scheduler", "already inserted", ce);
		}
		return insertOrThrow;
	}
	
	public static ArrayList<Notification> loadNotifications(SQLiteDatabase instance) {
		ArrayList<Notification> results = new ArrayList<Notification>();
		Cursor c = null;
		try {
			// A closed handle gives an empty list, and an error midway keeps the rows read so far.
			if (!instance.isOpen()) {
				Log.e("taldetra-scheduler", "db is not open?!");
				return results;
			}
			// The column order here must match the indexes read by loadFrom.
			c = instance.rawQuery("SELECT _id, title, text, intent, notification_type, bg_color, main_icon_path, small_icon_path, created, group_id FROM notification ORDER BY created DESC", null);
			Log.e("taldetra-scheduler", "SELECT _id, title, text, intent, notification_type, bg_color, main_icon_path, small_icon_path, created, group_id FROM notification ORDER BY created DESC -> count = " + c.getCount());
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					Notification ni = new Notification().loadFrom(c);
					results.add(ni);
				} while (c.moveToNext());
			}

		} catch (Throwable t) {
			Log.e("notification-app", "Error trying to load all items", t);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return results;
	}

	public static int cleanNotifications(SQLiteDatabase instance, int keepNotificationOfNDays) {
		int deleted = 0;
		if (keepNotificationOfNDays == -1) {
			// means never delete
		} else {
			long lastCreatedTime = getLastCreatedTime(instance);
			// The cutoff counts back from the newest row, not the current time. Example: a newest
			// created value of 1,000,000,000 ms with 2 days kept gives 1,000,000,000 − 172,800,000
			// = 827,200,000, and rows created strictly before that are deleted. A value of 0
			// removes all but the rows that share the newest time.
			long oldestKeptTime = lastCreatedTime - 86400000L * keepNotificationOfNDays; 			
			deleted = deleteOlderThan(instance, oldestKeptTime);
		}
		return deleted;
	}
	
	/**
	 * Returns the largest created value, or 0 when the query fails.
	 */
	public static long getLastCreatedTime(SQLiteDatabase instance) {
		long result = 0;
		Cursor c = null;
		try {
			c = instance.rawQuery("SELECT max(created) FROM notification", null);
			c.moveToFirst();
			result = c.getLong(0);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error getLastCreatedTime", e);
		} finally {
			if (c != null) {
				c.close();
			}			
		}
		return result;
	}
	
	/**
	 * Returns the row count, or 0 when the query fails.
	 */
	public static int getCount(SQLiteDatabase instance) {
		int result = 0;
		Cursor c = null;
		try {
			c = instance.rawQuery("SELECT count(1) FROM notification", null);
			c.moveToFirst();
			result = c.getInt(0);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error counting notifications", e);
		} finally {
			if (c != null) {
				c.close();
			}			
		}
		return result;
	}

	public static int deleteOlderThan(SQLiteDatabase instance, long created) {
		Log.d("taldetra-scheduler", "Deleting notifications older than["+created+"]");
		int res = 0;
		try {
			// Deletes rows whose created value is strictly below the cutoff; errors are logged and
			// 0 is returned.
			res = instance.delete("notification", "created < " + (created), null);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error deleting notifications older than", e);
		}
		return res;
	}
	
	public static int deleteById(SQLiteDatabase instance, long id) {
		int res = 0;
		try {
			// Returns how many rows matched the id, so 0 when none exists or on error.
			res = instance.delete("notification", "_id = " + (id), null);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error deleting single notification", e);
		}
		return res;
	}
	
	public static int deleteAll(SQLiteDatabase instance) {
		int res = 0;
		try {
			// A null where clause removes every row.
			res = instance.delete("notification", null, null);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error deleting all notifications", e);
		}
		return res;
	}
	
	/**
	 * Reads columns by position in the order of the loadNotifications query, and returns this for
	 * chaining.
	 */
	public Notification loadFrom(Cursor c) {
		id = c.getLong(0);
		title = c.getString(1);
		text = c.getString(2);
		intent = c.getBlob(3);
		notificationType = c.getString(4);
		bgColor = c.getString(5); 
		mainIcon = c.getString(6);
		smallIcon = c.getString(7);
		time = c.getLong(8);
		groupId = c.getLong(9);
		return this;
	}


	/**
	 * Leaves out _id so that inserts always get a fresh row id; time is written as created.
	 */
	private ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("text", text);
		cv.put("title", title);
		cv.put("created", time);
		cv.put("intent", intent);
		cv.put("bg_color", bgColor);
		cv.put("main_icon_path", mainIcon);
		cv.put("small_icon_path", smallIcon);
		cv.put("notification_type", getNotificationType());
		cv.put("group_id", getGroupId());	
		return cv;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIntent(byte[] intent) {
		this.intent = intent;
	}
	
	public long getId() {
		return id;
	}
	
	public String getText() {
		return text;
	}
	
	public String getTitle() {
		return title;
	}
	
	public byte[] getIntent() {
		return intent;
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public long getTime() {
		return time;
	}
	
	public String getBgColor() {
		return bgColor;
	}

	public void setTime(long currentTimeMillis) {
		this.time = currentTimeMillis;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	public String getMainIcon() {
		return mainIcon;
	}

	public String getSmallIcon() {
		return smallIcon;
	}

	public String getNotificationType() {
		return notificationType;
	}
	
	public void setMainIcon(String mainIcon) {
		this.mainIcon = mainIcon;
	}
	
	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}
	
	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}	
	
	public static byte[] intentToByteArray(Intent intent) {
		Parcel p = Parcel.obtain();
		// writeValue stores a type tag before the Intent, and readValue in byteArrayToIntent needs
		// that tag to rebuild it.
		p.writeValue(intent);
		return p.marshall();
	}
	
	public static Intent byteArrayToIntent(byte[] bytes) {
		Parcel p = Parcel.obtain();
		p.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the position at the end, so it is reset before reading.
		p.setDataPosition(0);
		return (Intent) p.readValue(Intent.class.getClassLoader());
	}
	
}
