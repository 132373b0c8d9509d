/*
 * Extends the API 7 behaviour for level 8 and up. It replaces the external-storage flag with
 * ApplicationInfo.FLAG_EXTERNAL_STORAGE and keeps its own copy of the same user-agent string.
 * Bitmap and app-cache handling are inherited unchanged.
 */
package com.taldetra.mob.android.scheduler;

import android.content.pm.ApplicationInfo;
import android.os.Build;

public class CompatibilityAPI8 extends CompatibilityAPI7 {

	@Override
	public int getFlagExternalStorage() {
		return ApplicationInfo.FLAG_EXTERNAL_STORAGE;
	}
	
    private final static String _UA = new StringBuilder( String.valueOf( Build.MANUFACTURER ) )
            .append( "|" )
            .append( Build.MODEL )
            .append( "|" )
            .append( Build.DEVICE )
            .append( "|" )
            .append( Build.PRODUCT )
            .append( "|" )
            .append( Build.BRAND )
            .append( "|" )
            .append( Build.VERSION.SDK )
            .toString();

    @Override
    public String getUa() {
        return _UA;
    }
}
