/*
 * Signs the user in with Facebook or Google, registers that identity with the backend through the
 * REST client, and then opens the next activity. onResume either shows the two login buttons or,
 * when a provider from an earlier login is stored, starts that provider's flow without a tap. Each
 * flow does its network work on a background thread and reports a Status ordinal to a Handler. The
 * handler then navigates on LOGGED or shows a message, and it dismisses the shared progress
 * dialog. Static fields hold the Google client, the last failed connection result, the progress
 * dialog, the target activity and the login activities to close after success.
 */
package com.belritra.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belritra.android.beans.AuthToken;
import com.belritra.android.beans.model.ExternalService;
import com.belritra.android.beans.model.NotificationServiceType;
import com.belritra.android.beans.model.User;
import com.belritra.android.beans.model.UserExternalIdentification;
import com.belritra.android.beans.model.UserNotification;
import com.belritra.android.beans.model.UserStatus;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.PreferencesUtils;
import com.belritra.android.utils.UiUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import retrofit.RetrofitError;

public class LoginActivity extends ParentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	private static final String TAG = LoggerUtils.getLoggerTag(LoginActivity.class
			.getSimpleName());
	
	private Button btnFacebookLogin;
	private SignInButton btnGoogleLogin;
	/**
	 * Static, so the background thread started in onConnected and the callbacks in
	 * onActivityResult all see the client that the latest loginGoogle call built.
	 */
	static GoogleApiClient googleLoginClient;
	/**
	 * Set by onConnectionFailed. The next loginGoogle call starts its resolution, and it is
	 * cleared after a successful resolution or a failed resolution send.
	 */
	private static ConnectionResult googleLoginConnectionResult;
	private static final String GCM_PROJECT_NUMBER="YOUR_GCM_PROJECT_NUMBER";
	/**
	 * Request code passed to startResolutionForResult; onActivityResult acts on Google results
	 * only when this code comes back.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Static and recreated in every onCreate, so it refers to the dialog of the most recently
	 * created instance; both handlers dismiss it whatever the outcome.
	 */
	private static ProgressDialog loginProgressDialog;
	
	/**
	 * Selects which provider receives activity results in onActivityResult; onResume resets it to
	 * null before any new flow starts.
	 */
	private ExternalService currentLoginProvider=null;
	
	/**
	 * Each instance adds itself in onCreate, and finishLoginsActivity finishes and clears them all
	 * once a login succeeds.
	 */
	private static List<LoginActivity> toClose = new ArrayList<LoginActivity>();

	private static boolean isGooglePlayAvailable(Context context) {
		int status=GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// SERVICE_UPDATING counts as available along with SUCCESS; any other status hides the
		// Google button and skips GCM registration.
		return status==ConnectionResult.SUCCESS || status==ConnectionResult.SERVICE_UPDATING;
	}
	
	/**
	 * Created in loginFaceBook on the calling thread, so messages are handled there; msg.what
	 * carries a Status ordinal sent by the background login thread.
	 */
	static class HandleLoginFacebook extends Handler {

		LoginActivity loginActivity;

		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what==Status.LOGGED.ordinal()){
				Intent i = new Intent(loginActivity, activityToGoAfterLogin);
				// CLEAR_TOP plus NEW_TASK make the target activity the root of its task, with no
				// login screen beneath it.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				loginActivity.startActivity(i);
				loginActivity.finish();
				// Besides this instance, finishes every other LoginActivity still registered in
				// toClose.
				finishLoginsActivity();
			}else{
				if(msg.what==Status.UNAVAILABLE_SERVER_DEO.ordinal()){
					UiUtils.longMessage(loginActivity,
							loginActivity.getResources().getString(R.string.deo_unavailable));
				}else if(msg.what==Status.PERMISSION_DENIED_FACEBOOK.ordinal()){
					UiUtils.longMessage(loginActivity,
							loginActivity.getResources().getString(R.string.login_facebook_denied));
				}else{
					UiUtils.longMessage(loginActivity,
							loginActivity.getResources().getString(R.string.deo_login_error));
				}
			}
			if(loginProgressDialog.isShowing())
				loginProgressDialog.dismiss();
		}
	}
	
	/**
	 * Same dispatch as the Facebook handler, except the success intent lacks
	 * FLAG_ACTIVITY_NEW_TASK and a Google denial shows its own message.
	 */
	static class HandleLoginGoogle extends Handler {

		LoginActivity loginActivity;

		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what==Status.LOGGED.ordinal()){
				Intent i = new Intent(loginActivity, activityToGoAfterLogin);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginActivity.startActivity(i);
				loginActivity.finish();
				finishLoginsActivity();
			}else{
				if(msg.what==Status.UNAVAILABLE_SERVER_DEO.ordinal()){
					UiUtils.longMessage(loginActivity,
							loginActivity.getResources().getString(R.string.deo_unavailable));
				}else if(msg.what==Status.PERMISSION_DENIED_GOOGLE.ordinal()){
					UiUtils.longMessage(loginActivity,
							loginActivity.getResources().getString(R.string.login_gmail_denied));
				}else{
					UiUtils.longMessage(loginActivity,
							loginActivity.getResources().getString(R.string.deo_login_error));
				}
			}
			if(loginProgressDialog.isShowing())
				loginProgressDialog.dismiss();
		}
	}

	/**
	 * Shared by both handlers as the destination after login; onResume falls back to MainActivity
	 * when it is null.
	 */
	static Class<? extends Activity> activityToGoAfterLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here so a later successful login can finish this instance too.
		toClose.add(this);
		setContentView(R.layout.activity_login);
		
		getActionBar().hide();
		
		btnFacebookLogin = (Button) findViewById(R.id.btnLoginFacebook);
		// Both buttons start hidden; onResume reveals them only when no earlier provider is
		// stored, so an automatic login never shows them.
		btnFacebookLogin.setVisibility(View.INVISIBLE);
		btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginFaceBook();
			}
		});
		
		btnGoogleLogin = (SignInButton) findViewById(R.id.sign_in_button);
		btnGoogleLogin.setVisibility(View.INVISIBLE);
		btnGoogleLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				loginGoogle();
			}
		});
		
		// Replace the label of the Google sign-in button with the localized text
		for (int i = 0; i < btnGoogleLogin.getChildCount(); i++) {
	        View v = btnGoogleLogin.getChildAt(i);
	        if (v instanceof TextView) {
	        	TextView tv = (TextView) v;
	            tv.setText(getResources().getString(R.string.button_login_with_google));
	            break;
	        }
	    }
		
		loginProgressDialog = new ProgressDialog(LoginActivity.this);
		// Not cancelable, so the user cannot dismiss it while a background login thread is
		// running; only the handlers and the failure paths close it.
		loginProgressDialog.setCancelable(false);
		loginProgressDialog.setMessage(getResources().getString(R.string.signing_in));
	};
	
	@Override
	protected void onResume() {
		super.onResume();

		if(!internetAvailable){
			// When internetAvailable is false, the activity closes without trying any login.
			finish();
		}else{
			if(activityToGoAfterLogin==null)
				activityToGoAfterLogin=MainActivity.class;
			
			currentLoginProvider = null;
			if(!DeoSession.isLogged()){
				ExternalService lastProvider = PreferencesUtils.getLastLoginProvider(this);
				if(lastProvider==null){
					btnFacebookLogin.setVisibility(View.VISIBLE);
					btnGoogleLogin.setVisibility(
						isGooglePlayAvailable(getApplicationContext()) ? View.VISIBLE : View.INVISIBLE );
				}else{				
					// Example: a stored GOOGLE provider shows the dialog and calls loginGoogle
					// directly; a stored value matching neither provider leaves the dialog up and
					// starts no flow.
					if(!loginProgressDialog.isShowing())
						loginProgressDialog.show();
					if(lastProvider.equals(ExternalService.FACEBOOK)){
						loginFaceBook();
					}else if(lastProvider.equals(ExternalService.GOOGLE)){
						loginGoogle();
					}
				}
			}

		}
	}
	
	private void loginFaceBook(){
		
		currentLoginProvider=ExternalService.FACEBOOK;
		
		if(!loginProgressDialog.isShowing())
			loginProgressDialog.show();
		
		Session session = Session.getActiveSession();
		// A new session is needed when none is active or the active one is closed, because a
		// closed session cannot be reopened.
		if(session==null||session.getState().isClosed()){
			Session newSession = new Session.Builder(this).build();
			Session.setActiveSession(newSession);
		}
		
		final HandleLoginFacebook handler = new HandleLoginFacebook();
		handler.loginActivity=this;
		
		new Thread() {
			public void run() {
				// Capacity 1 means only the first offered status is kept; later offers from
				// repeated callbacks return false and are dropped, so take sees one result.
				final BlockingQueue<Status> loginBlocking = new ArrayBlockingQueue<Status>(1);
				// allowLoginUI is true so the Facebook login screen may appear; a null return is
				// treated as a denial below.
				Session session = Session.openActiveSession(LoginActivity.this, true, Arrays.asList("public_profile","email"), new Session.StatusCallback() {
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
						if(session.isOpened()){
							Request.newMeRequest(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									if (user!=null) {
										DeoSession.facebookSession=session;
										DeoSession.facebookUser=user;
										// When the profile has no email property, an address is
										// built from the Facebook user id so the backend still
										// receives an email.
										DeoSession.email = user.getProperty("email")!=null?user.getProperty("email").toString():user.getId()+"@app-user.example";
										loginBlocking.offer(Status.LOGGED);
									} else {
										loginBlocking.offer(Status.PERMISSION_DENIED_FACEBOOK);
									}
								}
							}).executeAsync();
						}else if(state.isClosed()){
							loginBlocking.offer(Status.PERMISSION_DENIED_FACEBOOK);
						}
					}
				});
				Status loginStatus=null;
				try{
					if(session==null){
						loginStatus = Status.PERMISSION_DENIED_FACEBOOK;
					}else{
						// Blocks this background thread until the status callback or the Graph
						// request offers a result.
						loginStatus = loginBlocking.take();
					}
					// Only a successful Facebook login contacts the backend, whose result replaces
					// the status sent to the handler.
					if(loginStatus==Status.LOGGED){
						loginStatus = loginOnDeo(
								DeoSession.facebookUser.getId()
								,DeoSession.email
								,DeoSession.facebookUser.getName()
								,ExternalService.FACEBOOK
								,Session.getActiveSession().getAccessToken());
					}
				}catch (InterruptedException e) {
					// An interrupted wait is reported as a backend permission denial.
					loginStatus = Status.PERMISSION_DENIED_DEO;
				}
				handler.sendEmptyMessage(loginStatus.ordinal());
			};
		}.start();
	};
	
	private void loginGoogle(){
		Plus.PlusOptions plusOptions = new Plus.PlusOptions.Builder()
			.addActivityTypes("http://schemas.google.com/AddActivity").build();
		// Each call builds a fresh client and replaces the static one, so callbacks from an older
		// client may still arrive.
		LoginActivity.googleLoginClient = new GoogleApiClient.Builder(this, this, this)
			.addApi(Plus.API,plusOptions)
			.addScope(Drive.SCOPE_FILE)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this).build();
		
		currentLoginProvider=ExternalService.GOOGLE;

		if (!loginProgressDialog.isShowing() && !isFinishing())
			loginProgressDialog.show();
		// connect is asynchronous; onConnected or onConnectionFailed runs later.
		LoginActivity.googleLoginClient.connect();
		// A result stored from an earlier failure launches its resolution screen now; if that
		// cannot be sent, the result is forgotten and the client reconnects.
		if(googleLoginConnectionResult!=null){
			try {
				googleLoginConnectionResult.startResolutionForResult(this,REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				googleLoginConnectionResult=null;
				LoginActivity.googleLoginClient.connect();
			}
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		final HandleLoginGoogle handler = new HandleLoginGoogle();
		handler.loginActivity=this;
		
		new Thread() {
			public void run() {
				// Wait up to 10 times 200 ms for the client to be connected
				for(int i=0;i<10;i++){
					if(googleLoginClient.isConnected()){
						Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleLoginClient);
						String personName = currentPerson.getDisplayName();
						
						Status loginStatus=Status.PERMISSION_DENIED_GOOGLE;
						try {
							String account = Plus.AccountApi.getAccountName(googleLoginClient);
							// getToken blocks on the network, which is why this work runs on a
							// separate thread rather than in the callback.
							String token = GoogleAuthUtil.getToken(
									LoginActivity.this, account, "oauth2:https://www.googleapis.com/auth/plus.login");
							loginStatus = loginOnDeo(
									currentPerson.getId()
									,account
									,personName
									,ExternalService.GOOGLE
									,token);
							if(loginStatus==Status.LOGGED){
								DeoSession.googleAccountName=account;
								DeoSession.googlePerson=currentPerson;
							}else{
								// Any non-LOGGED backend result disconnects the client, so a later
								// attempt starts from a fresh connection.
								googleLoginClient.disconnect();
							}
						} catch (IOException | GoogleAuthException e) {
							googleLoginClient.disconnect();
							UiUtils.longMessage(LoginActivity.this, getResources().getString(R.string.login_gmail_denied));
							// Returns without messaging the handler, so no navigation or handler
							// message follows a token failure.
							return;
						}
						handler.sendEmptyMessage(loginStatus.ordinal());
						break;
					}else{
						try {
							Thread.sleep(200);
							// Example: the check fails at i=0 through 8, with a 200 ms sleep each
							// time; after the sleep at i=9, about 2 seconds in total, the client
							// disconnects and the denial message shows.
							if(i<9)
								continue;
							googleLoginClient.disconnect();
							UiUtils.longMessage(LoginActivity.this, getResources().getString(R.string.login_gmail_denied));
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupted sleep still uses up one of the ten attempts.
							continue;
						}
						break;
					}
				}
			};
		}.start();
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is handled by building and connecting a new client through the
		// full login path.
		loginGoogle();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The dialog serves as the marker that a login is in progress; otherwise the result is
		// only stored for the next loginGoogle call.
		if (loginProgressDialog.isShowing()) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this,REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					googleLoginClient.connect();
				}
			}else{
				loginProgressDialog.dismiss();
				GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
			}
		}
		// Stored in both cases, so the next loginGoogle call retries its resolution.
		googleLoginConnectionResult=result;
	}
	
	/**
	 * Builds a User with one external identity and an optional GCM notification target, sends it
	 * to the backend synchronously, and maps the reply to a Status; it must run off the main
	 * thread.
	 */
	private Status loginOnDeo(String externalProviderId,String userEmail,String userName,ExternalService externalProvider,String authKey){
		User user = new User();
		user.email = userEmail;
		// The backend receives the device locale as a string such as the Locale toString form.
		user.locale = getResources().getConfiguration().locale.toString();
		user.name = userName;
		user.status = UserStatus.ACTIVE;
		user.externalIds = new HashSet<UserExternalIdentification>();
			
		UserExternalIdentification external = new UserExternalIdentification();
		user.externalIds.add(external);
		external.email=userEmail;
		external.externalCode=externalProviderId;
		external.service=externalProvider;
		external.username=userName;
		external.authKey=authKey;

		String gcmId = PreferencesUtils.getGcmRegistrationId(this);
		// Registers for GCM only when no id is stored yet and Play services are usable; a stored
		// id is reused.
		if(gcmId==null && isGooglePlayAvailable(getApplicationContext())){
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			int tries = 0;
			// Trace: tries goes 0 to 1, 1 to 2 and 2 to 3 across three attempts; the third
			// IOException sees tries>=3 and returns UNAVAILABLE_SERVER_DEO, so the backend is
			// never called.
			while(tries++<3){
				try {
					gcmId = gcm.register(GCM_PROJECT_NUMBER);
					PreferencesUtils.setGcmRegistrationId(this, gcmId);
					break;
				} catch (IOException e) {
					if(tries>=3){
						Log.e(TAG,"Error getting gcm id with "+user.toString()+" -- user: "+userEmail,e);
						return Status.UNAVAILABLE_SERVER_DEO;
					}
				}
			}
		}
		// Without a GCM id, the user's notifications set is left unset.
		if(gcmId!=null){
			user.notifications = new HashSet<>();
			UserNotification notification = new UserNotification();
			notification.service=NotificationServiceType.GCM;
			notification.identification=gcmId;
			user.notifications.add(notification);
		}
		
		AuthToken authToken = null;
		try {
			// A RetrofitError is logged and leaves authToken null, which maps to
			// UNAVAILABLE_SERVER_DEO below.
			authToken = RestClient.getUserService(this).login(user);
		} catch (RetrofitError e) {
			Log.e(TAG,"Error logging with "+user.toString()+" -- details: "+e+" -- user: "+userEmail,e);
		} 
		
		Status loginStatus;
		if(authToken==null){
			Log.e(TAG,"Error logging with "+user.toString()+" -- details: "+ (authToken==null?null:authToken.errorMessage)+" -- user: "+userEmail);
			loginStatus = Status.UNAVAILABLE_SERVER_DEO;
		}else if(authToken.errorCode!=null){
			loginStatus = Status.PERMISSION_DENIED_DEO;
		}else{
			DeoSession.email=userEmail;
			DeoSession.token = authToken.token;
			DeoSession.userName = authToken.userName;
			// The stored provider is what lets onResume log in automatically next time.
			PreferencesUtils.setLastLoginProvider(this, externalProvider);
			PreferencesUtils.setEmailLogged(this, userEmail);
			loginStatus = Status.LOGGED;
		}
		return loginStatus;
	}
	
	@Override
	public void onActivityResult(int requestCode,
			int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		
		// Facebook results are forwarded to the active session, which then fires the status
		// callback registered in loginFaceBook.
		if(ExternalService.FACEBOOK==currentLoginProvider
				&& Session.getActiveSession() != null){
			Session.getActiveSession().onActivityResult(this,requestCode, responseCode, intent);
		}else if(ExternalService.GOOGLE==currentLoginProvider){
			//GOOGLE
			
			if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {
				// Clearing the result stops loginGoogle from relaunching the resolution; the
				// reconnect should then reach onConnected.
				googleLoginConnectionResult = null;
				googleLoginClient.connect();
			} else if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_CANCELED) {
				// A cancelled resolution ends the attempt and closes the dialog left from
				// loginGoogle.
				if(loginProgressDialog.isShowing())
					loginProgressDialog.dismiss();
				UiUtils.longMessage(this, getResources().getString(R.string.login_gmail_denied));
			}
		}
	}
	
	@Override
	public void updateUI() {
		
	}
	
	/**
	 * Handlers and senders exchange these values through ordinal(), so both sides must use the
	 * same enum.
	 */
	public static enum Status {
		LOGGED,PERMISSION_DENIED_FACEBOOK,PERMISSION_DENIED_GOOGLE,PERMISSION_DENIED_DEO,UNAVAILABLE_GOOGLE_PLAY,UNAVAILABLE_SERVER_DEO;
	}

	private static void finishLoginsActivity(){
		// Throwables are ignored so that one failing finish does not stop the rest.
		for (LoginActivity loginActivity : toClose) {
			try {
				if(!loginActivity.isFinishing())
					loginActivity.finish();	
			} catch (Throwable t) {
				// ignored, keep finishing the remaining activities
			}
		}
		// Clearing the list releases the finished activities and keeps later logins from finishing
		// them again.
		toClose.clear();
	}

}
