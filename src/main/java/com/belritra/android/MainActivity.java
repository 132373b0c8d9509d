package com.belritra.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.associates.AssociatesAPI;
import com.taldetra.mob.android.scheduler.SchedulerManager;
import com.belritra.android.adapters.UserProductTrackArrayAdapter;
import com.belritra.android.beans.DeoList;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.PreferencesUtils;
import com.belritra.android.utils.UiUtils;

import java.net.ConnectException;
import java.util.Date;

import retrofit.RetrofitError;

/**
 * Items the user is tracking and other user's action areas.
 * @see ParentActivity
 */
public class MainActivity extends ParentActivity {

	/** Log tag for this activity. */
	private static final String TAG = LoggerUtils.getLoggerTag(MainActivity.class.getSimpleName());
	/** Key of intent extra used to set the product name on this activity to search it on users items. */
	protected static final String EXTRA_ITEM_TO_SEARCH = "EXTRA_ITEM_TO_SEARCH"; 
	/** Cache time used on this activity.*/
	private static final long CACHE_PERIOD = 10 * 60 * 1000; // 10 minutes
	/** Flag used to determine if UI must be updated on {@link #onResume()}. */
	public static boolean updateUi = true;
	/** Object of cached product tracks.*/ 
	private DeoList<UserProductTrack> tracksList = null;
	/** Timestamp of last cache update */
	private long laskCheck = 0; 
	/** Flag to force to reloads remotely the tracks list. */
	private boolean forceReload = false;
	/** Product name token used to filter the tracks list. */
	private String filterByProductName = null;
	/** Instance of last accessed product track on a detailed view. */
	public static UserProductTrack lastProductTrackOnDetail = null;
	/** Instance of swipe refresh layout */
	private SwipeRefreshLayout swipeRefreshLayout = null;
	/** Cron task string representation (Runs every 6 hours) */
	private static final String crawlerCronJob = "0 */6 * * *";
	/** Crawler period in milliseconds (6 hours) */
	private static final long crawlerCronPeriod = 6 * 60 * 60 * 1000; // 6 hours 

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		getActionBar().hide();
		
		AmazonPurchasingListener amazonPurchasingListener = AmazonPurchasingListener.getInstance();
		amazonPurchasingListener.setContext(this);

		// AssociatesAPI setup failures are caught and flagged on the purchasing listener, so the
		// activity still opens when the store service cannot start.
		try {
            AssociatesAPI.Config config = new AssociatesAPI.Config(
            		getResources().getString(R.string.amazon_app_key),
            		this);

            AssociatesAPI.initialize(config);
            
            AssociatesAPI.getShoppingService().setListener(amazonPurchasingListener);
            AssociatesAPI.getShoppingService().getServiceStatus();
            
        } catch (Exception e) {
        	amazonPurchasingListener.setErrorInitialized(true);
            Log.e(TAG, "Error initializing AssociatesAPI: " + e.getMessage(), e);
        }
		
		// stopping all scheduled tasks
		SchedulerManager.getInstance().stopAll(this);
		// Every task is stopped first so the same crawler job is not saved twice. Both branches
		// save the same 6-hour cron job; development mode uses randomness 0, otherwise 21,600,000
		// ms, which fits in an int.
		if (PreferencesUtils.isDevelopmentMode(this)) {
			SchedulerManager.getInstance().saveGlobalRandomness(this, 0);
			SchedulerManager.getInstance().saveTask(this, crawlerCronJob, CrawlerTask.class);
		} else {
			SchedulerManager.getInstance().saveGlobalRandomness(this, (int) crawlerCronPeriod);
			SchedulerManager.getInstance().saveTask(this, crawlerCronJob, CrawlerTask.class);
		}
		SchedulerManager.getInstance().restart(this, CrawlerTask.class);
		
