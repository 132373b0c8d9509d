/*
 * Models a product with its options, price history and listings at several providers, plus helpers
 * that scan those listings. The price helpers take the minimum or maximum of the non-null prices.
 * A result that is not positive, or still equals its starting value, is replaced with a fallback:
 * 0 for the highest and group prices, UNAVAILABLE_PRODUCT_PRICE for the lowest price. The listing
 * with the lowest price also drives the logo, provider and site lookups.
 */
package com.belritra.android.beans.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belritra.android.beans.BaseBean;

import java.util.List;
import java.util.Set;

public class Product extends BaseBean {
	private static final long serialVersionUID = -49797585605800143L;
	public Long id;
	public Long groupId;
	public String name;
	public List<ProductOption> options;
	public List<ProductHistory> productHistory;
	public Set<ProductOnProvider> productsOnProviders;
	
	/**
	 * With fewer than two options this is getLowestPrice, which may be the unavailable marker.
	 * Otherwise it is the smallest non-null option price, scanned only when at least one listing
	 * exists, or else 0. For example, option prices 5.0, null and 3.5 give 3.5.
	 */
	public Double getGroupLowestPrice() {
		Double res = 0d;
		if(!hasOptions())
			res = getLowestPrice();
		else {
			res = Double.MAX_VALUE;
			if(productsOnProviders != null && productsOnProviders.size() > 0){
				for (ProductOption b : options) {
					if(b.price != null) {
						res = Math.min(res, b.price);
					}
				}
			}
			if(res<=0 || res.equals(Double.MAX_VALUE))
				res = 0d;
		}
		return res;
	}
	
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one, so if no option
	 * or listing price is above 0 the result becomes 0.
	 */
	public Double getGroupHighestPrice() {
		Double res = 0d;
		if(!hasOptions())
			res = getHighestPrice();
		else {
			res = Double.MIN_VALUE;
			if(productsOnProviders != null && productsOnProviders.size() > 0){
				for (ProductOption b : options) {
					if(b.price != null) {
						res = Math.max(res, b.price);
					}
				}
			}
			if(res<=0 || res.equals(Double.MIN_VALUE))
				res = 0d;
		}
		return res;
	}
	
	public Double getHighestPrice() {
		Double res = Double.MIN_VALUE;
		if(productsOnProviders != null && productsOnProviders.size() > 0){
			for (ProductOnProvider b : productsOnProviders) {
				if(b.price != null) {
					res = Math.max(res, b.price);
				}
			}
		}
		if(res<=0 || res.equals(Double.MIN_VALUE))
			res = 0d;
		return res;
	}
	
	/**
	 * A price of 0 or less becomes the minimum and turns the whole result into the unavailable
	 * marker. For example, prices 12.0 and 0.0 give the marker, not 12.0.
	 */
	public Double getLowestPrice() {
		Double res = Double.MAX_VALUE;
		if(productsOnProviders != null && productsOnProviders.size() > 0){
			for (ProductOnProvider b : productsOnProviders) {
				if(b.price != null) {
					res = Math.min(res, b.price); 
				}
			}
		}
		if(res<=0 || res.equals(Double.MAX_VALUE))
			res = ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE;
		return res;
	}
	public Drawable getProviderLogoForLowestPrice(Context context) {
		ProductOnProvider prod = getProductOnProviderForLowestPrice();
		// When no listing has a price, the logo of a fixed default provider is used, as is that
		// provider in getProviderForLowestPrice.
		return prod != null ? ProductProvider.getLogo(context, prod.provider) : ProductProvider.getLogo(context, ProductProvider.AMAZON);
	} 
	public ProductProvider getProviderForLowestPrice(Context context) {
		ProductOnProvider prod = getProductOnProviderForLowestPrice();
		return prod != null ? prod.provider : ProductProvider.AMAZON;
	} 
	public String getSiteForLowestPrice() {
		ProductOnProvider prod = getProductOnProviderForLowestPrice();
		return prod != null ? prod.site : "";
	} 
	
	/**
	 * Keeps the first listing met with the strictly smallest non-null price, in the set's
	 * iteration order, or null when no listing has a price.
	 */
	public ProductOnProvider getProductOnProviderForLowestPrice() {
		ProductOnProvider res = null;
		if(productsOnProviders != null && productsOnProviders.size() > 0){
			for (ProductOnProvider b : productsOnProviders) {
				if(b.price != null && (res == null || b.price < res.price)) {
					res = b;
				}
			}
		}
		return res;
	} 
	
	public String getImageUrl() {
		if (productsOnProviders != null && productsOnProviders.size() > 0) {
			for (ProductOnProvider b : productsOnProviders) {
				if(b.imageUrl != null && !b.imageUrl.isEmpty())
					return b.imageUrl;
			}
		}
		return null;
	}
	
	public ProductOnProvider getProductOnProvider(ProductProvider provider) {
		if (productsOnProviders != null && productsOnProviders.size() > 0) {
			for (ProductOnProvider b : productsOnProviders) {
				if(b.provider.equals(provider))
					return b;
			}
		}
		return null;
	}

	public boolean hasOptions() {
		return options != null && options.size() > 1;
	}
	public List<ProductOption> getOptions() {
		return options;
	}
	public void setOptions(List<ProductOption> options) {
		this.options = options;
	}
	@Override
	public String toString() {
		return "Product [id=" + id + ", name=" + name + ", groupId=" + groupId + ", options=" + options + "]";
	}
}
