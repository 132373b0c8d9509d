package com.belritra.android.utils.deeplink;

import android.content.Context;

public class AmazonDeepLink implements StoreDeepLink {

	@Override
	public boolean isAvailable(Context ctx) {
		return DeepLinkHelper.isCallable("com.amazon.mobile.shopping://www.amazon.com/", ctx);
	}

	// Strips the dp/ and gp/offer-listing/ prefixes; only a bare 10-character ASIN is left for product pages.
	@Override
	public String getDeepLink(String url) {
		String withoutProtocol = DeepLinkHelper.removeProtocol(url);
		if (withoutProtocol == null) {
			return null;
		}
		String amzId = withoutProtocol.replace("www.amazon.com/dp/", "").replace("www.amazon.com/gp/offer-listing/", "");
		if (amzId.length() == 10) {
			return "com.amazon.mobile.shopping://www.amazon.com/products/" + amzId;
		}
		return null;
	}

}
