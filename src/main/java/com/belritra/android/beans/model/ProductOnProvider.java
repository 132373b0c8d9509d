/*
 * One listing of a product at a provider, with its code, name, site, links, option text, price,
 * last check time and partners. Site logos live in a static map shared by all instances. The map
 * is filled from app resources on the first getSiteImage call and is looked up by the site string.
 */
package com.belritra.android.beans.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belritra.android.R;
import com.belritra.android.beans.BaseBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductOnProvider extends BaseBean {

	/**
	 * Marker that Product.getLowestPrice returns when no listing has a positive price; the list
	 * adapter tests for it with equals.
	 */
	public static final double UNAVAILABLE_PRODUCT_PRICE = 9.99999999999999E12;
	
	private static final long serialVersionUID = -4979754785605800143L;
	public Long id;
	public ProductProvider provider;
	public String code;
	public String name;
	public String site;
	public String url;
	public String imageUrl;
	public String optionDescription;
	public Double price;
	public Date lastCheck;
	public List<Partner> partners = new ArrayList<Partner>();
	
	public static final Map<String, Drawable> siteImages = new HashMap<String, Drawable>();

	public Drawable getSiteImage(Context context) {
		// The map is filled only while it is empty, with four fixed site keys; any other site,
		// null included, yields null.
		if(siteImages.isEmpty())
			loadImages(context);
		return siteImages.get(site);
	}
	
	private void loadImages(Context context) {
		siteImages.put("amazon.com", context.getResources().getDrawable(R.drawable.seller_logo_amazon));
		siteImages.put("bestbuy.com", context.getResources().getDrawable(R.drawable.seller_logo_bestbuy));
		siteImages.put("bhphotovideo.com", context.getResources().getDrawable(R.drawable.seller_logo_bhphotovideo));
		siteImages.put("target.com", context.getResources().getDrawable(R.drawable.seller_logo_target));
	}

	@Override
	public String toString() {
		return "ProductOnProvider [id=" + id + ", provider=" + provider + ", code=" + code + ", name=" + name + ", url=" + url + ", imageUrl=" + imageUrl + ", optionDescription=" + optionDescription + ", price=" + price
				+ ", lastCheck=" + lastCheck    + "]";
	}
	

}
