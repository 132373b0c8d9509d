/*
 * Retrofit interface with one blocking call that posts a resolver filter and returns the parsed
 * resolver result.
 */
package com.belritra.android.rest.client;

import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.ResolverResult;

import retrofit.http.Body;
import retrofit.http.POST;

public interface ProductService {
	
	// RESOLVER
	
	@POST("/api/rest/product/resolveS3")
	ResolverResult resolve(@Body ResolverFilter filter);

}
