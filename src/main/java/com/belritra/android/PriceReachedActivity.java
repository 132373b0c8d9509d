package com.belritra.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.chart.view.LineChartView;
import com.belritra.android.beans.DeoList;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.ConnectException;

import retrofit.RetrofitError;

/**
 * Detail of an user item that has reached the expected price.
 * This is also referred as a product track.
 * @see ParentActivity
 */
public class PriceReachedActivity extends ParentActivity {

	/** Log tag for this activity. */
	private static final String TAG = LoggerUtils.getLoggerTag(PriceReachedActivity.class.getSimpleName());
	/** Key of intent extra to get the id of the product track of the the item that has reached its expected price. */
	protected static final String EXTRA_ITEM_REACHED_ID = "PriceReachedActivity_EXTRA_ITEM_REACHED_ID";
	/** Instance of user product to track details.*/
	private static UserProductTrack userProductTrack = null;
	/** Id of the product track of the the item that has reached its expected price. */
	private static Long userProductTrackIdFromNotification = null;
	/** Reference to the layout of this activity. */
	protected RelativeLayout layoutDetailItem = null;
	/** Reference to the product/item name on this activity. */
	protected TextView txtItemName = null;
	/** Reference to the product/item current lowest price on this activity. */
	protected TextView txtCurrentPrice = null;
	/** Reference to the label shown next to the current lowest price provider's logo on this activity. */
	protected TextView txtCurrentPriceOn = null;
	/** Reference to the product/item current lowest price provider's logo on this activity. */
	protected ImageView imgCurrentPriceProvider = null;
	/** Reference to the product/item target price on this activity. */
	protected TextView txtTargetPrice = null;
	/** Reference to the product/item image on this activity. */
	protected ImageView imgItem = null;
	/** Reference to the product/item's price chart on this activity. */
	protected LineChartView mLineChart = null;
	/** Reference to the product/item's price chart title on this activity. */
	protected TextView txtPriceChartTitle = null;
	/** Reference to the button to buy the item on this activity. */
	protected Button btnBuyNow = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_reached);
		initVariables();
		// The detail stays hidden until a track has been loaded and bound.
		visibility(View.INVISIBLE);
	}
	
	/** Initialize/bind/create all variables for this activity, references to UI. **/
	protected void initVariables() {
		layoutDetailItem = (RelativeLayout) findViewById(R.id.layoutDetailItem);
		txtItemName = (TextView) findViewById(R.id.itemName);
		txtCurrentPrice = (TextView) findViewById(R.id.itemCurrentPrice);
		txtCurrentPriceOn = (TextView) findViewById(R.id.itemCurrentPriceLabelOn);
		imgCurrentPriceProvider = (ImageView) findViewById(R.id.itemCurrentPriceProvider);
		txtTargetPrice = (TextView) findViewById(R.id.txtTargetPrice);
		imgItem = (ImageView) findViewById(R.id.itemImage);
		mLineChart = (LineChartView) findViewById(R.id.linechart);
		txtPriceChartTitle = (TextView) findViewById(R.id.priceChartTitle);
		btnBuyNow = (Button) findViewById(R.id.btnBuyNow);
	}
	
	/* (non-Javadoc)
	 * @see com.belritra.android.ParentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Ensures MainActivity runs updateUI on its next resume; its cache period still applies.
		MainActivity.updateUi = true;
		
		if(!internetAvailable) {
			finish();
		} else {
			Intent intent = getIntent();
			// A missing or bad id becomes -1, and updateUI ignores ids that are not positive.
			if(intent != null && intent.hasExtra(EXTRA_ITEM_REACHED_ID)) {
				userProductTrackIdFromNotification = intent.getLongExtra(EXTRA_ITEM_REACHED_ID, -1);
			}
			visibility(View.INVISIBLE);
			if (!DeoSession.isLogged()) {
				DeoSession.logout(this);
				finish();
			} else {
				updateUI();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent (Intent intent) {
		// Replaces the intent that onResume reads, and the pending id, and hides the old detail;
		// loading happens through updateUI.
		setIntent(intent);
		if(intent != null && intent.hasExtra(EXTRA_ITEM_REACHED_ID)) {
			userProductTrackIdFromNotification = intent.getLongExtra(EXTRA_ITEM_REACHED_ID, -1);
			visibility(View.INVISIBLE);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belritra.android.ParentActivity#updateUI()
	 */
	@Override
	public void updateUI() {
		// user is loading track from a notification
		if(userProductTrackIdFromNotification != null && userProductTrackIdFromNotification > 0) {
			// load track from deo service
			findTrackFromNotification();
		
		} else {
			// Clearing here stops zero or negative ids from being checked again.
			userProductTrackIdFromNotification = null;
			
			if(userProductTrack != null) {
				// update item's name
				txtItemName.setText(userProductTrack.product.name);
				
				// update price
				if(userProductTrack.product.getLowestPrice().equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
					// A lowest price exactly equal to UNAVAILABLE_PRODUCT_PRICE is shown as currently
					// unavailable, and the provider label and logo are hidden.
					txtCurrentPrice.setText(" " + getResources().getString(R.string.currently_unavailable));
					txtCurrentPriceOn.setVisibility(View.INVISIBLE);
					imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
				} else {
					txtCurrentPrice.setText(" " + getResources().getString(R.string.currency_sign) +
							UiUtils.formatDecimal(userProductTrack.product.getLowestPrice()));
					txtCurrentPriceOn.setVisibility(View.VISIBLE);
					imgCurrentPriceProvider.setVisibility(View.VISIBLE);
					imgCurrentPriceProvider.setImageDrawable(
							userProductTrack.product.getProviderLogoForLowestPrice(this));
				}
				
				// update target price
				txtTargetPrice.setText(" " + getResources().getString(R.string.currency_sign) +
						UiUtils.formatDecimal(userProductTrack.targetPrice));
				
				// update image
				String imageURL = userProductTrack.product.getImageUrl();
				// With no URL nothing is loaded, so the image view keeps whatever it showed
				// before.
				if(imageURL != null) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(userProductTrack.product.getImageUrl(), imgItem);
				}
				
				// action button listener to buy item right now
				btnBuyNow.setOnClickListener(getOnClickBuyNowListener(userProductTrack));
				// back on keep track button
				((Button)findViewById(R.id.btnKeepTracking)).setOnClickListener(getOnClickBackListener(this));
				// Made visible only after every field is filled.
				visibility(View.VISIBLE);
				
			} else {
				// no track available to show
				UiUtils.longMessage(this, getResources().getString(R.string.product_not_sent));
			}
			// The chart is also updated when no track is available, receiving a null track.
			updateLineChart(mLineChart, txtPriceChartTitle, userProductTrack, calculateBaseChartHeight());
		}
	}
	
	/** Listener to call onBackPressed */
	private static android.view.View.OnClickListener getOnClickBackListener(final ParentActivity context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.onBackPressed();
			}
		};
	}
	
	/* (non-Javadoc)
	 * @see com.belritra.android.ParentActivity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    try {
	    	// Blocks the UI thread for 400 ms before redrawing the chart; an interrupt only ends
	    	// the wait early.
	    	Thread.sleep(400);
	    } catch (InterruptedException e) {
	    	// do nothing
	    }
	    updateLineChart(mLineChart, txtPriceChartTitle, userProductTrack, calculateBaseChartHeight());
	}
	
	/**
	 * Calculate default chart height.
	 * @return the default height.
	 */
	public int calculateBaseChartHeight() {
		// Fixed at 150 whatever the orientation or screen size.
		int baseChartHeight = 150;
		return baseChartHeight;
	}
	
	/** Set visibility of all layouts of this activity.
	 * @param visibility - Visibility constants of {@link View}
	 */
	public void visibility(int visibility) {
		layoutDetailItem.setVisibility(visibility);
		txtPriceChartTitle.setVisibility(visibility);
	}
	
	/**
	 * Find the product track of the item that has reached its expected price from de REST service.
	 * This method is called when this activity holds a product track id to load.
	 */
	@SuppressLint("HandlerLeak")
	private void findTrackFromNotification() {
		// Indeterminate and not cancelable; it closes only when the handler receives a message.
		final ProgressDialog dialog = ProgressDialog.show(PriceReachedActivity.this, "", getResources().getString(R.string.loading_message), true, false);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// deo ws communication error
				if(msg.what < 0) {
					UiUtils.longMessage(PriceReachedActivity.this, 
							PriceReachedActivity.this.getResources().getString(R.string.deo_unavailable));
				
				// deo ws logic communication error		
				} else if(userProductTrack.errorCode != null) {
					UiUtils.longMessage(PriceReachedActivity.this, userProductTrack.errorMessage);

				} else {
					// The worker cleared the pending id, so this call renders the loaded track
					// instead of fetching it again.
					updateUI();
				}
				
				if(dialog.isShowing())
					dialog.dismiss();
				
				// session no longer valid on the service
				if(DeoSession.isPermissionDeniedOnWsRequest(userProductTrack))
					DeoSession.logout(PriceReachedActivity.this);
			}
		};
		
		new Thread() {
			@Override
			public void run() {
				try {
					DeoList<UserProductTrack> productFound = RestClient.getUserService(PriceReachedActivity.this).track(
							DeoSession.token, null, userProductTrackIdFromNotification, true);
					// Cleared before the handler runs so its updateUI call does not start another
					// fetch. A thrown RetrofitError skips this line, so the id stays set and the
					// next resume retries.
					userProductTrackIdFromNotification = null;
					
					if(productFound.errorCode != null) {
						userProductTrack = new UserProductTrack();
						userProductTrack.errorCode = productFound.errorCode;
						userProductTrack.errorMessage = productFound.errorMessage;
					
					} else if(productFound.result == null || productFound.result.isEmpty()) {
						userProductTrack = new UserProductTrack();
						// An empty result is turned into error code 1 so the handler shows the
						// item-removed message instead of rendering.
						userProductTrack.errorCode = 1;
						userProductTrack.errorMessage = getResources().getString(R.string.item_was_removed);
					
					} else {
						userProductTrack = productFound.result.get(0);
					}
					
					handler.sendEmptyMessage(0);
				} catch (RetrofitError e) {
					// Only a connection failure is logged; every RetrofitError reaches the
					// handler.
					if(e.getCause() != null && e.getCause() instanceof ConnectException) {
						Log.e(TAG, "Error consulting track, deo unavailable: " + e.getMessage(), e);
					}
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}
	
}
