/*
 * Sends form-encoded HTTP GET or POST requests through a lazily built, cached Apache client and
 * returns the status and body bytes in a small result holder. http gathers optional signed
 * identity parameters and caller name/value pairs into one map, turns them into a query string or
 * a form body, executes the request, and reads the body only on status 200. Failures are caught
 * and turned into a status message, so callers inspect the returned object instead of handling
 * exceptions. The nested MD5 helper produces the hex digest used as the security code.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.util.Log;

import com.taldetra.mob.android.scheduler.Logger;
import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Api utils for Android SDK.
 */
public class HttpUtils {
	/**
	 * Passed to getClientByUserAgent as the pool to build on; while null, a new thread-safe pool
	 * is created for the client.
	 */
	protected static ThreadSafeClientConnManager	androidConnectionManager	= null;
	/**
	 * Cached client: getAndroidClient stores the built client here, so later calls reuse it and
	 * its connection pool.
	 */
	protected static DefaultHttpClient				androidClient				= null;
	protected static ThreadSafeClientConnManager	mozillaConnectionManager	= null;
	protected static DefaultHttpClient				mozillaClient				= null;
	protected static DefaultHttpClient				redirectClient				= null;

	/**
	 * User agent sent by getAndroidClient, so each http call carries the SDK version from
	 * SchedulerConstants.
	 */
	private static String							ANDROID_SCHEDULER_USER_AGENT		= "Android (Scheduler/" + SchedulerConstants.SCHEDULER_SDK_VERSION + ")";
	/**
	 * Meta-data key read through MetaDataUtils for the apiKey parameter; when it is absent the
	 * fallback debug-api-key is sent.
	 */
	private static String							ANALYTICS_KEY				= "Scheduler.Analytics.apiKey";
	private static String							ANDROID_USER_AGENT			= "Android";
	private static String							MOZILLA_USER_AGENT			= "Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.9.1.4) Gecko/20091007 Firefox/3.5.4";

	// salt mixed into the security code
	private static final String						SECURITY_SALT				= "YOUR_SECURITY_SALT";

	/**
	 * Return the default http (apache) client for Android User Agent
	 */
	public static DefaultHttpClient getAndroidClient() {
		androidClient = getClientByUserAgent(androidConnectionManager, androidClient, ANDROID_SCHEDULER_USER_AGENT);
		return androidClient;
	}

	/**
	 * Return the default http (apache) client for Mozilla User Agent
	 */
	public static DefaultHttpClient getMozillaClient() {
		mozillaClient = getClientByUserAgent(mozillaConnectionManager, mozillaClient, MOZILLA_USER_AGENT);
		return mozillaClient;
	}

