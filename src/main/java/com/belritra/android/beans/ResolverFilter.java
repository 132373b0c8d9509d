/*
 * Describes a product page to resolve: its URL, HTML strings for the main, show-price and option
 * views, a flag for skipping option resolution, and a product id.
 */
package com.belritra.android.beans;

import java.io.Serializable;
import java.util.List;

public class ResolverFilter implements Serializable {
	private static final long serialVersionUID = 78407391602641854L;
	public String url;
	public String mobileMainHtml;
	public String mobileShowPriceHtml;
	public List<String> mobileOptionHtmls;
	public boolean dontNeedToResolveOptions;
	public Long productId;
	
	@Override
	public String toString() {
		// productId is not printed.
		return "ResolverFilter [url=" + url + ", mobileMainHtml=" + mobileMainHtml + ", mobileShowPriceHtml=" + mobileShowPriceHtml + ", mobileOptionHtmls=" + mobileOptionHtmls + ", dontNeedToResolveOptions=" + dontNeedToResolveOptions
				+ "]";
	}
	
}
