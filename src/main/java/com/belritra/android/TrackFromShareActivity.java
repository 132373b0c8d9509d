/*
 * Takes a shared piece of text (an ACTION_SEND intent), pulls out the first http link, and
 * resolves it into a product through the REST product service on a background thread. That thread
 * fills the inherited userProductTrack with default tracking settings and a lastPrice that is
 * either a real price or a marker value. It then posts a message to HandleResolveItem, which draws
 * the screen on the main thread. When the product comes back without options or a SEM_3 price, a
 * second thread asks for more data, and HandlePriceFetch later updates only the price line from
 * productWithPriceFetched. onResume starts the flow: it finishes when there is no internet, reads
 * the URL, checks the session and calls updateUI.
 */
package com.belritra.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.ResolverResult;
import com.belritra.android.beans.model.Product;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.ProductProvider;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.beans.model.WaitPeriodUnit;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

import retrofit.RetrofitError;

/**
 * Activity that receives an Android Intent to resolve an item
 * 
 */
public class TrackFromShareActivity extends ItemDetailActivityAbstract {

	private static final String TAG = LoggerUtils.getLoggerTag(TrackFromShareActivity.class.getSimpleName());

	/**
	 * Used by the handlers used in async requests
	 */
	private static String urlToResolve = null;
	/**
	 * Marker written to lastPrice while the price is still being fetched. Handlers compare it with
	 * equals because lastPrice is a boxed Double, so an identity check could fail even when the
	 * values match.
	 */
	private static Double WAITING_FETCH_PRICE_MARKER = -9999999.99;

