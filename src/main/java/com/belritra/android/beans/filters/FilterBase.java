/*
 * Paging and sorting settings for list filters: a sort key, a row limit and the first row to
 * return.
 */
package com.belritra.android.beans.filters;

import java.io.Serializable;

public class FilterBase implements Serializable {
	private static final long serialVersionUID = -6604287122499149122L;
	public String orderBy;
	public int maxResult;
	public int fromRow;
	@Override
	public String toString() {
		return "FilterBase [orderBy=" + orderBy + ", maxResult=" + maxResult + ", fromRow=" + fromRow + "]";
	}
}
