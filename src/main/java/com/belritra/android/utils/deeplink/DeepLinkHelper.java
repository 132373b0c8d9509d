package com.belritra.android.utils.deeplink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public abstract class DeepLinkHelper {

	/**
	 * @param uri
	 *            A deep link URI starting with any protocol
	 * @param ctx
	 *            Application context (Activity is also okay)
	 * @return true if the URI can be resolved by the application
	 */
	public static boolean isCallable(String uri, Context ctx) {
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which an
		// implicit startActivity needs.
		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * @param url
	 *            A URL starting with any protocol
	 * @return Domain name of the URL
	 */
	public static String getDomain(String url) {
		String domain = null;
		try {
			URI uri = new URI(url);
			// The host is compared as written, without lowercasing. It is null for a URI with no
			// host, as it is on a syntax error.
			domain = uri.getHost();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return domain;
	}

	/**
	 * @param url
	 *            A complete URL
	 * @return The part after the protocol scheme
	 */
	public static String removeProtocol(String url) {
		String result = null;
		try {
			URI uri = new URI(url);
			String ProtocolWithScheme = uri.getScheme() + "://";
			result = url.substring(ProtocolWithScheme.length());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}
}