		// Get reference to the layout for refreshing
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		// Add colors to layout
		swipeRefreshLayout.setColorSchemeResources(
				R.color.green, 
				R.color.green_deo, 
				R.color.green, 
				R.color.green_deo);
		// Add refresh listener to layout
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateUI(true);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.belritra.android.ParentActivity#onResume()
	 */
	@Override 
	protected void onResume() {
		super.onResume();
		// Keep the filter used by the previous load, because the intent extra below may replace
		// it.
		String lastFilterByProductName = filterByProductName;
		
		if(!internetAvailable) {
			finish();
		} else {
			// The crawler runs immediately when the last crawl is at or before now minus 6 hours.
			// A stored value of 0 (epoch) always triggers it.
			Date lastTimeCrawled = new Date(PreferencesUtils.getLastTimeCrawled(this));
			if(lastTimeCrawled.compareTo(new Date(System.currentTimeMillis() - crawlerCronPeriod)) <= 0)
				SchedulerManager.getInstance().runNow(this, CrawlerTask.class, 30000);

			if (!DeoSession.isLogged()) {
				DeoSession.logout(this);
				finish();
			} else {
				getActionBar().show();
				
				// when the activity is not resumed thru the back button (thru detail activities), this variable will
				// come null or will return the filter that was sent thru the notification or other activities searching here
				Intent intent = getIntent();
				// Without the extra, filterByProductName keeps its previous value instead of being
				// cleared.
				if(intent != null && intent.hasExtra(EXTRA_ITEM_TO_SEARCH)) {
					filterByProductName = intent.getSerializableExtra(EXTRA_ITEM_TO_SEARCH).toString().trim();
					getActionBar().setDisplayHomeAsUpEnabled(true);
				} else {
					getActionBar().setDisplayHomeAsUpEnabled(false);
				}
				
				// updating only if necessary
				if(!updateUi) {
					updateUi = true;
				} else {
					// if filter is different from the one loaded last time we load ui
					boolean forceReload = false;
					// Only a non-null filter that differs by value from the last one forces a
					// reload. For example, "tv" then a new "tv" string does not force one.
					// Otherwise the 10-minute cache decides.
					if (!(filterByProductName == lastFilterByProductName || filterByProductName == null) && !filterByProductName.equals(lastFilterByProductName)) {
						forceReload = true;
					}
					updateUI(forceReload);
				}
			}
		}
	}
	
	/**
	 * Stores the flag in the field that updateUI() reads.
	 */
	public void updateUI(boolean forceReload) {
		this.forceReload = forceReload;
		updateUI();
	}
	
	/* (non-Javadoc)
	 * @see com.belritra.android.ParentActivity#updateUI()
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void updateUI() {
		final Long now = System.currentTimeMillis();
		
		// check if local items are still valid
		if(forceReload || (now - laskCheck) > CACHE_PERIOD) { 
			final TextView noItems = (TextView) findViewById(R.id.noItems);
			noItems.setVisibility(View.GONE);

			final ProgressDialog dialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.loading_items), true, false);
			// Created on the UI thread, so handleMessage can touch views. A negative what means
			// the connection failed; 0 means tracksList was assigned.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// deo ws communication error
					if(msg.what < 0) {
						UiUtils.longMessage(MainActivity.this, 
								MainActivity.this.getResources().getString(R.string.deo_unavailable));
					
					// deo ws logic communication error		
					} else if(tracksList.errorCode != null) {
						UiUtils.longMessage(MainActivity.this, tracksList.errorMessage);
					
					} else {
						// there are no items to show
						if(tracksList.result.isEmpty()) {
							noItems.setVisibility(View.VISIBLE);

							if(filterByProductName != null) {
								UiUtils.longMessage(MainActivity.this,
										MainActivity.this.getResources().getString(R.string.no_items_found));
								MainActivity.this.finish();
							}
						}
						// create adapter for list of product tracks
						UserProductTrackArrayAdapter adapter = new UserProductTrackArrayAdapter(
								MainActivity.this, tracksList.result.toArray(new UserProductTrack[tracksList.result.size()]),
								filterByProductName);
						// populate list with adapter
						final ListView listViewItems = (ListView) MainActivity.this.findViewById(R.id.listItems);
						listViewItems.setAdapter(adapter);
						// scroll down to last viewed track on detail activity
						if(lastProductTrackOnDetail != null && !tracksList.result.isEmpty()) {
							// Reselect the track last opened in detail by matching id, then clear
							// it so the scroll happens only once.
							for(int i = 0; i < tracksList.result.size(); i++) {
								if(tracksList.result.get(i).id.equals(lastProductTrackOnDetail.id)) {
									listViewItems.setSelection(i);
									break;
								}
							}
							// unset variable
							lastProductTrackOnDetail = null;
						}
					}
					if(dialog.isShowing())
						dialog.dismiss();

					// stop swipe refreshing animation
					swipeRefreshLayout.setRefreshing(false);

					// session no longer valid on the service
					if(DeoSession.isPermissionDeniedOnWsRequest(tracksList))
						DeoSession.logout(MainActivity.this);
				}
			};
			
			new Thread() {
				@Override
				public void run() {
					try {
						tracksList = RestClient.getUserService(MainActivity.this).track(
								DeoSession.token, filterByProductName, null, true);
						// The timestamp is set only after a successful call, so a failed load
						// keeps the cache stale and the next call retries.
						laskCheck = now;
						handler.sendEmptyMessage(0);
					} catch (RetrofitError e) {
						// Only a connection failure is logged; every RetrofitError is reported
						// to the handler.
						if(e.getCause() != null && e.getCause() instanceof ConnectException) {
							Log.e(TAG, "Error consulting tracks, deo unavailable: " + e.getMessage(), e);
						}
						handler.sendEmptyMessage(-1);
					}
				}
			}.start();
		}
	}
	
}
