/*
 * Data bean for one product a user tracks: the product and its original URL, the tracking window,
 * target and last seen prices, valid and bought flags, the device used and the wait period.
 */
package com.belritra.android.beans.model;

import com.belritra.android.beans.BaseBean;

import java.util.Date;

public class UserProductTrack extends BaseBean {
	
	private static final long serialVersionUID = -4979754785605800143L;
	public Long id;
	public Product product;
	public String productUrlOriginal;
	public Date startedCheckingDate;
	public Date checkProductUntil;
	public Double targetPrice;
	public Double lastPrice;
	public boolean valid;
	public boolean bought;
	public DeviceType deviceUsed;
	public Date lastCheck;
	
	/**
	 * Defaults to DAYS so a new track always has a unit; waitPeriodValue is counted in this unit.
	 */
	public WaitPeriodUnit waitPeriodUnit = WaitPeriodUnit.DAYS;
	public int waitPeriodValue;
	
	@Override
	public String toString() {
		return "UserProductTrack [id=" + id + ", product=" + product
				+ ", productUrlOriginal=" + productUrlOriginal
				+ ", startedCheckingDate=" + startedCheckingDate
				+ ", checkProductUntil=" + checkProductUntil + ", targetPrice="
				+ targetPrice + ", lastPrice=" + lastPrice + ", valid=" + valid
				+ ", bought=" + bought + ", deviceUsed=" + deviceUsed
				+ ", lastCheck=" + lastCheck + "]";
	}
}
