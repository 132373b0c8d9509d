/*
 * Holds the logged-in user's session in static fields: the Google account name and person, the
 * Facebook session and user, the server token, user name and email. A user counts as logged in
 * only with a token plus either a Google account name or an open active Facebook session. logout
 * closes the Facebook session, clears the Google default account, disconnects the shared Google
 * client, nulls every field, and starts LoginActivity with CLEAR_TOP, recording the calling
 * activity's class as the one to return to after login.
 */
package com.belritra.android;

import android.app.Activity;
import android.content.Intent;

import com.belritra.android.beans.BaseBean;
import com.belritra.android.utils.PreferencesUtils;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.Serializable;

public class DeoSession implements Serializable {

    private static final long serialVersionUID = -4828543452434L;

    public static String googleAccountName = null;
    public static Person googlePerson = null;
    public static Session facebookSession;

    public static String token;
    public static String userName;
    public static String email;
    public static GraphUser facebookUser;

    private DeoSession() {
    }

    /**
     * Keeps the stored last login provider and email.
     */
    public static void logout(final Activity activity) {
        logout(activity, false);
    }

    public static void logout(final Activity activity, final boolean clearLoginDetails) {

        // Only with clearLoginDetails are the stored last login provider and email erased from
        // preferences.
        if (clearLoginDetails) {
            PreferencesUtils.setLastLoginProvider(activity, null);
            PreferencesUtils.setEmailLogged(activity, null);
        }

        // Checked before facebookSession is nulled below, since isFacebookLogged needs it
        // non-null.
        if (isFacebookLogged()) {
            Session.getActiveSession().close();
            Session.setActiveSession(null);
        }

        if (LoginActivity.googleLoginClient != null) {
            // Each Google step has its own catch, so a failure clearing the account still lets
            // disconnect run, and neither failure stops the logout.
            try {
                Plus.AccountApi.clearDefaultAccount(LoginActivity.googleLoginClient);
            }
            catch (final Throwable ignore) {
                // ignore
            }
            try {
                LoginActivity.googleLoginClient.disconnect();
            }
            catch (final Throwable ignore) {
                // ignore
            }
            LoginActivity.googleLoginClient = null;
        }

        token = null;
        facebookSession = null;
        facebookUser = null;
        email = null;
        userName = null;
        googleAccountName = null;
        googlePerson = null;

        final Intent intent = new Intent(activity, LoginActivity.class);
        // Set before starting the login screen so that login can return the user to the activity
        // that logged out.
        LoginActivity.activityToGoAfterLogin = activity.getClass();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static boolean isFacebookLogged() {
        // Needs both the stored session reference and an open active session; closing or replacing
        // the active session alone makes this false.
        return facebookSession != null && Session.getActiveSession() != null && Session.getActiveSession().isOpened();
    }

    public static boolean isGoogleLogged() {
        return googleAccountName != null;
    }

    public static boolean isLogged() {
        // A social identity without a server token, as after logout nulls it, is not logged in.
        return (isFacebookLogged() || isGoogleLogged()) && token != null;
    }

    public static String getFacebookEmail() {
        // Null when Facebook is not logged in or the user object has not been set; otherwise the
        // Graph user's email property.
        return !isFacebookLogged() || facebookUser == null ? null : (String) facebookUser.getProperty("email");
    }

    public static String getGoogleEmail() {
        return googleAccountName;
    }

    public static boolean isPermissionDeniedOnWsRequest(final BaseBean baseBean) {
        // A token timeout is treated the same as permission denied. A null bean, left by a failed
        // request, or a null errorCode gives false.
        return baseBean != null && baseBean.errorCode != null
                && (baseBean.errorCode.intValue() == ExceptionCodes.PERMISSION_DENIED || baseBean.errorCode.intValue() == ExceptionCodes.TOKEN_TIMEOUT);
    }
}
