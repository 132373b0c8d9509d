/*
 * Groups products under one id; toString prints only the id, not the member products.
 */
package com.belritra.android.beans.model;

import com.belritra.android.beans.BaseBean;

import java.util.Set;

public class ProductGroup extends BaseBean {
	private static final long serialVersionUID = -4979754785605800143L;
	public Long id;
	public Set<Product> products;
	@Override
	public String toString() {
		return "ProductGroup [id=" + id + "]";
	}
}