	/**
	 * Written only by the extra price thread, just before it posts to HandlePriceFetch, so the
	 * handler reads the value that thread set.
	 */
	private Product productWithPriceFetched = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_from_share);

		initVariables();
		
		visibility(View.INVISIBLE);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MainActivity.updateUi = true;
		
		// tries to resolve an URL if having been received
		if (!internetAvailable) {
			finish();
		} else {
			Intent intent = getIntent();
			if (intent!= null && 
				intent.getAction() != null && 
				intent.getAction().equals(Intent.ACTION_SEND)) {
			
				// Only an ACTION_SEND intent replaces the URL. Otherwise the static field keeps
				// whatever an earlier share left in it.
				urlToResolve = getUrlToResolve(intent);
				visibility(View.INVISIBLE);
			}
			
			// MUST call this to validate user
			if (!DeoSession.isLogged()) {
				DeoSession.logout(this);
				finish();
			} else {
				updateUI();
			}
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Android calls onResume after onNewIntent, so storing the new intent here lets onResume
		// resolve the latest share rather than the one that first launched the activity.
		setIntent(intent);
	}
	

	/**
	 * Reads EXTRA_TEXT from getIntent(), which after onNewIntent is the same intent that onResume
	 * passes in.
	 */
	private String getUrlToResolve(Intent intent) {
		String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// a share without text or without a link gives no URL
		if (url == null || url.indexOf("http") < 0) {
			return null;
		}
		// keeps the shared text from the first URL up to the next space
		url = url.substring(url.indexOf("http"));
		// For the text "Buy it: http... today" the result starts at "http" and stops before "
		// today". With no space after the link, the rest of the text is kept.
		int end = url.indexOf(' ');
		if (end != -1) {
			url = url.substring(0, end);
		}
		return url;
	}
	
	
	@Override
	public void updateUI() {
		
		// The resolve runs off the main thread. Both handlers are created here on the main thread,
		// so their handleMessage runs there. Message codes: -1 means a failed request, 0 means
		// done, 1 means done after a slow lookup.
		if (urlToResolve != null) {
			// Both handlers get their activity and dialog fields here, before the thread starts,
			// so handleMessage never sees them unset.
			final HandleResolveItem handler = new HandleResolveItem();
			// The dialog is indeterminate and cancelable. HandleResolveItem dismisses it whatever
			// message code it receives.
			handler.dialog = ProgressDialog.show(this, "", getResources().getString(R.string.resolving), true, true);
			handler.activity = this;
			
			final HandlePriceFetch priceHandler = new HandlePriceFetch();
			priceHandler.activity = this;
			
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						ResolverFilter resolverFilter = new ResolverFilter();
						resolverFilter.url = urlToResolve;
						
						ResolverResult resolverResult = RestClient.getProductService(TrackFromShareActivity.this).resolve(resolverFilter);
	        				
						// Service-level failure: the placeholder track carries only the error code
						// and message, so the handler shows the message and goes back.
						if (resolverResult.errorCode != null) {
							userProductTrack = new UserProductTrack();
							userProductTrack.product = new Product();
							userProductTrack.product.errorCode = resolverResult.errorCode;
							userProductTrack.product.errorMessage = resolverResult.errorMessage;
							handler.sendEmptyMessage(0);
							
						} else {
							boolean warnDelayOnResolve = false, hasResolvedBuyNow = false; 
							
							// if found Sem3 price
							if (resolverResult.product != null
									&& resolverResult.product.getProductOnProvider(ProductProvider.SEM_3)!=null) {
								// A SEM_3 entry means a buy-now price is already known, so
								// lastPrice will be set from the group lowest price.
								hasResolvedBuyNow = true;
								
							} else if (resolverResult.product == null) {
								// if could not resolve product, request for MORE data
								long start = System.currentTimeMillis();
		    					// Runs synchronously on this background thread, and the elapsed
		    					// time is measured around it.
		    					boolean hasResolvedOptions = ParentActivity.resolveItemMoreData(resolverFilter, resolverResult, R.string.item_could_not_be_resolved, TrackFromShareActivity.this);
		    					
		    					if (resolverResult.errorCode != null) {
		    						userProductTrack = new UserProductTrack();
		        					userProductTrack.product = new Product();
		        					userProductTrack.product.errorCode = resolverResult.errorCode;
		        					userProductTrack.product.errorMessage = resolverResult.errorMessage;
		        					
		        					handler.sendEmptyMessage(0);
		        					// Returns before the normal track is built, so the handler
		        					// sees only the error placeholder.
		        					return;
		        				}
		    					
		    					 hasResolvedBuyNow = true;
		    					
		        				// delaying on resolve item only happens for items that are not yet BuyNow resolved
		    					if (hasResolvedOptions && 
		    						(System.currentTimeMillis() - start > 5000L)) {
		    						// Example: the more-data lookup finds options and takes 6200
		    						// ms; 6200 > 5000, so message 1 is sent and a delay notice
		    						// appears after the dialog closes.
		    						warnDelayOnResolve = true;
		    					}
								
	        				} else if (resolverResult.product.getOptions().isEmpty()) {
								// if not having BuyNow price, request for more data to find at least the price
								new Thread() {
									public void run() {
										ParentActivity.resolveItemMoreData(resolverFilter, resolverResult, R.string.price_could_not_be_resolved, TrackFromShareActivity.this);
	        			    				// price could NOT be fetched
	        			    				if (resolverResult.errorCode != null) {
	        			    					productWithPriceFetched = new Product();
	        			    					productWithPriceFetched.errorCode = resolverResult.errorCode;
	        			    					productWithPriceFetched.errorMessage = resolverResult.errorMessage;
	        			    					priceHandler.sendEmptyMessage(0);
	        			    					
	        			    				// price shall be found
	        			    				} else {
	        			    					productWithPriceFetched = resolverResult.product;
	        			    					priceHandler.sendEmptyMessage(0);
	        			    				}
									}
								}.start();
							}
							
							userProductTrack = new UserProductTrack();
							userProductTrack.product = resolverResult.product;
				
							if (resolverResult.product.errorCode == null) {							
								Calendar oneWeekMore = Calendar.getInstance();
								// The check date is set two weeks ahead of now.
								oneWeekMore.add(Calendar.WEEK_OF_YEAR, 2);
								userProductTrack.targetPrice = resolverResult.product.getGroupLowestPrice();
								userProductTrack.checkProductUntil = oneWeekMore.getTime();
								userProductTrack.lastCheck = new Date();
								// Order matters: a product with options always gets the
								// choose-option marker, even if a buy-now price was found.
								// Otherwise it gets the lowest price or the fetch marker.
								if (userProductTrack.product.hasOptions() ) {
									userProductTrack.lastPrice = WAITING_CHOOSE_OPTION_MARKER;
								} else if (hasResolvedBuyNow) {
									userProductTrack.lastPrice = userProductTrack.product.getGroupLowestPrice();
								} else {
									userProductTrack.lastPrice = WAITING_FETCH_PRICE_MARKER;
								}
								userProductTrack.productUrlOriginal = urlToResolve;
								userProductTrack.startedCheckingDate = new Date();
								userProductTrack.waitPeriodUnit = WaitPeriodUnit.WEEKS;
								// The default wait value comes from a string resource parsed as an
								// Integer. A non-numeric value throws NumberFormatException, which
								// the RetrofitError catch below does not handle.
								userProductTrack.waitPeriodValue = Integer.valueOf(getResources().getString(R.string.time_left_default_value));
								userProductTrack.valid = true;
							}
							
							if (warnDelayOnResolve) {
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(0);
							}
						}
							
					} catch (RetrofitError e) {
						Log.e(TAG, "Error resolving item (" + urlToResolve + ", deo unavailable: " + e.getMessage(), e);
						// Every RetrofitError is reported as the service being unavailable.
						handler.sendEmptyMessage(-1);
					}
					
					
				}
	        };
	        thread.start();
			
		} else {
        	UiUtils.longMessage(this, getResources().getString(R.string.url_was_not_sent));
        }
	}


	/**
	 * Handler created on the main thread by updateUI. It reads the userProductTrack built by the
	 * resolve thread, so it must run only after that thread posts.
	 */
	static class HandleResolveItem extends Handler {
    	
    	TrackFromShareActivity activity = null;
    	ProgressDialog dialog = null;
    	
		@Override
		public void handleMessage(Message msg) {
			// Message -1 shows a toast only. userProductTrack may still be null here, which is why
			// the permission check at the end tests for null.
			if (msg.what < 0) {
				// error: deo services not reachable
				UiUtils.longMessage(activity, activity.getResources().getString(R.string.deo_unavailable));
			} else {
				if (activity.userProductTrack.product.errorCode != null) {
					// error resolving product URL
					UiUtils.longMessage(activity, activity.userProductTrack.product.errorMessage);
					activity.onBackPressed();
				} else {
					
					// set layout
					activity.txtItemName.setText(activity.userProductTrack.product.name);	
					// The cases are checked in order: fetch marker, choose-option marker,
					// unavailable price, then a real price shown with the currency sign and the
					// provider logo.
					if (activity.userProductTrack.lastPrice.equals(WAITING_FETCH_PRICE_MARKER)) {
						activity.txtCurrentPrice.setText(" " + activity.getResources().getString(R.string.fetching_price));
						activity.txtCurrentPriceLabelOn.setVisibility(View.INVISIBLE);
						activity.imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
						
					} else if (activity.userProductTrack.lastPrice.equals(WAITING_CHOOSE_OPTION_MARKER)) {
						activity.txtCurrentPrice.setText(" " + activity.getResources().getString(R.string.choose_an_option));
						activity.txtCurrentPriceLabelOn.setVisibility(View.INVISIBLE);
						activity.imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
						activity.imgItem.setVisibility(View.INVISIBLE);
								
					} else if (activity.userProductTrack.lastPrice.equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
						activity.txtCurrentPrice.setText(" " + activity.getResources().getString(R.string.currently_unavailable));
						activity.txtCurrentPriceLabelOn.setVisibility(View.INVISIBLE);
						activity.imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
								
					} else {
						activity.txtCurrentPrice.setText(" " + activity.getResources().getString(R.string.currency_sign) + " " + UiUtils.formatDecimal(activity.userProductTrack.lastPrice));
						activity.imgCurrentPriceProvider.setImageDrawable(activity.userProductTrack.product.getProviderLogoForLowestPrice(activity));
					}
					activity.edtTargetPrice.setText("");
					
					// An item waiting for an option choice puts focus on the options field; any
					// other item selects and focuses the target price.
					if (activity.userProductTrack.lastPrice.equals(WAITING_CHOOSE_OPTION_MARKER)) {
						activity.edtOptions.requestFocus();
					} else {
					    activity.edtTargetPrice.selectAll();
					    activity.edtTargetPrice.requestFocus();
					}
					activity.edtTimeLeftValue.setText("");
					// The spinner position is the enum ordinal, so the spinner entries must follow
					// the order of WaitPeriodUnit.
					activity.edtTimeLeftUnit.setSelection(activity.userProductTrack.waitPeriodUnit.ordinal());
					
					// product image if any
					String uri = activity.userProductTrack.product.getImageUrl();
					
					if (uri != null) {
						ImageLoader imageLoader = ImageLoader.getInstance(); 
						imageLoader.displayImage(activity.userProductTrack.product.getImageUrl(), activity.imgItem);
					}
					
					// tracking button action
					Button btnTrack = (Button) activity.findViewById(R.id.btnTrack);
					// Passes the static urlToResolve, which still holds the URL that produced this
					// result.
					btnTrack.setOnClickListener(new onTrackClickListener(activity, urlToResolve));
					
					// buy now button action
					activity.btnBuyNow.setOnClickListener(activity.getOnClickBuyNowListener(activity.userProductTrack));
					
					// track option spinner
					activity.updateOptionsSpinner();
					
					// set layout for valid product
					activity.visibility(View.VISIBLE);
					
					// line chart if price is available
					if (activity.userProductTrack.lastPrice.equals(WAITING_CHOOSE_OPTION_MARKER)) {
						activity.mLineChart.setVisibility(View.INVISIBLE);
						activity.txtPriceChartTitle.setVisibility(View.INVISIBLE);
					} else {
						// The chart is drawn only when a price or price marker exists, not while
						// the user must pick an option.
						activity.updateLineChart(activity.mLineChart, activity.txtPriceChartTitle, activity.userProductTrack, activity.calculateBaseChartHeight());
					}
				}
			}
			
			// Runs for every message code, including -1, so the progress dialog never stays open
			// after a result.
			if (dialog.isShowing()) dialog.dismiss();
			
			if (msg.what == 1) {
				UiUtils.longMessage(activity, activity.getResources().getString(R.string.sorry_delay_resolving));
			}
			
			// Runs after the screen is updated; a denied request ends the session. A failed first
			// request leaves no track.
			if (activity.userProductTrack != null && DeoSession.isPermissionDeniedOnWsRequest(activity.userProductTrack.product)) {
				DeoSession.logout(activity);
			}
		}
    };
    
    /**
     * The price thread only ever posts message 0 to this handler, after productWithPriceFetched is
     * set.
     */
    static class HandlePriceFetch extends Handler {
    	
    	TrackFromShareActivity activity = null;
    	
		@Override
		public void handleMessage(Message msg) {
			if (msg.what < 0) {
				// error: deo services not reachable
				UiUtils.longMessage(activity, activity.getResources().getString(R.string.deo_unavailable));
				
			} else {
				if (activity.productWithPriceFetched.errorCode != null) {
					// error getting price
					activity.txtCurrentPrice.setText(activity.getResources().getString(R.string.error_fetching_price_text));
					UiUtils.longMessage(activity, activity.productWithPriceFetched.errorMessage);
				} else {
					
					if (activity.productWithPriceFetched.getLowestPrice().equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
						activity.txtCurrentPrice.setText(" " + activity.getResources().getString(R.string.currently_unavailable));
						activity.txtCurrentPriceLabelOn.setVisibility(View.INVISIBLE);
						activity.imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
					} else {
						activity.txtCurrentPrice.setText(" " + activity.getResources().getString(R.string.currency_sign) + UiUtils.formatDecimal(activity.productWithPriceFetched.getLowestPrice()));
						// The provider logo comes from userProductTrack.product, not from
						// productWithPriceFetched.
						activity.imgCurrentPriceProvider.setImageDrawable(activity.userProductTrack.product.getProviderLogoForLowestPrice(activity));
						activity.txtCurrentPriceLabelOn.setVisibility(View.VISIBLE);
						activity.imgCurrentPriceProvider.setVisibility(View.VISIBLE);
					}
				}
			}
	
			// The denied-permission check looks at the track's product, which the resolve thread
			// set before this lookup started.
			if (DeoSession.isPermissionDeniedOnWsRequest(activity.userProductTrack.product)) {
				DeoSession.logout(activity);
			}
		}
    };
	
}
