package com.belritra.android.utils.deeplink;

import java.util.HashMap;
import java.util.Map;

public class StoreDeepLinkFactory {
	private static final Map<String, StoreDeepLink> deepLinkImpls;

	static {
		// Keys must equal the URI host exactly, so each host spelling needs its own entry. Both
		// share one instance.
		deepLinkImpls = new HashMap<String, StoreDeepLink>();
		StoreDeepLink store = new AmazonDeepLink();
		deepLinkImpls.put("amazon.com", store);
		deepLinkImpls.put("www.amazon.com", store);
	}

	/**
	 * @param url
	 *            shopping store URL
	 * @return StoreDeepLink instance if specified store URL is supported
	 */
	public static StoreDeepLink getStoreDeepLink(String url) {
		String domain = DeepLinkHelper.getDomain(url);
		// Unparseable URLs, hostless URLs and unknown hosts all give null.
		return domain != null ? deepLinkImpls.get(domain) : null;
	}
}
