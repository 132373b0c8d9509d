/*
 * Receives every shopping SDK callback through one shared instance, logs it when debug logging is
 * enabled for its tag, and forwards it to an optional local listener. Only the service-status
 * callback changes state: it marks the SDK as initialized and caches the user id and whether
 * receipts can be fetched. Callers should read those getters only after that response has arrived.
 * All state lives in static fields, so the instance and its setters share it process-wide, and
 * registering a local listener replaces the previous one.
 */
package com.belritra.android;

import android.content.Context;
import android.util.Log;

import com.amazon.device.associates.PurchaseResponse;
import com.amazon.device.associates.ReceiptsResponse;
import com.amazon.device.associates.SearchByIdResponse;
import com.amazon.device.associates.SearchResponse;
import com.amazon.device.associates.ServiceStatusResponse;
import com.amazon.device.associates.ShoppingListener;
import com.belritra.android.utils.LoggerUtils;

public class AmazonPurchasingListener implements ShoppingListener {

    private static final String TAG = LoggerUtils.getLoggerTag(AmazonPurchasingListener.class.getSimpleName());

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final AmazonPurchasingListener INSTANCE = new AmazonPurchasingListener();

    private static Context context = null;
    private static boolean isSDKInitialized = false;
    private static boolean errorOnInitialize = false;
    private static String userId = null;
    /**
     * Stays false until a service-status response reports that receipts may be requested.
     */
    private static boolean canGetReceipts = false;
    /**
     * Receives each callback after this class has handled it; when null, callbacks are only logged
     * and, for service status, recorded.
     */
    private static ShoppingListener localListener = null;

    private AmazonPurchasingListener() {
    }

    public static AmazonPurchasingListener getInstance() {

        return INSTANCE;
    }

    public void setContext(final Context appContext) {
        context = appContext;
    }

    public void setLocalListener(final ShoppingListener listener) {
        localListener = listener;
    }

    public boolean isSDKInitialized() {
        return isSDKInitialized;
    }

    public boolean isErrorInitialized() {
        return errorOnInitialize;
    }

    /**
     * Lets outside code record an initialization failure; this class never sets it otherwise, and
     * it is independent of isSDKInitialized.
     */
    public void setErrorInitialized(final boolean isErrorInitialized) {
        errorOnInitialize = isErrorInitialized;
    }

    public String getUserId() {
        return userId;
    }

    public boolean canGetReceipts() {
        return canGetReceipts;
    }

    @Override
    public void onServiceStatusResponse(final ServiceStatusResponse response) {

        // Building the log string is skipped unless DEBUG logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onServiceStatusResponse: " + response);
        }

        isSDKInitialized = true;
        // Cleared first so that a response without user data does not leave an earlier user's id
        // behind.
        userId = null;
        if (response.getUserData() != null) {
            userId = response.getUserData().getUserId();
        }
        canGetReceipts = response.canGetReceipts();

        // State is updated before forwarding, so the local listener can already read the new
        // values through the getters.
        if (localListener != null) {
            localListener.onServiceStatusResponse(response);
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onPurchaseResponse: " + response);
        }

        if (localListener != null) {
            localListener.onPurchaseResponse(response);
        }
    }

    @Override
    public void onReceiptsResponse(final ReceiptsResponse response) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onReceiptsResponse: " + response);
        }

        if (localListener != null) {
            localListener.onReceiptsResponse(response);
        }
    }

    @Override
    public void onSearchByIdResponse(final SearchByIdResponse response) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onSearchByIdResponse: " + response);
        }

        if (localListener != null) {
            localListener.onSearchByIdResponse(response);
        }
    }

    @Override
    public void onSearchResponse(final SearchResponse response) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onSearchResponse: " + response);
        }

        if (localListener != null) {
            localListener.onSearchResponse(response);
        }
    }

}
