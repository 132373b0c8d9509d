/*
 * Retrofit interface for logging in and for listing, adding, removing and marking tracked
 * products. Every call except login sends the session token in a "token" header.
 */
package com.belritra.android.rest.client;

import com.belritra.android.beans.AuthToken;
import com.belritra.android.beans.DeoList;
import com.belritra.android.beans.SuccessResponse;
import com.belritra.android.beans.filters.UserProductTrackBean;
import com.belritra.android.beans.model.User;
import com.belritra.android.beans.model.UserProductTrack;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface UserService {
	
	// USER
	
	@POST("/api/rest/user/login")
	@Headers("Content-Type: application/json; charset=UTF-8")
	AuthToken login(@Body User user);
	
	// USER PRODUCT TRACK

	@GET("/api/rest/user/track")
	DeoList <UserProductTrack> track(
			@Header("token") String token,
			@Query("productPartialName") String productPartialName,
			@Query("id") Long id, // trackId
			@Query("loadAllData") Boolean loadAllData);

	/**
	 * Same path as the GET overload; the track bean is sent as a JSON body.
	 */
	@POST("/api/rest/user/track")
	@Headers("Content-Type: application/json; charset=UTF-8")
	SuccessResponse track(@Header("token") String token, @Body UserProductTrackBean userProductTrackBean);
	
	/**
	 * Track id and bought flag travel as query parameters; trackId is primitive, so it is always
	 * sent, while a null bought is left out of the URL.
	 */
	@DELETE("/api/rest/user/removeTrack")
	@Headers("Content-Type: application/json; charset=UTF-8")
	SuccessResponse removeTrack(@Header("token") String token,
			@Query("trackId") long trackId,
			@Query("bought") Boolean bought);
	
	/**
	 * Also takes its arguments in the query string rather than the body.
	 */
	@POST("/api/rest/user/trackBought")
	@Headers("Content-Type: application/json; charset=UTF-8")
	SuccessResponse trackBought(@Header("token") String token,
			@Query("trackId") long trackId,
			@Query("bought") Boolean bought);

}