	/**
	 * Returns httpClient unchanged when it is non-null; otherwise builds a new client on cm. The
	 * result is not stored here, so callers must assign it to their cache slot, as both getters
	 * do.
	 */
	private static DefaultHttpClient getClientByUserAgent(ThreadSafeClientConnManager cm, DefaultHttpClient httpClient,
			String userAgent) {
		if (httpClient != null) {
			return httpClient;
		}
		HttpParams params = new BasicHttpParams();
		if (cm == null) {
			// At most 5 pooled connections, and 20000 ms limits for waiting on a pooled
			// connection, for reading and for connecting, so a silent server yields a
			// SocketTimeoutException after 20 s.
			ConnManagerParams.setMaxTotalConnections(params, 5);
			ConnManagerParams.setTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setTcpNoDelay(params, true);
			// Linger 0 closes sockets at once, and with stale checking off no connection check
			// runs before each request.
			HttpConnectionParams.setLinger(params, 0);
			HttpConnectionParams.setSocketBufferSize(params, 1024);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUserAgent(params, userAgent);
			// Registers plain and TLS socket factories on their default ports, so both http and
			// https URLs can be executed.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		}
		// Set outside the pool branch, so redirects are followed either way; when cm is supplied,
		// the timeouts and user agent above are not set on these params.
		HttpClientParams.setRedirecting(params, true);
		DefaultHttpClient result = new DefaultHttpClient(cm, params);
		return result;
	}

	/**
	 * Result of http: status stays 0 and response stays null when the request fails before a
	 * status arrives, and statusMessage then carries the caught error text.
	 */
	public static class HttpUtilsResponse {
		String	statusMessage;
		public byte[]	response	= null;
		public int		status		= 0;

		/**
		 * Throws instead of returning null when no body was read, which happens on any non-200
		 * status, with ignoreResponse, or after a caught failure; bytes are decoded with the
		 * platform default charset.
		 */
		public String getStringResponse() throws Exception {
			if (response == null) {
				throw new Exception("Empty response. Status [" + status + "] Message [" + statusMessage + "]");
			}
			String result = new String(response);
			return result;
		}

		/**
		 * Parses the whole body as one JSON object; any other body makes the JSONObject
		 * constructor throw.
		 */
		public JSONObject getJSONObjectResponse() throws Exception {
			String str = getStringResponse();
			JSONObject result = new JSONObject(str);
			return result;
		}
		
		public int getLength() {
			return (response==null)?0:response.length;
		}
		 
	}

	/**
	 * Perform an http GET request to url. It works by filling the params as QueryString. If post parameter is true,
	 * method uses POST http protocol, else GET.
	 * 
	 */
	public static HttpUtilsResponse http(Context context, String url, boolean post, Object... params) {
		// Sends no identity parameters because appId is null, and reads the response body.
		return http(context, null, null, post, false, url, params);
	}

	/**
	 * Perform an http GET request to url. It works by filling the params as QueryString. If post parameter is true,
	 * method uses POST http protocol, else GET.
	 * If appId is not null, the scheduler security parameters (apiKey, appId, userId, securityCode, ts) are added
	 * to the parameters list.
	 */
	public static HttpUtilsResponse http(Context context, String appId, String userId, boolean post,
                                         boolean ignoreResponse, String url, Object... params) {
		// Returned in every case; errors are recorded in it instead of being thrown.
		HttpUtilsResponse resultObj = new HttpUtilsResponse();
		HttpEntity entity = null;
		String dbgMethod = "GET";
		InputStream in = null;
		long start = System.currentTimeMillis();
		try {
			DefaultHttpClient cli = getAndroidClient();

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

			StringBuilder dbg = new StringBuilder(url).append("?");
			Map<String, String> mparams = new HashMap<String, String>();

			// add predefined scheduler parameters
			if (appId != null) {
				// securityCode is the MD5 hex of appId, userId, salt and timestamp joined
				// together, and ts sends that same timestamp. A null userId enters the join as the
				// text null, but is itself dropped from the request below.
				mparams.put("apiKey", MetaDataUtils.getString(context, ANALYTICS_KEY, "debug-api-key"));
				mparams.put("appId", appId);
				mparams.put("userId", userId);
				long ts = System.currentTimeMillis();
				mparams.put("securityCode", MD5.encode(appId+userId+SECURITY_SALT+ts));
				mparams.put("ts", String.valueOf(ts));
			}
			
			// add user - defined params
			if (params != null) {
				// params holds alternating names and values; only odd indexes are visited, each
				// paired with the element before it. For ("a", 1, "b", null, "c") only a=1 is
				// sent: b has a null value and the trailing c has no value. A caller name equal to
				// a security key replaces that value.
				for (int i = 0; i < params.length; i++) {
					if ((i % 2) > 0) {
						Object valueObj = params[i];
						if (valueObj != null) {
							mparams.put(params[i - 1].toString(), valueObj.toString());
						}
					}
				}
			}

			// HashMap iteration order is unspecified, so parameter order in the query or body can
			// vary; null values are skipped.
			for (String key : mparams.keySet()) {
				final String val = mparams.get(key);
				if (val != null) {
					// dbg only builds the POST log line and is never sent.
					dbg.append(key).append("=").append(URLEncoder.encode(val)).append("&");
					nvps.add(new NameValuePair() {
						@Override
						public String getValue() {
							return val;
						}

						@Override
						public String getName() {
							return key;
						}
					});
				}
			}

			HttpUriRequest req = null;
			if (post) {
				HttpPost reqPost = new HttpPost(url);
				req = reqPost;

				// POST sends the pairs as a UTF-8 application/x-www-form-urlencoded body to the
				// bare url.
				UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvps, "utf-8");
				reqPost.setEntity(uefe);
				
				dbgMethod = "POST";
				Log.d("taldetra-analytics", "POST " + dbg);
			} else {
				StringBuilder finalUrl = new StringBuilder(url);
				if (nvps != null && nvps.size() > 0) {
					String enc = URLEncodedUtils.format(nvps, "utf-8");
					// Uses & when url already has a query, e.g. p?x=1 with a=1 becomes p?x=1&a=1,
					// and ? otherwise.
					if (url.indexOf("?") < 0) {
						enc = "?" + enc;
					} else {
						enc = "&" + enc;
					}
					finalUrl.append(enc);
				}
				Log.d("taldetra-analytics", "GET " + finalUrl);
				req = new HttpGet(finalUrl.toString());
			}
			req.setHeader("Accept","*/*");

			HttpResponse res = cli.execute(req);
			entity = res.getEntity();
			
			int status = res.getStatusLine().getStatusCode();
			resultObj.status = status;
			
			// Any non-200 status, other 2xx codes included, is logged through Logger and leaves
			// response null.
			if (status != HttpStatus.SC_OK) {
				Logger.log(context,"Http Status: " + status, System.currentTimeMillis(), System.currentTimeMillis(), 0, 0);
			}

			if (status == HttpStatus.SC_OK && !ignoreResponse) {
				in = entity.getContent();
				byte[] data = null;
				byte[] buffer = new byte[512];
				FastByteArrayOutputStream dataStream = new FastByteArrayOutputStream();
			    int len;
			    // Reads in 512-byte chunks until read returns -1 (or 0), collecting the whole body
			    // in memory.
			    while((len = in.read(buffer))>0) {
			    	dataStream.write(buffer, 0, len);
			    }
			    dataStream.flush();
			    data = dataStream.toByteArray();
			    resultObj.response = data;
			    dataStream.close();
			    in.close();
			    in=null;
			    // The declared length from getContentLength is -1 when the server sends none, so
			    // the two numbers may differ.
			    Log.d("taldetra-analytics", "fetched "+dbgMethod+" ["+url+"]: download["+resultObj.getLength()+"] from["+entity.getContentLength()+ "] in "+(System.currentTimeMillis()-start)+"ms");
			}
		} catch (SocketTimeoutException se) {
			// Both socket cases get a timeout message and, unlike IOException, are not logged.
			resultObj.statusMessage = "Network timeout:" + se.getMessage();
		} catch (SocketException se) {
			resultObj.statusMessage = "Network timeout:" + se.getMessage();
		} catch (IOException se) {
			resultObj.statusMessage = "Connection error:" + se.getMessage();
			Log.w("taldetra", "Error executing " + url, se);
		} catch (Exception e) {
			// Also catches runtime errors, such as the IllegalArgumentException HttpGet throws for
			// a malformed url.
			resultObj.statusMessage = "Error, please retry later: " + e.getMessage();
			Log.e("taldetra", "Error executing API " + url);
		} finally {
		    // Closing the stream and consuming the entity hands the connection back to the pool,
		    // also on error and when the body was skipped; failures while closing are ignored.
		    if (entity!=null) {
			    try {
			    	if (in!=null) in.close();
			    	entity.consumeContent();
			    } catch (IOException e2) {
			    }
		    }
		}
		return resultObj;
	}

    public static class MD5 {

        /**
         * Turn byte array into hexidecimal string
         */
        public static String asHex(byte[] digested) {
            StringBuilder resultb = new StringBuilder();
            for (byte element : digested) {
                int decValue;
                if (element >= 0) {
                    decValue = element;
                } else {
                    decValue = 256 + element;
                }
                String hexVal =  Integer.toHexString(decValue);
                if (hexVal.length() == 1) hexVal = "0" + hexVal;
                resultb.append(hexVal);
            }
            return resultb.toString();
        }

        /**
         * Returns null for null input or when MD5 is unavailable; the text becomes bytes in the
         * platform default charset.
         */
        public static String encode(String text) {
            String result = null;
            try {
                if (text != null) {
                    byte[] buf = text.getBytes();
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    digest.update(buf);
                    result = asHex(digest.digest());
                }
            } catch (NoSuchAlgorithmException e) {
            }
            return result;
        }
    }
}
