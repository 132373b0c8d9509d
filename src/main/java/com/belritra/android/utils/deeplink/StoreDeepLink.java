package com.belritra.android.utils.deeplink;

import android.content.Context;

/**
 * A store-specific converter. AmazonDeepLink returns null when a URL cannot be converted.
 */
public interface StoreDeepLink {
	/**
	 * @param ctx
	 *            Application context (Activity is also okay)
	 * @return Whether the deep link is available (if a certain app handles the deep link)
	 */
	boolean isAvailable(Context ctx);

	/**
	 * @param url
	 *            The source URL to be transformed to a deep link URL
	 * @return The deep link URL
	 */
	String getDeepLink(String url);
}
