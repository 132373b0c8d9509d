/*
 * Picks one platform-specific implementation by API level and caches it in a static field for the
 * rest of the process. getInstance reads the level once through getPlatformVersion and stores it
 * in sdkInt. It then chooses CompatibilityAPI3 below 7, CompatibilityAPI7 at exactly 7, and
 * CompatibilityAPI8 from 8 up. getSdkInt returns 0 until getInstance has run once.
 */
package com.taldetra.mob.android.scheduler;

import android.graphics.BitmapFactory;
import android.webkit.WebSettings;

import java.lang.reflect.Field;

public abstract class Compatibility {
	
	private static Compatibility instance;
	private static int sdkInt = 0;
	
	/**
	 * Reads SDK_INT by reflection. If that fails, it parses the older SDK string field, and if
	 * both lookups fail it assumes level 3.
	 */
	public static int getPlatformVersion() {
		 
		int res;
		Field verField;
		try {
			verField = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
			// SDK_INT is static, so the object passed to getInt is ignored.
			res = verField.getInt(verField);
		} catch (Exception e) {
			try {
				verField = Class.forName("android.os.Build$VERSION").getField("SDK");
				String verString = (String) verField.get(verField);
				res = Integer.parseInt(verString);
			} catch (Exception e1) {
				res = 3;
			}
		}
		return res;
	}
	
	public static Compatibility getInstance() {
		if (instance != null) {
			return instance;
		} else {
			sdkInt = getPlatformVersion();
	        // Example: level 7 fails the first test and passes "< 8", so CompatibilityAPI7 is
	        // built.
	        if (sdkInt < 7) {
	            instance = new CompatibilityAPI3();
	        } else if (sdkInt < 8){
	        	instance = new CompatibilityAPI7();
	        } else {
	        	instance = new CompatibilityAPI8();
	        }
	        return instance;
		}
	}	
	
	/**
	 * Returns sdk version
	 */
	public int getSdkInt() {
		return sdkInt;
	}
	
	/**
	 * Returns the external storage flag; non-zero from API8 on.
	 */
	public abstract int getFlagExternalStorage();

	/**
	 * If API7 = set inPurgeable=true;
	 * @param options
	 */
	public abstract void setBitmatOptions (BitmapFactory.Options options);
	
	public abstract void setAppCacheEnabled(WebSettings webSettings, boolean val);
	
	/**
	 * Returns user agent.
	 */
	public abstract String getUa();
	
}
