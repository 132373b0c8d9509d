/*
 * Base screen for tracking one product's price: it binds the detail views, fills an option spinner
 * and sends a track request. Picking an option in the spinner resolves that option's product on a
 * background thread, and a HandleOptionResolved handler then redraws the name, price, provider,
 * image and chart on the UI thread. The track button's listener checks the target price, wait
 * period and option on a worker thread, then calls the user service, and a HandleTrackItem handler
 * reports the outcome. The worker threads pass their results and error strings to the handlers
 * through fields on the handler and the activity. initVariables must run before
 * updateOptionsSpinner, and userProductTrack must be set before either spinner method or the track
 * listener is used.
 */
package com.belritra.android;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.chart.view.LineChartView;
import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.ResolverResult;
import com.belritra.android.beans.SuccessResponse;
import com.belritra.android.beans.filters.UserProductTrackBean;
import com.belritra.android.beans.model.Product;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.ProductOption;
import com.belritra.android.beans.model.ProductProvider;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.beans.model.WaitPeriodUnit;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import retrofit.RetrofitError;

public abstract class ItemDetailActivityAbstract extends ParentActivity {
    /**
     * Log tag built from the simple class name by LoggerUtils and shared by both worker threads.
     */
    static final String TAG = LoggerUtils.getLoggerTag(ItemDetailActivityAbstract.class.getSimpleName());
    public static Double WAITING_CHOOSE_OPTION_MARKER = -8.88888888E06;

    protected TextView txtItemName;
    protected TextView txtCurrentPrice;
    protected TextView txtCurrentPriceLabelOn;
    protected TextView txtItemCurrentPriceSite;
    protected ImageView imgCurrentPriceProvider;
    protected EditText edtTargetPrice;
    protected EditText edtTimeLeftValue;
    protected Spinner edtTimeLeftUnit;
    protected ImageView imgItem;
    protected Spinner edtOptions;
    /**
     * Holds the same list object as userProductTrack.product.options, so a spinner position
     * indexes both lists alike, even after the placeholder is inserted at index 0.
     */
    protected List<ProductOption> productOptions;
    protected int productOptionSelectedIndex = -1;
    /**
     * Null means no option is chosen yet. It may also hold the "choose an option" placeholder,
     * which updateOptionsSpinner treats as unchosen.
     */
    protected ProductOption productOptionSelected = null;
    protected Button btnBuyNow;
    protected RelativeLayout layoutDetailItem;
    protected RelativeLayout layoutItemOptions;
    protected LineChartView mLineChart;
    protected TextView txtPriceChartTitle;
    protected UserProductTrack userProductTrack;

    /**
     * Each of these three fields is set by the track worker thread and read by HandleTrackItem on
     * the UI thread. Null means that input has no error.
     */
    protected String edtTargetPriceError = null;
    protected String edtTimeLeftValueError = null;
    protected String edtOptionsError = null;

    /**
     * Looks up every view by id, so it must run after the content view is set. Otherwise
     * findViewById returns null and later calls fail.
     */
    protected void initVariables() {
        txtItemName = (TextView)findViewById(R.id.itemName);
        txtCurrentPrice = (TextView)findViewById(R.id.itemCurrentPrice);
        txtCurrentPriceLabelOn = (TextView)findViewById(R.id.itemCurrentPriceLabelOn);
        imgCurrentPriceProvider = (ImageView)findViewById(R.id.itemCurrentPriceProvider);
        txtItemCurrentPriceSite = (TextView)findViewById(R.id.itemCurrentPriceSite);
        edtTargetPrice = (EditText)findViewById(R.id.edtTargetPrice);
        edtTimeLeftValue = (EditText)findViewById(R.id.edtTimeLeftValue);
        edtTimeLeftUnit = (Spinner)findViewById(R.id.edtTimeLeftUnit);
        imgItem = (ImageView)findViewById(R.id.itemImage);
        edtOptions = (Spinner)findViewById(R.id.edtOptions);
        btnBuyNow = (Button)findViewById(R.id.btnBuyNow);

        // The labels from time_unit_array become the unit spinner's items. The track listener
        // later turns the selected label into a WaitPeriodUnit with valueOf, so each label must
        // match an enum constant name exactly.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.time_unit_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edtTimeLeftUnit.setAdapter(adapter);

        layoutDetailItem = (RelativeLayout)findViewById(R.id.layoutDetailItem);
        layoutItemOptions = (RelativeLayout)findViewById(R.id.itemOptions);
        mLineChart = (LineChartView)findViewById(R.id.linechart);
        txtPriceChartTitle = (TextView)findViewById(R.id.priceChartTitle);

        // The focus listener comes from ParentActivity's getOnFocusEdtTimeLeftListener, built for
        // this field.
        edtTimeLeftValue.setOnFocusChangeListener(getOnFocusEdtTimeLeftListener(edtTimeLeftValue));
    }

