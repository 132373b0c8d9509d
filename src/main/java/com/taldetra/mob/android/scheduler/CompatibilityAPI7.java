/*
 * Implementation for API level 7. It marks decoded bitmaps purgeable and input-shareable, passes
 * the app-cache switch on to WebSettings, and reports no external-storage flag. CompatibilityAPI8
 * inherits the bitmap and cache handling.
 */
package com.taldetra.mob.android.scheduler;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.WebSettings;

public class CompatibilityAPI7 extends Compatibility {

	@Override
	public int getFlagExternalStorage() {
		return 0;
	}

	@Override
	public void setBitmatOptions(BitmapFactory.Options options) {
		// A null options object is ignored instead of raising an error.
		if (options != null) {
		    options.inPurgeable = true;
		    options.inInputShareable = true;
		}
	}

	@Override
	public void setAppCacheEnabled(WebSettings webSettings, boolean val) {
		// webSettings is used directly, so the caller must pass a non-null instance.
		webSettings.setAppCacheEnabled(val);
	}
	
    /**
     * Same six-field layout as CompatibilityAPI3, but with the real manufacturer and model.
     * String.valueOf turns a null manufacturer into "null" instead of letting the StringBuilder
     * constructor throw.
     */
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
