/*
 * Reports the outcome of one resolver round as public fields. It holds three URLs to fetch for the
 * main, show-price and options pages, and matching flags saying which of those HTML bodies are
 * needed. It also holds an overall needMoreData flag and the provider and product it carries.
 * toString prints every field, including the nested product.
 */
package com.belritra.android.beans;

import com.belritra.android.beans.model.Product;
import com.belritra.android.beans.model.ProductProvider;

public class ResolverResult extends BaseBean {
	private static final long serialVersionUID = 78407391602641854L;

	public String mobileMainUrlToFetch;
	public String mobileShowPriceUrlToFetch;
	public String mobileOptionsUrlToFetch;
	public boolean needMobileMainHtml;
	public boolean needMobileShowPriceHtml;
	public boolean needMobileOptionsHtml;
	public boolean needMoreData;
	public ProductProvider productProvider;
	public Product product;
	@Override
	public String toString() {
		return "ResolverResult [mobileMainUrlToFetch=" + mobileMainUrlToFetch + ", mobileShowPriceUrlToFetch=" + mobileShowPriceUrlToFetch + ", mobileOptionsUrlToFetch=" + mobileOptionsUrlToFetch + ", needMobileMainHtml=" + needMobileMainHtml
				+ ", needMobileShowPriceHtml=" + needMobileShowPriceHtml + ", needMobileOptionsHtml=" + needMobileOptionsHtml + ", needMoreData=" + needMoreData + ", productProvider=" + productProvider + ", product=" + product + "]";
	}
	

}