    public void updateOptionsSpinner() {
        // A product without options hides the option row and never sets a spinner listener, so no
        // option resolution can start for it.
        if (!userProductTrack.product.hasOptions()) {
            layoutItemOptions.setVisibility(RelativeLayout.GONE);

            // With exactly one option, that option is preselected. With zero options,
            // productOptionSelected keeps its earlier value.
            if (userProductTrack.product.options.size() == 1) {
                // only one option, so it is selected already
                productOptionSelected = userProductTrack.product.options.get(0);
            }
        } else {
            edtOptions.setOnItemSelectedListener(null); // detached while the adapter and selection change, re-attached afterwards
            layoutItemOptions.setVisibility(RelativeLayout.VISIBLE);
            productOptions = userProductTrack.product.options;
            // The adapter is built on the product's own options list, so the placeholder added to
            // that list further down also shows up in the spinner.
            ArrayAdapter<ProductOption> adapter = new ArrayAdapter<ProductOption>(this, R.layout.spinner_dropdown_item, userProductTrack.product.options) {
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // List item being rendered
                    final View v = super.getDropDownView(position, convertView, parent);
                    ProductOption currentItem = getItem(position);
                    // Currently selected value
                    Long selectedId = null;

                    if (userProductTrack != null && userProductTrack.product != null) {
                        selectedId = userProductTrack.product.id;
                    }

                    // A dropdown row is highlighted only when its option's productId equals the id
                    // of the product shown now. After an option is resolved,
                    // userProductTrack.product is that option's product, so its row gets the
                    // highlight.
                    if (currentItem == null || selectedId == null || !currentItem.productId.equals(selectedId)) {
                        // Transparent background if current item is not the current selection
                        v.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        // If current item is selected provide highlighting
                        v.setBackgroundColor(getContext().getResources().getColor(R.color.blue_deo));
                    }

                    // Posted, so it runs after the row has been returned and laid out. It assumes
                    // the row layout holds a TextView with id android.R.id.text1, and it lets long
                    // option names wrap onto several lines.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView view = (TextView) v.findViewById(android.R.id.text1);
                            view.setSingleLine(false);
                        }
                    });

