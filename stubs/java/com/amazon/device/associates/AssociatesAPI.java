// Stand-in for the Amazon Associates SDK: entry point that hands out the store stand-in
// (ShoppingService), which answers as a store where nothing can be bought in the app.
package com.amazon.device.associates;

import android.content.Context;

public final class AssociatesAPI {

	private static ShoppingService shoppingService;

	private AssociatesAPI() {
	}

	public static void initialize(Config config) {
		shoppingService = new ShoppingService();
	}

	/** Null before initialize(). */
	public static ShoppingService getShoppingService() {
		return shoppingService;
	}

	public static class Config {
		// The stand-in store has no account to open with the app key.
		public Config(String appKey, Context context) {
		}
	}
}
