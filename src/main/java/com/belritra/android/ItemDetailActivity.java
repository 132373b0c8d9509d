package com.belritra.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.belritra.android.beans.DeoList;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.beans.model.WaitPeriodUnit;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.ConnectException;

import retrofit.RetrofitError;

public class ItemDetailActivity extends ItemDetailActivityAbstract {

	public static final String EXTRA_ITEM_TO_DETAIL_ID = "ItemDetailActivity_EXTRA_ITEM_TO_DETAIL_ID";
	
	public static final String EXTRA_ITEM_TO_DETAIL = "ItemDetailActivity_EXTRA_ITEM_TO_DETAIL";
	
	private static final String TAG = LoggerUtils.getLoggerTag( ItemDetailActivity.class.getSimpleName() );

	// Keeps the track id received from a push notification until the track is actually shown
	private static Long userProductTrackIdFromNotification = null;

	// Set when the track is loaded from a notification id, so BACK returns to MainActivity
	private boolean priceNotReached = false; 

	/**
	 * onCreate(Bundle savedInstanceState)
	 * 
	 * Creates the activity and initialize the views calling initVariables()
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_detail);

		// Add back button on Action Bar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		initVariables();

		// Views stay hidden until the track data is ready; updateUI makes them visible.
		visibility( View.INVISIBLE );

	}

	/**
	 * onResume()
	 * 
	 * Updates the ui with the data passed to the activity
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(!internetAvailable) {
			finish();
		} else {
			Intent i = getIntent();
			if(i != null && i.hasExtra(EXTRA_ITEM_TO_DETAIL_ID)) {
				// The -1 default is ignored later, because updateUI only fetches ids greater than
				// zero.
				userProductTrackIdFromNotification = i.getLongExtra(EXTRA_ITEM_TO_DETAIL_ID, -1L);
			}
			if(i != null && i.hasExtra(EXTRA_ITEM_TO_DETAIL)) {
				userProductTrack = (UserProductTrack) i.getSerializableExtra(EXTRA_ITEM_TO_DETAIL);
			}

			// check if the user is still logged in, otherwise log out
			if(!DeoSession.isLogged()) {
				DeoSession.logout( this );
				finish();
			} else {
				// disable view of field and stuff while the track item information are downloaded from DeoWS
				visibility( View.INVISIBLE );

				// A track passed without product options is fetched again by its id before
				// anything is shown.
				if( userProductTrack != null && ( userProductTrack.product.options == null || userProductTrack.product.options.isEmpty() ) ){
					findTrackFromNotification( userProductTrack.id );
				} else {
					updateUI();
				}
			}
		}
	}

	/**
	 * onNewIntent(Intent intent)
	 * 
	 * Override the onNewIntent() method in the Activity superclass
	 * 
	 * @param intent
	 */
	@Override
	protected void onNewIntent( Intent intent ) {
		// getIntent() is replaced, so onResume reads the new extras; a new id drops the track
		// shown, so that it is loaded.
		setIntent(intent);
		if(intent != null && intent.hasExtra(EXTRA_ITEM_TO_DETAIL_ID)) {
			userProductTrackIdFromNotification = intent.getLongExtra(EXTRA_ITEM_TO_DETAIL_ID, -1L);
			userProductTrack = null;
		}
		if(intent != null && intent.hasExtra(EXTRA_ITEM_TO_DETAIL)) {
			userProductTrack = (UserProductTrack) intent.getSerializableExtra(EXTRA_ITEM_TO_DETAIL);
		}
	}

