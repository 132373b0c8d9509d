/*
 * Handles push messages delivered by a wakeful receiver. The extras of each regular message are
 * parsed into a track id, reached flag, product name, price and user email, then posted as a
 * notification. The notification is dropped unless the message's email matches the stored
 * logged-in email, ignoring case and surrounding spaces. A reached price opens
 * PriceReachedActivity, otherwise ItemDetailActivity, each given the track id. The receiver's wake
 * lock is released in a finally block whether or not parsing or posting succeeds.
 */
package com.belritra.android;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.PreferencesUtils;
import com.belritra.android.utils.UiUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    private static final String TAG = LoggerUtils.getLoggerTag(GcmIntentService.class.getSimpleName());

    public GcmIntentService() {
        // The name labels the worker thread IntentService creates; intents are handled one at a
        // time on it.
        super("DEOGcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The type separates regular messages from the other kinds GCM may deliver, such as
        // deleted-messages or send-error notices.
        final String messageType = gcm.getMessageType(intent);

        try {
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                // Only regular messages are handled; other message types are ignored.
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    // Long.valueOf and Double.valueOf throw on a missing or malformed value; the
                    // exception escapes after the finally block releases the wake lock.
                    final Long trackId = Long.valueOf(extras.getString("itemTrackedId"));
                    // Boolean.valueOf gives false for anything but a case-insensitive "true",
                    // including a missing extra.
                    final Boolean reached = Boolean.valueOf(extras.getString("itemTrackedReached"));
                    final String name = extras.getString("itemTrackedName");
                    final Double price = Double.valueOf(extras.getString("itemTrackedPrice"));
                    final String email = extras.getString("userEmail");

                    // Put the message into a notification and post it.
                    sendNotification(email, trackId, price, name, reached, this);
                }
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Put the message into a notification and post it.
     */
    @SuppressLint("DefaultLocale")
    static void sendNotification(final String email, final Long trackId, final Double price, final String name, final boolean reached, final Context context) {

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Checks run in order: no stored logged-in email, then no email in the message, then a
        // mismatch; each drops the notification with a debug log.
        final String emailLogged = PreferencesUtils.getEmailLogged(context);
        if (emailLogged == null) {
            Log.d(TAG, "Email not sent, discarding notification " + "trackId: " + trackId + ", trackName: " + name);
            return;
        }
        if (email == null) {
            Log.d(TAG, "User not logged on DEO, discarding notification " + "trackId: " + trackId + ", trackName: " + name);
            return;
        }
        if (!email.trim() //
                .toLowerCase() //
                .equals(emailLogged.trim() //
                        .toLowerCase()) //
        ) {
            Log.d(TAG, "Email does not match user logged on DEO, discarding notification " + "trackId: " + trackId + ", trackName: " + name);
            return;
        }

        String priceStr;
        // FIXME talvez precise tratar aqui quando o price losta for menor que zero (provavelmente significa erro no resolver)
        if (price.equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
            priceStr = context.getResources().getString(R.string.currently_unavailable);
        }
        else {
            priceStr = UiUtils.formatDecimal(price);
        }

        Intent notificationIntent;
        String message;
        String messageTitle;
        if (reached) {
            notificationIntent = new Intent(context, PriceReachedActivity.class);
            notificationIntent.putExtra("PriceReachedActivity_EXTRA_ITEM_REACHED_ID", trackId.longValue());
            message = context.getResources().getString(R.string.notification_price_reached, name, priceStr);
            messageTitle = context.getResources().getString(R.string.price_reached_notification_title);
        }
        else {
            notificationIntent = new Intent(context, ItemDetailActivity.class);
            notificationIntent.putExtra("ItemDetailActivity_EXTRA_ITEM_TO_DETAIL_ID", trackId.longValue());
            message = context.getResources().getString(R.string.notification_price_not_reached, name, priceStr);
            messageTitle = context.getResources().getString(R.string.price_not_reached_notification_title);
        }
        // Using the track id as request code with FLAG_UPDATE_CURRENT gives each track its own
        // PendingIntent and refreshes its extras when the same track notifies again; intValue
        // keeps only the low 32 bits of larger ids.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, trackId.intValue() /* requestCode */, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context) //
                .setSmallIcon(R.drawable.ic_launcher) // FIXME set a notification picture
                .setContentTitle(messageTitle) //
                .setTicker(message) //
                .setWhen(0) //
                .setContentText(message) //
                .setStyle(new NotificationCompat.BigTextStyle() //
                        .bigText(message)) //
                .setContentIntent(contentIntent);
        final Notification notification = mBuilder //
                .build();
        // Make this notification automatically dismissed when the user touches it -> FLAG_AUTO_CANCEL.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Tag and id together identify the notification, so a later message for the same track
        // replaces the earlier one instead of adding another.
        mNotificationManager.notify("DEO - " + trackId, trackId.intValue(), notification);
    }
}
