/*
 * Units for UserProductTrack's waitPeriodValue.
 */
package com.belritra.android.beans.model;

public enum WaitPeriodUnit {
	DAYS, WEEKS, MONTHS 
}