                    return v;
                }
            };

            edtOptions.setAdapter(adapter);

            if (productOptionSelected != null && productOptionSelected.equals(ProductOption.getChooseOptionInstance(this))) {
                // the 'choose an option' entry is only a placeholder, reset it so the cheapest option can be selected automatically
                productOptionSelected = null;
            }

            mainblock: {
                // Auto-selection is skipped if an option is already chosen, or if this is a
                // TrackFromShareActivity. In the second case, with no choice made, the placeholder
                // gets inserted below.
                if (productOptionSelected != null || this instanceof TrackFromShareActivity) {
                    // not need to find the selected option
                    break mainblock;
                }

                // select the option matching the provider with the lowest price
                ProductProvider providerForLowestPrice = userProductTrack.product.getProviderForLowestPrice(this);

                for (ProductOption currentProductOption : userProductTrack.product.options) {
                    // Each option's description is compared with the optionDescription of the
                    // product entry at the cheapest provider, and the first match wins. For
                    // example, if the cheapest provider lists "Blue, 64GB", the option whose
                    // description is "Blue, 64GB" is selected.
                    if (userProductTrack.product.getProductOnProvider(providerForLowestPrice).optionDescription.equals(currentProductOption.description)) {
                        productOptionSelected = currentProductOption;
                        break;
                    }
                }
            }

            if (productOptionSelected == null) {
                // no option found: insert and select the 'Choose an option' entry,
                // so the user has to pick a valid option before tracking
                productOptionSelected = ProductOption.getChooseOptionInstance(this);
                userProductTrack.product.options.add(0, productOptionSelected);
            }

            // indexOf relies on ProductOption.equals, and false means the selection is not
            // animated.
            edtOptions.setSelection(userProductTrack.product.options.indexOf(productOptionSelected), false);
            // Posting the re-attachment moves it to a later pass of the UI message queue, after
            // the selection set just above.
            edtOptions.post(new Runnable() {
                @Override
                public void run() {
                    edtOptions.setOnItemSelectedListener(getOnItemSelectedOption());
                }
            });
        }
    }

    private AdapterView.OnItemSelectedListener getOnItemSelectedOption() {
        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // position indexes productOptions, which is the list the adapter displays.
                final ProductOption selected = productOptions.get(position);

                // A real option gets resolved. For the placeholder, the else branch hides the
                // price, provider, image and chart and shows the "choose an option" prompt.
                if (!selected.equals(ProductOption.getChooseOptionInstance(ItemDetailActivityAbstract.this))) {
                    final HandleOptionResolved handler = new HandleOptionResolved();
                    // The indeterminate, cancelable progress dialog is passed to the handler,
                    // which dismisses it once the worker sends its message.
                    handler.dialog = ProgressDialog.show(ItemDetailActivityAbstract.this, "", getResources().getString(R.string.resolving), true, true);
                    handler.activity = ItemDetailActivityAbstract.this;
                    // The loading thumbnail stays in place until the handler loads the resolved
                    // product's image.
                    imgItem.setImageDrawable(getResources().getDrawable(R.drawable.loading_thumbnail));

                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                // Results are cached on the option itself, so choosing the same
                                // option again skips the network call.
                                if (selected.productResolved != null) {
                                    // the option was already resolved earlier
                                    handler.product = selected.productResolved;
                                } else {
                                    ResolverFilter productFilter = new ResolverFilter();
                                    productFilter.url = selected.url;
                                    productFilter.productId = selected.productId;
                                    // Only the chosen option's product is resolved, not its own
                                    // list of options.
                                    productFilter.dontNeedToResolveOptions = true;

                                    // This result object is filled in place by resolveItem. It
                                    // starts out flagged as needing more data and the mobile main
                                    // page at the option's URL.
                                    ResolverResult productResolved = new ResolverResult();
                                    productResolved.needMoreData = true;
                                    productResolved.needMobileMainHtml = true;
                                    productResolved.mobileMainUrlToFetch = selected.url;

                                    // Runs on this worker thread. The outcome is read from
                                    // productResolved afterwards, through errorCode or product.
                                    ParentActivity.resolveItem(productFilter, productResolved, R.string.item_could_not_be_resolved, ItemDetailActivityAbstract.this);

                                    if (productResolved.errorCode != null) {
                                        // resolving failed, pass the error on to the handler
                                        Product product = new Product();
                                        product.errorCode = productResolved.errorCode;
                                        product.errorMessage = productResolved.errorMessage;
                                        handler.product = product;
                                        handler.sendEmptyMessage(0);
                                        return;
                                    }

                                    // store resolved product to don't need to resolve again for the same option
                                    selected.productResolved = productResolved.product;
                                    handler.product = productResolved.product;
                                }
                                // The handler's product field is assigned before the message is
                                // sent, so handleMessage reads the value it needs.
                                handler.sendEmptyMessage(0);
                            } catch (RetrofitError e) {
                                Log.e(TAG, "Error resolving item (" + selected.url + "), deo unavailable: " + e.getMessage(), e);

                                // Every RetrofitError becomes message -1 for the "unavailable"
                                // toast, and the handler closes the dialog.
                                handler.sendEmptyMessage(-1);
                            }
                        }};

                    thread.start();
                } else {
                    // The leading space matches the format of the price text set by
                    // HandleOptionResolved.
                    txtCurrentPrice.setText(" "+ getResources().getString(R.string.choose_an_option));
                    txtCurrentPriceLabelOn.setVisibility(View.INVISIBLE);
                    imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
                    txtItemCurrentPriceSite.setVisibility(View.INVISIBLE);
                    imgItem.setVisibility(View.INVISIBLE);
                    mLineChart.setVisibility(View.GONE);
                    txtPriceChartTitle.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {}
        };
    }

    /**
     * Static nested listener holding the activity and the URL it sends as productUrl. It reads the
     * form fields and fills the activity's error fields from its worker thread.
     */
    static class onTrackClickListener implements View.OnClickListener {
        final ItemDetailActivityAbstract activity;
        final String urlToResolve;

        public onTrackClickListener(ItemDetailActivityAbstract activity, String urlToResolve) {
            this.activity = activity;
            this.urlToResolve = urlToResolve;
        }

        public void onClick(View view) {
            // The handler is created here on the UI thread, so its handleMessage also runs on the
            // UI thread.
            final HandleTrackItem handler = new HandleTrackItem();
            String dialogMessage = activity.getResources().getString(R.string.tracking);

            // ItemDetailActivity edits an existing track, so the dialog says "updating" instead of
            // "tracking".
            if (activity instanceof ItemDetailActivity) {
                dialogMessage = activity.getResources().getString(R.string.tracking_update);
            }

            handler.dialog = ProgressDialog.show(activity, "", dialogMessage, true, true);
            handler.activity = activity;

            Thread thread = new Thread() {
                public void run() {
                    try {
                        UserProductTrackBean userProductTrackBean = new UserProductTrackBean();
                        userProductTrackBean.userProductTrackId = activity.userProductTrack.id;
                        userProductTrackBean.productId = activity.userProductTrack.product.id;
                        userProductTrackBean.productUrl = urlToResolve;
                        // An empty field becomes 0.0, which then fails the 0.01 check below. Other
                        // input goes through UiUtils.sanitizePrice before Double.valueOf.
                        userProductTrackBean.targetPrice = Double.valueOf(activity.edtTargetPrice.getText().toString().isEmpty() ? "0.0" : UiUtils.sanitizePrice(activity.edtTargetPrice.getText().toString()));

                        if (activity.userProductTrack.product.hasOptions()) {
                            activity.edtOptionsError = null;

                            ProductOption productOption = (ProductOption) activity.edtOptions.getSelectedItem();

                            // The placeholder option carries CHOOSE_OPTION_MARKER as its
                            // productId, so a longValue match means the user hasn't picked a real
                            // option.
                            if (productOption.productId.longValue() == ProductOption.CHOOSE_OPTION_MARKER.longValue()) {
                                activity.edtOptionsError = activity.getResources().getString(R.string.choose_an_option_error);
                                // -9999 marks a validation failure: the handler copies the error
                                // fields onto the inputs and sends no request.
                                handler.sendEmptyMessage(-9999);
                                return;
                            }
                        }

                        activity.edtTargetPriceError = null;

                        // For example, with a lowest price of 10.00, a target of 12.50 or 10.00 is
                        // rejected and 9.99 is accepted. The target must lie in [0.01, lowest
                        // price).
                        if (userProductTrackBean.targetPrice < .01 || userProductTrackBean.targetPrice >= activity.userProductTrack.product.getLowestPrice()) {
                            // target price must be at least 0.01
                            // the target can't be >= to the current price
                            activity.edtTargetPriceError = activity.getResources().getString(R.string.invalid_target_price);
                            handler.sendEmptyMessage(-9999);
                            return;
                        }

                        if (activity.edtTimeLeftValue.getText().toString().isEmpty()) {
                            // An empty wait period falls back to the default stored in the
                            // time_left_default_value string resource, which has to parse as an
                            // int.
                            userProductTrackBean.waitPeriodValue = Integer.valueOf(activity.getResources().getString(R.string.time_left_default_value));
                        } else {
                            userProductTrackBean.waitPeriodValue = Integer.valueOf(activity.edtTimeLeftValue.getText().toString());
                        }

                        activity.edtTimeLeftValueError = null;

                        // Zero and negative values are rejected, for example "0" or "-3".
                        if (userProductTrackBean.waitPeriodValue <= 0) {
                            // wait period value must be greater than zero
                            activity.edtTimeLeftValueError = activity.getResources().getString(R.string.invalid_wait_period);
                            handler.sendEmptyMessage(-9999);
                            return;
                        }

                        userProductTrackBean.waitPeriodUnit = WaitPeriodUnit.valueOf(activity.edtTimeLeftUnit.getSelectedItem().toString());

                        // The response is stored on the handler before message 0 is sent, so
                        // handleMessage can read trackResponse.
                        handler.trackResponse = RestClient.getUserService(activity).track(DeoSession.token, userProductTrackBean);
                        handler.sendEmptyMessage(0);
                    } catch (RetrofitError e) {
                        Log.e(TAG, "Error tracking item (" + activity.userProductTrack + "), deo unavailable: " + e.getMessage(), e);

                        // -1 marks a failed request, and the handler shows the "unavailable"
                        // message.
                        handler.sendEmptyMessage(-1);
                    } catch (NumberFormatException e) {
                        // a wait period too large for an int is an invalid wait period
                        activity.edtTimeLeftValueError = activity.getResources().getString(R.string.invalid_wait_period);
                        handler.sendEmptyMessage(-9999);
                    }
                }
            };

            thread.start();
        }
    }

    /**
     * The chart gets a smaller base height (150) when the option row is visible than when it is
     * hidden (185).
     */
    public int calculateBaseChartHeight() {
        return layoutItemOptions.getVisibility() == RelativeLayout.VISIBLE ? 150 : 185;
    }

    /**
     * Shows or hides the detail block and the chart title together with one visibility constant.
     */
    public void visibility(int visibility) {
        layoutDetailItem.setVisibility(visibility);
        txtPriceChartTitle.setVisibility(visibility);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Blocks the UI thread for 400 ms before the chart is rebuilt with the new configuration.
        try { Thread.sleep(400L); } catch (InterruptedException ignored) {}

        // The base height is computed again, because it depends on whether the option row is
        // visible.
        updateLineChart(mLineChart, txtPriceChartTitle, userProductTrack, calculateBaseChartHeight());
    }

    /**
     * Message codes: 0 means trackResponse is set, -1 means the request failed, and
     * -9999 means input validation failed.
     */
    static class HandleTrackItem extends Handler {
        /**
         * All three fields are set by onClick before the worker thread starts. trackResponse is
         * set only when the request returns.
         */
        ItemDetailActivityAbstract activity = null;
        SuccessResponse trackResponse = null;
        ProgressDialog dialog = null;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -9999) {
                // setError with a null string clears any earlier error on that field, so only
                // fields that failed this time show a marker.
                activity.edtTargetPrice.setError(activity.edtTargetPriceError);
                activity.edtTimeLeftValue.setError(activity.edtTimeLeftValueError);
                // A missing-option error replaces the generic "item has errors" message, because
                // the option spinner has no error marker of its own.
                if (activity.edtOptionsError != null) {
                    UiUtils.longMessage(activity, activity.edtOptionsError);
                } else {
                    UiUtils.longMessage(activity, activity.getResources().getString(R.string.item_with_errors));
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                return;
            }

            // Checked before trackResponse is touched, because after a failed request the response
            // field is still null.
            if (msg.what < 0) {
                UiUtils.longMessage(activity, activity.getResources().getString(R.string.deo_unavailable));
            } else if (trackResponse.errorCode != null) {
                UiUtils.longMessage(activity, trackResponse.errorMessage);
            } else {
                // On success the message says "updated" for ItemDetailActivity and "created" for
                // other screens. onBackPressed then leaves the screen.
                if (activity instanceof ItemDetailActivity) {
                    UiUtils.longMessage(activity, activity.getResources().getString(R.string.item_on_track_updated_with_success));
                } else {
                    UiUtils.longMessage(activity, activity.getResources().getString(R.string.item_on_track_created_with_success));
                }

                activity.onBackPressed();
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Whenever the service reports denied permission, the session is logged out after the
            // dialog closes.
            if (DeoSession.isPermissionDeniedOnWsRequest(trackResponse)) {
                DeoSession.logout(activity);
            }
        }
    }

    /**
     * Message codes: 0 means product is set, possibly carrying an error, and -1 means the request
     * failed.
     */
    static class HandleOptionResolved extends Handler {
        /**
         * Set by the option listener. product comes from the option cache, the resolver, or an
         * error wrapper built from the resolver's errorCode.
         */
        ItemDetailActivityAbstract activity = null;
        Product product = null;
        ProgressDialog dialog = null;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 0) {
                UiUtils.longMessage(activity, activity.getResources().getString(R.string.deo_unavailable));
            } else if (product.errorCode != null) {
                UiUtils.longMessage(activity, product.errorMessage);
            } else {
                // The resolved option's product replaces the tracked product, so later track
                // requests and the highlight in the dropdown use its id and prices.
                activity.userProductTrack.product = product;

                activity.txtItemName.setText(activity.userProductTrack.product.name);

                // A lowest price equal to the UNAVAILABLE_PRODUCT_PRICE marker shows "currently
                // unavailable" and hides the provider details. Otherwise the price is shown as the
                // currency sign plus UiUtils.formatDecimal of the lowest price.
                if (activity.userProductTrack.product.getLowestPrice().equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
                    activity.txtCurrentPrice.setText(" "+ activity.getResources().getString(R.string.currently_unavailable));
                    activity.txtCurrentPriceLabelOn.setVisibility(View.INVISIBLE);
                    activity.imgCurrentPriceProvider.setVisibility(View.INVISIBLE);
                    activity.txtItemCurrentPriceSite.setVisibility(View.INVISIBLE);
                } else {
                    activity.txtCurrentPrice.setText(" "+ activity.getResources().getString(R.string.currency_sign) + UiUtils.formatDecimal(activity.userProductTrack.product.getLowestPrice()));
                    activity.txtCurrentPriceLabelOn.setVisibility(View.VISIBLE);
                    activity.imgCurrentPriceProvider.setVisibility(View.VISIBLE);
                    activity.txtItemCurrentPriceSite.setVisibility(View.VISIBLE);
                }

                ProductOnProvider productOnProviderForLowestPrice = activity.userProductTrack.product.getProductOnProviderForLowestPrice();

                if (productOnProviderForLowestPrice != null) {
                    // When the provider has an image, the image is shown and the site text is
                    // cleared. If not, the site name is shown as text and the image is cleared.
                    Drawable siteImage = productOnProviderForLowestPrice.getSiteImage(activity);

                    if (siteImage != null) {
                        activity.imgCurrentPriceProvider.setImageDrawable(siteImage);
                        activity.txtItemCurrentPriceSite.setText("");
                    } else {
                        activity.txtItemCurrentPriceSite.setText(productOnProviderForLowestPrice.site);
                        activity.imgCurrentPriceProvider.setImageDrawable(null);
                    }
                }

                String url = activity.userProductTrack.product.getImageUrl();

                // With no image URL the loading thumbnail set by the listener stays, but it is
                // made visible in either case.
                if (url != null) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(activity.userProductTrack.product.getImageUrl(), activity.imgItem);
                }

                activity.imgItem.setVisibility(View.VISIBLE);

                // The spinner is read again when the message arrives. If it shows the placeholder
                // at that point, the chart stays hidden.
                ProductOption selectedOption = (ProductOption) activity.edtOptions.getSelectedItem();

                if (selectedOption.equals(ProductOption.getChooseOptionInstance(activity))) {
                    activity.mLineChart.setVisibility(View.GONE);
                    activity.txtPriceChartTitle.setVisibility(View.GONE);
                } else {
                    activity.updateLineChart(activity.mLineChart, activity.txtPriceChartTitle, activity.userProductTrack, activity.calculateBaseChartHeight());
                }
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Checked after every message, with the same logout rule as HandleTrackItem.
            if (DeoSession.isPermissionDeniedOnWsRequest(product)) {
                DeoSession.logout(activity);
            }
        }
    }
}
