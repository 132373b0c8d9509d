/*
 * One selectable option of a product, with its description, URLs, price and possibly a resolved
 * product. Hashing and equals depend on productId alone, while sorting uses the lower-cased
 * description. A shared placeholder instance, whose productId is CHOOSE_OPTION_MARKER, stands for
 * the unselected choice.
 */
package com.belritra.android.beans.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.belritra.android.R;
import com.belritra.android.beans.BaseBean;

public class ProductOption extends BaseBean implements Comparable<ProductOption> {
	private static final long serialVersionUID = -79754785605800143L;
	public static Long CHOOSE_OPTION_MARKER = -999999l;
	public Long productId;
	public String description;
	public String url;
	public String imageUrl;
	public Double price=0D;
	public Product productResolved=null;

	private static final ProductOption chooseOptionInstance;
	
	static {
		chooseOptionInstance = new ProductOption();
	}
	
	/**
	 * The placeholder's fields are filled on the first call, while productId is still null, using
	 * that context's localized text; later calls return the same object unchanged.
	 */
	public static ProductOption getChooseOptionInstance(Context context) {
		if(chooseOptionInstance.productId == null) {
			chooseOptionInstance.productId = CHOOSE_OPTION_MARKER;
			chooseOptionInstance.description = context.getResources().getString(R.string.choose_an_option);
		}
		return chooseOptionInstance;
	}
	
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * Compares case-insensitively, so two descriptions that differ only in case give 0.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public int compareTo(ProductOption another) {
		return description == null ? -1 : another.description == null ? 1 : description.toLowerCase().compareTo(another.description.toLowerCase());
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProductOption other = (ProductOption) obj;
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		return true;
	}

}
