/*
 * Client device types: a browser plugin, Android, and UNKNOW.
 */
package com.belritra.android.beans.model;

public enum DeviceType {
	CHROME_PLUGIN,
	ANDROID, UNKNOW
}
