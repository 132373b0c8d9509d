/*
 * Carries the fields of one price-tracking entry: product, target price, wait period as a value
 * and a unit, product URL and device type.
 */
package com.belritra.android.beans.filters;

import com.belritra.android.beans.model.DeviceType;
import com.belritra.android.beans.model.WaitPeriodUnit;

import java.io.Serializable;

public class UserProductTrackBean implements Serializable {
	private static final long serialVersionUID = -47545605800143L;
	/**
	 * This id is a Long and may be null, while productId is a primitive that defaults to 0.
	 */
	public Long userProductTrackId;
	public long productId;
	public Double targetPrice;
	public int waitPeriodValue;
	public WaitPeriodUnit waitPeriodUnit;
	public String productUrl;
	/**
	 * Starts as ANDROID unless it is changed.
	 */
	public DeviceType deviceType = DeviceType.ANDROID;
	@Override
	public String toString() {
		return "UserProductTrackBean [userProductTrackId=" + userProductTrackId + ", productId=" + productId + ", targetPrice=" + targetPrice + ", waitPeriodValue=" + waitPeriodValue + ", waitPeriodUnit=" + waitPeriodUnit
				+ ", productUrl=" + productUrl + ", deviceType=" + deviceType + "]";
	}
	
}
