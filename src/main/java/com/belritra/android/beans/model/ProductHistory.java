/*
 * One price observation for a product at a provider, together with the date it was checked.
 */
package com.belritra.android.beans.model;

import com.belritra.android.beans.BaseBean;

import java.util.Date;

public class ProductHistory extends BaseBean implements Comparable<ProductHistory> {
	private static final long serialVersionUID = -4979754785605800143L;
	public Long id;
	public Long productId;
	public ProductProvider provider;
	public Double price;
	public Date checkedDate;
	@Override
	public String toString() {
		return "ProductHistory [id=" + id + ", productId=" + productId + ", provider=" + provider + ", price=" + price + ", checkedDate=" + checkedDate + "]";
	}
	/**
	 * Sorts the newest checkedDate first by reversing Date order, and places entries with no date
	 * after dated ones; two undated entries compare equal. For example, a later check sorts before
	 * an earlier one.
	 */
	@Override
	public int compareTo(ProductHistory another) {
		int res;
		if(checkedDate != null) {
			if(another.checkedDate != null)
				res = checkedDate.compareTo(another.checkedDate) * -1;
			else
				res = -1;
		} else {
			if(another.checkedDate != null)
				res = 1;
			else
				res = 0;
		}
		return res;
	}
}