	/**
	 * updateUI()
	 * 
	 * Update ui
	 * 
	 */
	@Override
	public void updateUI() {
		// if the track information are not available but we are dealing with a notification push
		// get info from DeoWS
		if( userProductTrack == null && userProductTrackIdFromNotification != null && userProductTrackIdFromNotification > 0) {
			// Marks this screen as opened from a notification, so BACK starts MainActivity instead
			// of returning.
			priceNotReached = true;
			findTrackFromNotification( userProductTrackIdFromNotification );
		} else {
			// reset tracking id variable
			userProductTrackIdFromNotification = null;	

			// If the item track were not found redirect to MainActivity
			if(userProductTrack == null) {
				// MainActivity is told to refresh before it is started in place of this screen.
				MainActivity.updateUi = true;
				Intent i = new Intent( this, MainActivity.class );
				startActivity( i );
				finish();
			} else {
				// Set textviews with info

				txtItemName.setText( userProductTrack.product.name );

				// If the item is not available 
				// set test to 'Currently unavailable' and set searched on visibility to INVISIBLE

				if(userProductTrack.product.getLowestPrice().equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
					// Only a lowest price exactly equal to this value counts as unavailable; the
					// provider label and image are hidden with it.
					txtCurrentPrice.setText( " " + getResources().getString(R.string.currently_unavailable));
					txtCurrentPriceLabelOn.setVisibility(View.INVISIBLE);
					imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
					txtItemCurrentPriceSite.setVisibility( View.INVISIBLE );
				} else {
					txtCurrentPrice.setText( " " + getResources().getString(R.string.currency_sign) + UiUtils.formatDecimal( userProductTrack.product.getLowestPrice() ));
					txtCurrentPriceLabelOn.setVisibility(View.VISIBLE);
					imgCurrentPriceProvider.setVisibility(View.VISIBLE);
					txtItemCurrentPriceSite.setVisibility( View.VISIBLE );

					ProductOnProvider pop = userProductTrack.product.getProductOnProviderForLowestPrice();
					if( pop != null ){
						// Prefer the provider's image; with no image, its site name is shown as
						// text instead.
						Drawable d = pop.getSiteImage(this);
						if( d != null ){
							imgCurrentPriceProvider.setImageDrawable(d);
							txtItemCurrentPriceSite.setText("");
						} else {
							imgCurrentPriceProvider.setImageDrawable( null );
							txtItemCurrentPriceSite.setText( pop.site );
						}
				}
				}

				edtTargetPrice.setText( UiUtils.formatDecimal(userProductTrack.targetPrice ));

				// No wait period set: show the default hint instead of a value
				if(userProductTrack.waitPeriodValue <= 0) {
					edtTimeLeftValue.setText("");
					edtTimeLeftValue.setHint(getResources().getString(R.string.time_left_default_value));
				} else {
					edtTimeLeftValue.setText( userProductTrack.waitPeriodValue + "" );
				}
				// The spinner position is the enum ordinal, so spinner entries must follow the
				// WaitPeriodUnit declaration order.
				edtTimeLeftUnit.setSelection( userProductTrack.waitPeriodUnit.ordinal() );

				// Load item image using Universal Image Loader library
				String imgUrl = userProductTrack.product.getImageUrl();
				if(imgUrl != null) {
					ImageLoader imageLoader = ImageLoader.getInstance(); 
					imageLoader.displayImage(userProductTrack.product.getImageUrl(), imgItem);
				}

				btnBuyNow.setOnClickListener(getOnClickBuyNowListener( userProductTrack ));
				((Button)findViewById(R.id.btnUpdate)).setOnClickListener(new onTrackClickListener(this, null));
				((Button)findViewById(R.id.btnRemove)).setOnClickListener(getOnClickRemoveTrackListener( userProductTrack ));

				updateOptionsSpinner();

				updateLineChart( mLineChart, txtPriceChartTitle, userProductTrack, calculateBaseChartHeight() );

				// Shown only after every field and the chart are filled.
				visibility( View.VISIBLE );
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private void findTrackFromNotification(final Long productId) {

		// Prepare progress dialog, show it and load ItemDetailActivity contents in another thread

		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_message), true, false );

		// Created on the main thread, so handleMessage runs there; the worker thread below only
		// sets fields and posts 0 on a result or -1 on a failed request.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if(msg.what < 0) {
					UiUtils.longMessage(ItemDetailActivity.this, getResources().getString(R.string.deo_unavailable));
				} else {
					// Every path that posts 0 first assigns userProductTrack, so it is not null
					// here; a set errorCode shows the message and leaves the views invisible.
					if( userProductTrack.errorCode != null ){
						UiUtils.longMessage( ItemDetailActivity.this , userProductTrack.errorMessage );
					} else {
						updateUI();
					}
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// session has expired
				if( DeoSession.isPermissionDeniedOnWsRequest(userProductTrack)) {
					DeoSession.logout( ItemDetailActivity.this );
				}

			}
		};

		new Thread() {
			public void run() {
				DeoList<UserProductTrack> list;
				try {

					// The network call runs on this worker thread; views are only touched from the
					// handler.
					list = RestClient.getUserService( ItemDetailActivity.this ).track(DeoSession.token, null, productId, true);

					if( list.errorCode != null ){
						userProductTrack = new UserProductTrack();
						userProductTrack.errorCode = list.errorCode;
						userProductTrack.errorMessage = list.errorMessage;
					} else {
						if(list.result != null && !list.result.isEmpty()) {
							// Only the first result is used.
							userProductTrack = list.result.get(0);

							// without a wait period fall back to WEEKS so the unit spinner gets a valid selection
							if(userProductTrack.waitPeriodValue <= 0) {
								userProductTrack.waitPeriodUnit = WaitPeriodUnit.WEEKS;
							}
						} else {
							// if we here the searched userProductTrack was not found on server
							if( userProductTrack == null ){
								userProductTrack = new UserProductTrack();
							}
							userProductTrack.errorCode = 1;
							userProductTrack.errorMessage = getResources().getString(R.string.item_was_removed);
						}
					}

					handler.sendEmptyMessage(0);
				} catch( RetrofitError e ){
					// Only connection failures are logged; every RetrofitError posts -1.
					if(e.getCause() instanceof ConnectException) {
						Log.e(TAG, "Error consulting track, deo unavailable: " + e.getMessage(), e);
					}
					handler.sendEmptyMessage(-1);
				}	
			};
		}.start();
	}

	/**
	 * onBackPressed()
	 * 
	 * Override Activity's onBackPressed() method to redirect to MainActivity if the
	 * track was loaded from a push notification
	 * 
	 */
	@Override
	public void onBackPressed() {
		if(priceNotReached) {
			Intent intent = new Intent( this, MainActivity.class );
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();	
		}
	}

}
