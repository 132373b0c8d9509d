package com.belritra.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.associates.PurchaseResponse;
import com.amazon.device.associates.ReceiptsResponse;
import com.amazon.device.associates.SearchByIdResponse;
import com.amazon.device.associates.SearchResponse;
import com.amazon.device.associates.ServiceStatusResponse;
import com.amazon.device.associates.ShoppingListener;
import com.taldetra.mob.android.scheduler.SchedulerManager;
import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.elastic.ElasticEaseOut;
import com.belritra.android.beans.DeoList;
import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.ResolverResult;
import com.belritra.android.beans.SuccessResponse;
import com.belritra.android.beans.model.Partner;
import com.belritra.android.beans.model.ProductHistory;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.ProductProvider;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.DeoPoint;
import com.belritra.android.utils.Feedback;
import com.belritra.android.utils.HtmlParser;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.NetUtils;
import com.belritra.android.utils.PromptDialogBuilder;
import com.belritra.android.utils.UiUtils;
import com.belritra.android.utils.deeplink.StoreDeepLink;
import com.belritra.android.utils.deeplink.StoreDeepLinkFactory;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit.RetrofitError;

public abstract class ParentActivity extends Activity implements ShoppingListener{

	private static final String TAG = LoggerUtils.getLoggerTag(ParentActivity.class.getSimpleName());

	/**
	 * Static and shared by all activities; refreshed on every resume.
	 */
	protected static boolean internetAvailable = false;
	
	/* Set to false when Amazon purchases are not supported */
	protected static boolean amazonPurchaseSupported = true;
	
