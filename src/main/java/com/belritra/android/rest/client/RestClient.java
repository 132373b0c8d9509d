/*
 * Lazily builds one shared Retrofit adapter and hands out cached proxies for the user and product
 * APIs. Each getter builds the adapter on first use, taking the endpoint and log level from
 * PreferencesUtils, then creates its proxy once and reuses it.
 */
package com.belritra.android.rest.client;

import android.content.Context;

import com.belritra.android.utils.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class RestClient {
	/**
	 * Public so other code can read and write dates in the same pattern the adapter uses, with a
	 * numeric zone offset such as +0100.
	 */
	public final static Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
	
	private final static GsonConverter gsonConverter = new GsonConverter(GSON);

	private static RestAdapter restAdapter;
	
	private static UserService userService;
	private static ProductService productService;
	
	
	/**
	 * Synchronized and rechecked so concurrent first calls build only one adapter. Server URL and
	 * development mode are read only here, so later preference changes are not picked up by this
	 * class.
	 */
	private synchronized static void buildAdapter(Context context) {
		if (restAdapter == null) {

			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);
			okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
			okHttpClient.setWriteTimeout(120, TimeUnit.SECONDS);

			restAdapter = new RestAdapter.Builder()
					.setEndpoint(PreferencesUtils.getServerUrl(context))
					.setClient(new OkClient(okHttpClient))
					.setConverter(gsonConverter)
					.setLogLevel(PreferencesUtils.isDevelopmentMode(context)?RestAdapter.LogLevel.FULL:RestAdapter.LogLevel.NONE).build();
		
		}
	}

	public static UserService getUserService(Context context) {
		if (restAdapter == null) buildAdapter(context);
		if (userService == null) userService = restAdapter.create(UserService.class);
		return userService;
	}

	public static ProductService getProductService(Context context) {
		if (restAdapter == null) buildAdapter(context);
		if (productService == null) productService= restAdapter.create(ProductService.class);
		return productService;
	}

}
