/*
 * Trims log tags to their first 23 characters; shorter tags stay unchanged.
 */
package com.belritra.android.utils;

public class LoggerUtils {

		public static String getLoggerTag(String tagName) {
			return tagName.substring(0, tagName.length() <= 23 ? tagName.length() : 23);
		}
}