	/**
	 * The track currently being bought. It is static so the Amazon response, delivered to
	 * whichever activity is registered, can reach it. It is cleared after the follow-up request or
	 * on an unlisted status.
	 */
	protected static UserProductTrack productPurchasing = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(getResources().getString(R.string.deo_header));
		// Checked again under the class lock so the shared ImageLoader is initialised once per
		// process, however many activities are created.
		if (!imageLoaderStarted) {
			synchronized (ParentActivity.class) {
				if (!imageLoaderStarted) {
					imageLoaderStarted = true;

					File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());

					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisk(true).build();

					// Disk cache entries expire after three days (in seconds)
					ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
							.defaultDisplayImageOptions(options)
							.diskCacheFileCount(100)
							.diskCache(new LimitedAgeDiscCache(cacheDir, 259200L))
							.build();
					
					ImageLoader.getInstance().init(config);
				}
			}
		}
	}
	
	// Initialize the image loader just once
	private static boolean imageLoaderStarted = false;

	@Override
	protected void onResume() {
		super.onResume();
		if(!NetUtils.isOnline(getApplication())) {
			UiUtils.longMessage(this, getResources().getString(R.string.internet_not_available));
			internetAvailable = false;
		} else {
			// The purchase listener is registered only on an online resume, so only then does this
			// activity receive Amazon responses.
			Feedback.init(this);
			
			/* Register this activity as the local listener of the Amazon purchase responses */
			AmazonPurchasingListener.getInstance().setLocalListener(this);
			
			internetAvailable = true;
		}
	}
	
	public abstract void updateUI();

	/**
	 * Default menu for views
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Other activities get no items from here but still return true.
		if (this instanceof MainActivity || this instanceof ItemDetailActivity
				|| this instanceof HelpActivity) {
			getMenuInflater().inflate(R.menu.main, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true; // Default return value
		Intent intent; // Default intent
		
		switch (item.getItemId())
		{
		// Main activity searches item
		case R.id.action_search:
			new PromptDialogBuilder(this).setPositiveButton(R.string.ok).setNegativeButton(R.string.cancel)
					.setPromptListener(new PromptDialogBuilder.PromptListener.Impl() {
				
				@Override
				public void onInputProvided(String inputString) {
						Intent intentToStart = new Intent(ParentActivity.this, MainActivity.class);
						intentToStart.putExtra("EXTRA_ITEM_TO_SEARCH", inputString);
						startActivity(intentToStart);
				}
				
			}).setMessage(R.string.keyword).show();
			result = super.onOptionsItemSelected(item);
			break;
			
			// Starts feedback feature
		case R.id.action_feedback: 
			Feedback.launch(this);
			break;
			
		case android.R.id.home:
			onBackPressed();
			result = super.onOptionsItemSelected(item);
			break;
			
			// Help activity
		case R.id.action_help:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
			
			// Main activity logout
		case R.id.action_logout:
			DeoSession.logout(ParentActivity.this, true);
			this.finish();
			
			break;

		case R.id.action_simulate_notification:
			simulateNotification(true);
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.action_simulate_notification_not_reached:
			simulateNotification(false);
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.action_run_crawler_now:
			SchedulerManager.getInstance().runNow(this, CrawlerTask.class, 0L);
			result = super.onOptionsItemSelected(item);
			break;

		default: 
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}


	public View.OnClickListener getOnClickRemoveTrackListener( final UserProductTrack userProductTrack) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
			// Handle the action when a user asks to remove the ID	
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
					
						final HandleTrackRemoveItem handler = new HandleTrackRemoveItem();
						handler.dialog = ProgressDialog.show(ParentActivity.this, "",
								getResources().getString(R.string.removing), true, false);
						handler.activity = ParentActivity.this;

						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									handler.removeResponse = RestClient.getUserService(ParentActivity.this)
											.removeTrack(DeoSession.token, userProductTrack.id, null);
									handler.sendEmptyMessage(0);
								} catch (RetrofitError e) {
									Log.e(TAG, "Error removing item (" + userProductTrack.id + "), deo unavailable: " + e.getMessage(), e);
									// Every RetrofitError becomes the -1 message.
									handler.sendEmptyMessage(-1);
								}
							}
						};
						thread.start();
						break;
						// If they press no, we don't do anything
					default:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(ParentActivity.this);
			builder.setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, dialogClickListener)
			.setNegativeButton(R.string.no, dialogClickListener).show();
			}
		};
	}

	/**
	 * Created on the thread running the dialog click, so handleMessage runs there. activity,
	 * dialog and the response must be set before the worker sends its message.
	 */
	static class HandleTrackRemoveItem extends Handler {
		ParentActivity activity = null;
		SuccessResponse removeResponse = null;
		ProgressDialog dialog = null;

		@Override
		public void handleMessage(Message msg) {
			// A negative code means the request failed and removeResponse was never set.
			if (msg.what < 0) {
				UiUtils.longMessage(activity, activity.getResources().getString(R.string.deo_unavailable));
			} else {
				if (removeResponse.errorCode != null) {
					UiUtils.longMessage(activity, removeResponse.errorMessage);
				} else {
				// The detail screen closes because its item is no longer tracked; the main list
				// loads again past its cache; other screens refresh their lists.
				if (activity instanceof ItemDetailActivity) {
					activity.onBackPressed();
				} else if (activity instanceof MainActivity) {
					((MainActivity) activity).updateUI(true);
				} else {
					activity.updateUI();
				}
				UiUtils.longMessage(activity, activity.getResources().getString(R.string.item_removed_from_tracking));
				}
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (DeoSession.isPermissionDeniedOnWsRequest(removeResponse)) {
				DeoSession.logout(activity);
			}
		}

	};
	
	public static View.OnFocusChangeListener getOnFocusEdtTimeLeftListener(final EditText edtTextParam) {
		return new View.OnFocusChangeListener() {			
			EditText edtText = edtTextParam;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is hidden while the field has focus and the default is restored when
				// focus leaves.
				if(hasFocus){
					edtText.setHint("");
				}else {   
					edtText.setHint(v.getResources().getString(R.string.time_left_default_value));
				}
			}			
		};
	}
	
	/* ***************************** AMAZON PURCHASE OVERRIDDEN APIS ****************************** */

	@Override
	public void onReceiptsResponse(ReceiptsResponse response) {
	}

	@Override
	public void onSearchByIdResponse(SearchByIdResponse response) {
	}

	@Override
	public void onSearchResponse(SearchResponse response) {
	}

	@Override
	public void onServiceStatusResponse(ServiceStatusResponse response) {
		// An empty list of supported purchase experiences marks purchases as unsupported; the flag
		// is static and shared by every activity.
		amazonPurchaseSupported = !response.getSupportedPurchaseExperiences().isEmpty();
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String titleBuyNow = getResources().getString(R.string.buy_now);
		String message;
		
		switch (response.getStatus()) {
		case SUCCESSFUL:
			// Ask whether the item should also be removed from tracking
			message = getResources().getString(R.string.amazon_wish_to_remove_track);
			// Yes removes the track, no marks it as bought
			DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final HandleTrackPurchasedItem handler = new HandleTrackPurchasedItem();
					handler.dialog = ProgressDialog.show(ParentActivity.this, "",
							getResources().getString(R.string.removing), true, false);
					handler.activity = ParentActivity.this;
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								handler.response = RestClient.getUserService(ParentActivity.this)
										.removeTrack(DeoSession.token, productPurchasing.id, true);
								// 1 tells HandleTrackPurchasedItem the track was removed; the 0
								// sent below means it was only marked as bought.
								handler.sendEmptyMessage(1);
							} catch (RetrofitError e) {
								Log.e(TAG, "Error updating item (" + productPurchasing.id +
										"), deo unavailable: " + e.getMessage(), e);
								handler.sendEmptyMessage(-1);
							} finally {
								// Cleared whether or not the request succeeded, so a later
								// response cannot reuse this track.
								productPurchasing = null;
							}
						}
						
					};
					thread.start();
				}
			};		
			
			DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final HandleTrackPurchasedItem handler = new HandleTrackPurchasedItem();
					handler.dialog = ProgressDialog.show(ParentActivity.this, "",
							getResources().getString(R.string.updating_item), true, false);
					handler.activity = ParentActivity.this;
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								handler.response = RestClient.getUserService(ParentActivity.this)
										.trackBought(DeoSession.token, productPurchasing.id, true);
								handler.sendEmptyMessage(0);
							} catch (RetrofitError e) {
								Log.e(TAG, "Error removing item (" + productPurchasing.id +
										"), deo unavailable: " + e.getMessage(), e);
								handler.sendEmptyMessage(-1);
							} finally {
								productPurchasing = null;
							}
						}
					};
					thread.start();
				}
			};
			
			UiUtils.showYesNoDialog(this, titleBuyNow, message, positiveClickListener, negativeClickListener);
			// Set as soon as the dialog opens, before the user answers, so the main list refreshes
			// either way.
			MainActivity.updateUi = true;
			break;
			
		case FAILED:
			break;

		case PENDING:
			message = getResources().getString(R.string.amazon_pending);
			UiUtils.showMessageDialog(this, titleBuyNow, message);
			break;

		case INVALID_ID:
			message = getResources().getString(R.string.amazon_invalid_product);
			UiUtils.showMessageDialog(this, titleBuyNow, message);
			break;
		case NOT_SUPPORTED:
			amazonPurchaseSupported = false;
			// If not supported, invoke the deepLink
			buyNow(productPurchasing, null);
			break;
		default:
			productPurchasing = null;
			break;
		}
	}
	
	// Handles the result of the request made after a user has bought an item;
	// it needs the activity and the progress dialog

	static class HandleTrackPurchasedItem extends Handler{
		ParentActivity activity = null;
		SuccessResponse response = null;
		ProgressDialog dialog = null;
		
		@Override
		public void handleMessage(Message msg) {
			// Codes: -1 is a failed request (response is still null), 1 means the track was
			// removed, 0 means it was marked as bought.
			if (msg.what < 0) {
				UiUtils.longMessage(activity, activity.getResources().getString(R.string.deo_unavailable));
			} else {
				if (response.errorCode != null) {
					UiUtils.longMessage(activity, response.errorMessage);
				}else {

					MainActivity.updateUi = true;

					// After a removal the detail screen closes because its item is gone; after
					// marking as bought it refreshes instead. Any other activity always goes back.
					if(activity instanceof MainActivity || activity instanceof ItemDetailActivity) {
						if(activity instanceof ItemDetailActivity && msg.what > 0) {
							activity.onBackPressed();
						} else {
							activity.updateUI();
						}
					} else {
						activity.onBackPressed();
					}

					if(msg.what > 0) {
						UiUtils.longMessage(activity, activity.getResources().getString(R.string.item_removed_from_tracking));
					}
				}
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (DeoSession.isPermissionDeniedOnWsRequest(response)) {
				DeoSession.logout(activity);
			}

		}

	}
	
	/**
	 * @param userProductTrack
	 * 
	 * Returns a listener that starts the purchase of the given tracked product.
	 */
	public View.OnClickListener getOnClickBuyNowListener(final UserProductTrack userProductTrack) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buyNow(userProductTrack, view);
			}
		};
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void buyNow(final UserProductTrack userProductTrack, View view) {

		// UNAVAILABLE_PRODUCT_PRICE is the price placeholder of unavailable products
		if (userProductTrack.product.getLowestPrice().equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
			Toast.makeText(this, R.string.currently_unavailable_message, Toast.LENGTH_LONG).show();
		} else {
			// Links and partners come from the SEM_3 entry only.
			ProductOnProvider pop = userProductTrack.product.getProductOnProvider(ProductProvider.SEM_3);
			String url = pop.url;
			
			getStoreDeepLink(url);
			
			// Order of preference: a store deep link, then the Two Tap screen for partnered
			// products, then the plain browser. A null url opens nothing.
			if (url != null) {

				String deepLinkURL = getStoreDeepLink(url);
				if (deepLinkURL != null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(deepLinkURL));
					startActivity(i);
				} else if (pop.partners != null && pop.partners.contains(Partner.TWO_TAP)) {
					Intent intent = new Intent(this,TwoTapActivity.class);
					intent.setData(Uri.parse(url));
					startActivity(intent);

				} else {
					// Open the product url in the browser
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			}
		}
	}

	private String getStoreDeepLink(final String URL) {
		StoreDeepLink storeDeepLink = StoreDeepLinkFactory.getStoreDeepLink(URL);
		// Null when no deep link type matches the url or isAvailable reports false.
		if ((storeDeepLink != null) && storeDeepLink.isAvailable(this) ) {
			return storeDeepLink.getDeepLink(URL);
		} else {
			return null;
		}
	}

	/**
	 * This methods tries to fetch the necessary HTML's for a given item requesting webservice only when necessary and returns true if
	 * product options html parsing is finally needed. If it returns false, means no further parsing need to be done.
	 * 
	 * @param resolverFilter
	 * @param resolverResult
	 * @param ERROR_STRING_MESSAGE
	 * @param context
	 * @return true if product options html parsing is finally needed and finished, false otherwise
	 */
	public static boolean resolveItemMoreData(ResolverFilter resolverFilter,
			ResolverResult resolverResult, int ERROR_STRING_MESSAGE, Context context) {
		boolean resolvedOptions = false;
		String itemFetchErrorMessage = context.getResources().getString(ERROR_STRING_MESSAGE);
		// Loops as long as the last answer asks for more data. Each round fetches the requested
		// pages into resolverFilter and resolves again; any fetch or request failure ends the loop
		// with error 112 and the given message.
		while (resolverResult.needMoreData) {
			// Case 1: need mobile main url html
			if (resolverResult.needMobileMainHtml) {
				resolverFilter.url = resolverResult.mobileMainUrlToFetch;
				resolverFilter.mobileMainHtml = HtmlParser.fetchHTML(resolverResult.mobileMainUrlToFetch, 3);

				if (resolverFilter.mobileMainHtml == null) {
					resolverResult.errorCode = 112;
					resolverResult.errorMessage = itemFetchErrorMessage;
					break;
				} else {
					// If the product is already resolved, nothing more needs to be fetched
					try {
						ResolverResult rr = RestClient.getProductService(context).resolve(resolverFilter);
						if(rr.product != null && rr.product.id != null){
							cloneResolverResult(resolverResult, rr);
							break;
						}
					} catch (RetrofitError e) {
						Log.e(TAG, "Error resolving (" + resolverFilter.url + "): " + e.getMessage(), e);
						resolverResult.errorCode = 112;
						resolverResult.errorMessage = itemFetchErrorMessage;
						break;
					}
				}
			}
			// Case 2: need a mobile show price html
			if (resolverResult.needMobileShowPriceHtml) {
				resolverFilter.mobileShowPriceHtml = HtmlParser.fetchHTML(resolverResult.mobileShowPriceUrlToFetch, 3);
				if (resolverFilter.mobileShowPriceHtml == null) {
					resolverResult.errorCode = 112;
					resolverResult.errorMessage = itemFetchErrorMessage;
					break;
				}
			}
			// Case 3: need mobile options HTMLs
			if (resolverResult.needMobileOptionsHtml) {
				// Set before the fetch, so the method returns true once an options step was
				// attempted, even if that step then failed.
				resolvedOptions = true;
				String optionsMainHtml = HtmlParser.fetchHTML(resolverResult.mobileOptionsUrlToFetch, 3);
				if (optionsMainHtml == null) {
					resolverResult.errorCode = 112;
					resolverResult.errorMessage = itemFetchErrorMessage;
					break;
				}
				// Replaced on every round, so the filter only holds the options pages of the
				// latest round.
				resolverFilter.mobileOptionHtmls = new ArrayList<String>();

				// Add the first option page
				resolverFilter.mobileOptionHtmls.add(optionsMainHtml);

				// Check if more option pages need to be fetch and parsed (i.e. product with several page options in amazon)
				List<String> moreOptionsHtmls = checkNeedMoreOptionsPage(resolverResult.mobileOptionsUrlToFetch, optionsMainHtml, resolverResult.productProvider);
				if (moreOptionsHtmls == null) {
					resolverResult.errorCode = 112;
					resolverResult.errorMessage = itemFetchErrorMessage;
					break;
				}
				resolverFilter.mobileOptionHtmls.addAll(moreOptionsHtmls);

			}
			try {
				// Fetching more data to get the item done!
				ResolverResult rr = RestClient.getProductService(context).resolve(resolverFilter);
				// Overwrites resolverResult in place; this is how the caller sees the outcome and
				// how the loop condition is refreshed.
				cloneResolverResult(resolverResult, rr);
			} catch (RetrofitError e) {
				Log.e(TAG, "Error resolving (" + resolverFilter.url + "): " + e.getMessage(), e);
				resolverResult.errorCode = 112;
				resolverResult.errorMessage = itemFetchErrorMessage;
				break;
			}
		}
		return resolvedOptions;
	}

	/**
	 * Just try to resolve an item, and since no main html dependency, returns directly the result.
	 * 
	 * @param resolverFilter
	 * @param resolverResult
	 * @param ERROR_STRING_MESSAGE
	 * @param context
	 * @return Always true
	 */
	public static boolean resolveItem(ResolverFilter resolverFilter, ResolverResult resolverResult,
			int ERROR_STRING_MESSAGE, Context context) {
		// Nothing here depends on fetched HTML, so the result is always true; a failed request
		// only sets error 112.
		boolean resolvedOptions = true;
		String itemFetchErrorMessage = context.getResources().getString(ERROR_STRING_MESSAGE);
		try {
			// Fetching more data to get the item done!
			ResolverResult rr = RestClient.getProductService(context).resolve(resolverFilter);
			cloneResolverResult(resolverResult, rr);
		} catch (RetrofitError e) {
			Log.e(TAG, "Error resolving (" + resolverFilter.url + "): " + e.getMessage(), e);
			resolverResult.errorCode = 112;
			resolverResult.errorMessage = itemFetchErrorMessage;
		}
		return resolvedOptions;
	}

	/**
	 * Copies the fields of a {@link ResolverResult} into another one.
	 * 
	 * @param originalResolverResult the result to fill
	 * @param resolverResultToClone the result to copy from
	 */
	private static void cloneResolverResult(ResolverResult originalResolverResult, ResolverResult resolverResultToClone) {
		// Copied field by field so the caller's own object is updated; product is shared by
		// reference.
		originalResolverResult.errorCode = resolverResultToClone.errorCode;
		originalResolverResult.errorMessage = resolverResultToClone.errorMessage;
		originalResolverResult.mobileOptionsUrlToFetch = resolverResultToClone.mobileOptionsUrlToFetch;
		originalResolverResult.mobileMainUrlToFetch = resolverResultToClone.mobileMainUrlToFetch;
		originalResolverResult.mobileShowPriceUrlToFetch = resolverResultToClone.mobileShowPriceUrlToFetch;
		originalResolverResult.needMobileMainHtml = resolverResultToClone.needMobileMainHtml;
		originalResolverResult.needMobileOptionsHtml = resolverResultToClone.needMobileOptionsHtml;
		originalResolverResult.needMobileShowPriceHtml = resolverResultToClone.needMobileShowPriceHtml;
		originalResolverResult.needMoreData = resolverResultToClone.needMoreData;
		originalResolverResult.product = resolverResultToClone.product;
		originalResolverResult.productProvider = resolverResultToClone.productProvider;
	}

	/**
	 * Method that checks whether or not there is a need to fetch more pages for a given options main html
	 * 
	 * @param optionsMainUrl
	 * @param optionsMainHtml
	 * @param productProvider
	 * @return the additional option pages, or null on a fetch error or an unsupported provider
	 */
	private static List<String> checkNeedMoreOptionsPage(String optionsMainUrl,
			String optionsMainHtml, ProductProvider productProvider) {
		// Only the extra pages are returned; the caller adds the main page itself.
		List<String> result = new ArrayList<String>();

		// Only Amazon paging is handled. Any other provider, or none, returns null, which the
		// caller reports as a fetch error.
		if (productProvider != null) {
			switch (productProvider) {
			case AMAZON:
				List<String> optionsHtml = new ArrayList<String>();
				optionsHtml.add(optionsMainHtml);

				// The main options page counts as page 1, so extra pages start at 2 and are
				// fetched four at a time: p=2..5, then p=6..9, and so on.
				int pageStart = 2;
				// Paging continues while the last page of the latest batch still shows a next
				// link; on the first pass that page is the main page.
				while (checkHasNextButton(optionsHtml)) {
					List<String> moreOptionsUrls = new ArrayList<String>();
					for (int i = pageStart; i <= (pageStart + 3); i++) {
						// The page number is appended with "&", so the options url must already
						// carry a query string.
						moreOptionsUrls.add(optionsMainUrl + "&p=" + i);
					}
					pageStart += 4;

					optionsHtml = HtmlParser.fetchHTML(moreOptionsUrls, 3, 4);
					// One failed batch discards every page collected so far.
					if (optionsHtml == null) {
						result = null;
						break;
					}
					for (String stringHtml : optionsHtml) {
						Document doc = Jsoup.parse(stringHtml);
						Elements links = doc.getElementsByAttributeValueContaining("class", "a-touch-link");

						// Count the active options links in the current page; pages with 2 or more are skipped
						int countActives = 0;
						for (int i = 0; i < links.size(); i++) {

							Element link = links.get(i);
							if (link.tagName().equals("a")
									&& (link.attr("class").contains("a-active"))) {
								countActives++;
								// Two active links are enough to drop the page, so counting stops
								// there.
								if (countActives >= 2) {
									break;
								}

							}
						}

						if (countActives <= 1) {
							result.add(stringHtml);
						}
					}
				}
				break;
			default:
				result = null;
				break;
			}
		} else {
			result = null;
		}

		return result;
	}

	private static boolean checkHasNextButton(List<String> optionsHtml) {
		boolean result = false;
		if (optionsHtml != null && !optionsHtml.isEmpty()) {
			// Only the last page in the list and the first pagination block on it are checked; a
			// null or empty list means no next page.
			Document doc = Jsoup.parse(optionsHtml.get(optionsHtml.size() - 1));
			Elements links = doc.getElementsByAttributeValueContaining("class", "a-pagination");
			if (!links.isEmpty()) {
				result = !links.get(0).getElementsByAttributeValueContaining("class", "a-last").isEmpty();
			}
		}
		return result;
	}
	
	// -----------------------------------------------------------------------------------------------
	/**
	 * Simulates a price notification using the first product track of the user
	 */
	@SuppressLint("HandlerLeak")
	protected void simulateNotification(final boolean validProduct) {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.resolving), true, false);

		final DeoList<UserProductTrack> tracksList = new DeoList<UserProductTrack>();

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what < 0) {
					UiUtils.longMessage(ParentActivity.this, getResources().getString(R.string.deo_unavailable));
				} else if (tracksList.errorCode != null) {
					UiUtils.longMessage(ParentActivity.this, tracksList.errorMessage);
				} else {
					if (tracksList.result != null && !tracksList.result.isEmpty()){

						// Only the first track is used; its valid flag is set to the requested
						// outcome before the notification is sent.
						tracksList.result.get(0).valid = validProduct;

						UserProductTrack track = tracksList.result.get(0);
						
						GcmIntentService.sendNotification(DeoSession.email, track.id, track.product.getLowestPrice(), track.product.name, validProduct, ParentActivity.this);

					}else {
						UiUtils.longMessage(ParentActivity.this, getResources().getString(R.string.no_items_found));
					}
				}

				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (DeoSession.isPermissionDeniedOnWsRequest(tracksList)) {
					DeoSession.logout(ParentActivity.this);
				}

			}

		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					DeoList<UserProductTrack> tracksListFound = RestClient.getUserService(ParentActivity.this).track(DeoSession.token, "", null, true);

					// The fields are copied into the final list captured by the handler, since the
					// worker cannot reassign that variable.
					tracksList.result = tracksListFound.result;
					tracksList.errorCode = tracksListFound.errorCode;
					tracksList.errorMessage = tracksListFound.errorMessage;

					handler.sendEmptyMessage(0);

				} catch (RetrofitError e) {
					// Only a connection failure is logged; every RetrofitError is reported.
					if (e.getCause() != null && e.getCause() instanceof ConnectException) {
						Log.e(TAG, "Error consulting tracks, deo unavailable: " + e.getMessage(), e);
					}
					handler.sendEmptyMessage(-1);
				}
			}
		};
		thread.start();
	}

	// ------------------------------------------------------------------------------------------------
	// Code for ChartsView

	public void updateLineChart(LineChartView mLineChart, TextView txtPriceChartTitle,
			UserProductTrack userProductTrack, int baseChartHeight) {

		// The chart grows with the window height over 800, up to a height of 400
		Point size = UiUtils.getWindowSize(this);
		if (size.y > 800) {
			// With a base of 200 and a window height of 1000, the height becomes 400; at 1100 it
			// would be 500 and is capped at 400. At 800 or less the base is used unchanged, even
			// when it is above 400.
			baseChartHeight = baseChartHeight + (size.y - 800);
			if (baseChartHeight > 400) {
				baseChartHeight = 400;
			}
		}

		// baseChartHeight is in dp up to here and is converted to pixels only for the layout
		// height.
		mLineChart.getLayoutParams().height = UiUtils.convertDpToPx(this, baseChartHeight);

		mLineChart.reset();

		String label;

		mLineChart.setVisibility(View.VISIBLE);
		txtPriceChartTitle.setVisibility(View.VISIBLE);
		List<ProductHistory> productHistories = userProductTrack.product.productHistory;
		if (productHistories == null || productHistories.isEmpty()) {
			mLineChart.setVisibility(View.GONE);
			txtPriceChartTitle.setVisibility(View.GONE);

		} else {
			// This sorts the product's own list in place, so the new order is seen by every other
			// holder of that list.
			Collections.sort(productHistories);
			Collections.reverse(productHistories);
			
			// Max value is the value to display in the higher axis
			int maxValue = 0;
			
			// Keyed by the formatted day label, so several checks on the same day collapse into
			// one entry, and the last one in list order wins.
			Map<String, Double> productHistMap = new HashMap<String, Double>();
			for (ProductHistory prodHist: productHistories) {
				if (!prodHist.price.equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
					// Skip the placeholder price of unavailable products
					productHistMap.put(UiUtils.dateFormatForChart(prodHist.checkedDate), prodHist.price); 
					// This is one more than the integer part of each real price, so the axis
					// always clears the highest price; 246.5 gives 247.
					maxValue = Math.max(prodHist.price.intValue() + 1, maxValue);
				}

			}
			if (productHistMap.isEmpty()) {
				// All the history prices are unavailable, no chart is drawn
				mLineChart.setVisibility(View.GONE);
				txtPriceChartTitle.setVisibility(View.GONE);
				return;
			}
			
			// Leave some room over the highest price
			maxValue *= 1.1;

			ProductHistory firstProductHistory = productHistories.get(0);
			Double currentPrice = firstProductHistory.price;
			// When the starting entry holds the unavailable placeholder, the line starts at 0
			// until a real price is found.
			if (firstProductHistory.price.equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
				currentPrice = Double.valueOf(0);
			}
			Calendar currentDateCal = Calendar.getInstance();
			currentDateCal.setTime(firstProductHistory.checkedDate);
			currentDateCal.set(Calendar.HOUR_OF_DAY, 0);
			currentDateCal.set(Calendar.MINUTE, 0);
			currentDateCal.set(Calendar.SECOND, 0);
			currentDateCal.set(Calendar.MILLISECOND, 0);
			Date currentDate = currentDateCal.getTime();

			// Start of tomorrow, the end of the chart range
			Calendar tomorrowDateCal = Calendar.getInstance();
			tomorrowDateCal.set(Calendar.HOUR_OF_DAY, 0);
			tomorrowDateCal.set(Calendar.MINUTE, 0);
			tomorrowDateCal.set(Calendar.SECOND, 0);
			tomorrowDateCal.set(Calendar.MILLISECOND, 0);
			tomorrowDateCal.add(Calendar.DATE, 1);

			// One point per day, from the first history date until today
			LineSet dataBeforeTrack = new LineSet();

			// Both ends are at midnight and the bound is the start of tomorrow, so today is
			// included; a first date three days ago gives four points.
			while (currentDate.compareTo(tomorrowDateCal.getTime()) < 0) {

				label = UiUtils.dateFormatForChart(currentDate);

				// Standard lines
				if (productHistMap.containsKey(label)) {
					// We have price data for this date
					currentPrice = productHistMap.get(label);
				}
				// Days without a history entry repeat the last known price, so every day up to
				// today gets a point.
				dataBeforeTrack.addPoint(new com.db.chart.model.Point(label, currentPrice.floatValue()));
				currentDateCal.setTime(currentDate);
				currentDateCal.add(Calendar.DATE, 1);
				currentDate = currentDateCal.getTime();
			}

			final int MAX_VALUES_IN_AXIS = 7;

			// First try to delete the extra labels in the X axis to avoid cramping the view
			if (dataBeforeTrack.size() > MAX_VALUES_IN_AXIS) {
				// Only labels are cleared; every daily point is still drawn.
				List<Integer> indexes = getPositionsToKeepLabel(dataBeforeTrack.size(), MAX_VALUES_IN_AXIS);
				for (int i = 0; i < dataBeforeTrack.size(); i++) {
					if (!indexes.contains(i)) {
						dataBeforeTrack.getEntries().get(i).setLabel("");
					}
				}
			}

			// Now customize it and show it
			int before_track_color = getResources().getColor(R.color.green_deo);
			int white = getResources().getColor(R.color.white);

			dataBeforeTrack.setDots(false).setLineThickness(4.0f).setLineColor(before_track_color)
					.setFill(true)
					.setFillColor(getResources().getColor(R.color.chart_fill)).setDashed(false).setSmooth(false);
			if (dataBeforeTrack.size() == 1) {
				// We want a fancier appearance when we display only one point
				dataBeforeTrack.setDots(true).setDotsColor(white).setDotsRadius(9.0f)
						.setDotsStrokeThickness(4.0f).setDotsStrokeColor(before_track_color)
						.setLineThickness(4.0f).setLineColor(before_track_color)
						.setFill(true)
						.setFillColor(getResources().getColor(R.color.chart_fill)).setDashed(false).setSmooth(true);
				mLineChart.setGrid(paintGridChart());
			}

			// Add the data and set the range of the Y axis
			mLineChart.addData(dataBeforeTrack);
			
			setChartMaxValue(mLineChart, maxValue);

			// Some last preferences..
			mLineChart.setHorizontalGrid(paintGridChart())
					.setThresholdLine(2, paintGridChart())
					.setLabels(true)
					.setAxisYPrefixLabel(getResources().getString(R.string.currency_sign))
					.setFontSize(16).animate(animationChart());
		}
	}

	// Sample values: when maxValue is 271, then its Max Axis 275 and Step will be 55, to have 5 dashes
	private static ChartView setChartMaxValue(LineChartView mLineChart, int maxValue) {
		// From 5 up, the maximum is rounded up to a multiple of 5 and split into five steps, so
		// 271 becomes 275 with step 55.
		if (maxValue >= 5) {
			while (maxValue % 5 != 0) {
				maxValue++;
			}
			return mLineChart.setMaxAxisValue(maxValue, maxValue / 5);
		}
		// Below 5 the argument order matters: ++maxValue is evaluated first, so both arguments get
		// the incremented value. For example, 3 gives setMaxAxisValue(4, 4) with a step of 1.
		return mLineChart.setMaxAxisValue(++maxValue, maxValue).setStep(1);
	}

	// Paint Object to pass in all the grid settings
	private static Paint paintGridChart() {
		Paint gridPaint = new Paint();
		gridPaint.setColor(Color.parseColor("#b0bec5"));
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setAntiAlias(true);
		gridPaint.setStrokeWidth(Tools.fromDpToPx(1));
		return gridPaint;
	}

	// Custom animation we want to assign to the Graphic
	private static Animation animationChart() {
		return new Animation().setAnimateInSequence(true).setEasing(new ElasticEaseOut());
	}

	private static List<Integer> getPositionsToKeepLabel(int dataSize, int numberLabelsToKeep) {
		int x0 = 0;
		int y0 = 0;
		int x1 = dataSize - 1;
		int y1 = 0;
		int step = 1;

		List<DeoPoint> result = new ArrayList<DeoPoint>();

		// adjust step to number of axisLabels:
		step = x1 / (numberLabelsToKeep);

		boolean validated = false;
		while (!validated) {
			DeoPoint startX = new DeoPoint(x0, y0);
			DeoPoint endX = new DeoPoint(x1, y1);
			result = findAllPointsInLine(startX, endX, step);
			// The step only grows, so the first step giving at most numberLabelsToKeep positions
			// is used; the first and last index are always among them.
			if (result.size() > numberLabelsToKeep) {
				step++;
			} else {
				validated = true;
			}
		}

		List<Integer> intResult = new ArrayList<Integer>();
		for (DeoPoint point : result) {
			intResult.add(point.x);
		}

		return intResult;
	}

	private static List<DeoPoint> findAllPointsInLine( DeoPoint start, DeoPoint end, float distance) {
		// Calculate to total number of steps / points we will output
		double l = Math.hypot(start.x - end.x, start.y - end.y);
		// The points lie on the x axis here, so the length is just the index span; numberSteps
		// segments give numberSteps + 1 points, both ends included.
		int numberSteps = (int)Math.floor(l / distance);

		// Find all the points
		List<DeoPoint> result = new ArrayList<DeoPoint>(numberSteps);
		for(int i = 0; i <= numberSteps; i++) {
			float t = (float)i / numberSteps; // 1.0/N, 2.0/N, ..., (N-1.0)/N, 1
			result.add(interpolate(start, end, t));
		}
		return result;
	}
	
	  private static DeoPoint interpolate(DeoPoint a, DeoPoint b, float t) 
	    {
	    	float u = 1.0f - t;
	    	float x = u * a.x + t * b.x;
	        float y = u * a.y + t * b.y;
	        // Casting truncates, so intermediate positions round down; 19 × 1/6 ≈ 3.17 becomes 3.
	        return new DeoPoint((int)x, (int)y);
	    }
	  
	  /*
	   * Manual check of the label positions calculation
	   */
	  public static void main(String[] args) {
		  
		  // Repeats the step search of getPositionsToKeepLabel for end indexes 13 to 49 with 7
		  // labels.
		  for (int i = 13; i < 50; i++) {
			  boolean validated = false;
			  int numberLabelsToKeep = 7;
				int x0 = 0;
				int y0 = 0;
				int x1 = i;
				int y1 = 0;
				
			  
			  // Initial step; it grows until the points fit in the number of labels
			  int step = i / numberLabelsToKeep;
			  
			  List<DeoPoint> result = new ArrayList<DeoPoint>();
			  
			  while (!validated) {
					DeoPoint startX = new DeoPoint(x0, y0);
					DeoPoint endX = new DeoPoint(x1, y1);
					result = findAllPointsInLine(startX, endX, step);
					if (result.size() > numberLabelsToKeep){
						step++;
					} else {
						validated=true;
					}
				}	 
		  }		 
	  }	  
}
