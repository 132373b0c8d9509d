package com.belritra.android.utils;

import android.util.Log;

import org.jsoup.Jsoup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches the pages the Deo server asks for, as they are served.
 */
public class HtmlParser {

	private static final String TAG = LoggerUtils.getLoggerTag(HtmlParser.class.getSimpleName());

	/**
	 * @return the page's HTML, or null once all tries failed
	 */
	public static String fetchHTML(String url, int tries) {
		for (int i = 1; i <= tries; i++) {
			try {
				return Jsoup.connect(url).maxBodySize(0).execute().body();
			} catch (Exception e) {
				Log.w(TAG, "Try " + i + " of " + tries + " fetching " + url + " failed: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Fetches the pages on up to the given number of threads.
	 *
	 * @return the pages in the order of the urls, or null when any of them failed
	 */
	public static List<String> fetchHTML(List<String> urls, final int tries, int threads) {
		List<Callable<String>> fetches = new ArrayList<Callable<String>>();
		for (final String url : urls) {
			fetches.add(new Callable<String>() {
				public String call() {
					return fetchHTML(url, tries);
				}
			});
		}
		ExecutorService executor = Executors.newFixedThreadPool(threads);
		try {
			List<String> result = new ArrayList<String>();
			for (Future<String> page : executor.invokeAll(fetches)) {
				String html = page.get();
				if (html == null) {
					return null;
				}
				result.add(html);
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, "Error fetching " + urls + ": " + e.getMessage(), e);
			return null;
		} finally {
			executor.shutdown();
		}
	}
}
