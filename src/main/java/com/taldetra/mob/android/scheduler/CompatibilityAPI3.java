/*
 * Fallback used below API level 7. It reports no external-storage flag and leaves bitmap options
 * and the web app-cache setting untouched. Its user-agent string fills the manufacturer and model
 * slots with "unknown".
 */
package com.taldetra.mob.android.scheduler;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.WebSettings;

public class CompatibilityAPI3 extends Compatibility {

	@Override
	public int getFlagExternalStorage() {
		return 0;
	}

	@Override
	public void setBitmatOptions(BitmapFactory.Options options) {
	}

	@Override
	public void setAppCacheEnabled(WebSettings webSettings, boolean val) {
	}

    /**
     * Built once when the class loads, as six pipe-separated fields in the form
     * "unknown|unknown|device|product|brand|sdk".
     */
    private static final String _UA = new StringBuilder( "unknown" ).append( "|" )
            .append( "unknown" )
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
