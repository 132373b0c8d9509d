/*
 * Scheduled task that re-checks tracked product prices. While online, it fetches the current
 * user's tracks from the user service using the session token, then asks the product service to
 * resolve each provider URL of each tracked product. Resolutions that need more data are handed to
 * ParentActivity.resolveItemMoreData, and resolver errors are logged and the loop goes on. Status
 * 0 means the pass finished and the crawl time was stored; -1 means the device was offline or a
 * RetrofitError occurred, and no crawl time is saved.
 */
package com.belritra.android;

import android.content.ContextWrapper;
import android.util.Log;

import com.taldetra.mob.android.scheduler.Task;
import com.taldetra.mob.android.scheduler.TaskResult;
import com.belritra.android.beans.DeoList;
import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.ResolverResult;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.LoggerUtils;
import com.belritra.android.utils.NetUtils;
import com.belritra.android.utils.PreferencesUtils;

import java.net.ConnectException;

import retrofit.RetrofitError;

public class CrawlerTask implements Task {

    private static final String TAG = LoggerUtils.getLoggerTag(CrawlerTask.class.getSimpleName());

    @Override
    public String getTitle() {
        return "DEO Crawler Task";
    }

    @Override
    public String getId() {
        return "DEO_Crawler_Task";
    }

    @Override
    public TaskResult doWork(final ContextWrapper ctx) {

        final TaskResult result = new TaskResult();

        // When offline the task ends at once with status -1 and leaves the last-crawled time
        // unchanged.
        if (!NetUtils.isOnline(ctx)) {

            result.setStatus(-1);
            return result;
        }

        try {

            final String filter = null;

            // Uses the static DeoSession.token, so the crawl acts as whoever is currently logged
            // in.
            final DeoList<UserProductTrack> tracksList = RestClient //
                    .getUserService(ctx) //
                    .track(DeoSession.token, filter, null, true);
            if (tracksList.result != null && !tracksList.result.isEmpty()) {
                for (final UserProductTrack track : tracksList.result) {
                    // Products with no provider list are skipped rather than failing the pass.
                    if (track.product.productsOnProviders != null && !track.product.productsOnProviders.isEmpty()) {
                        for (final ProductOnProvider productOnProvider : track.product.productsOnProviders) {

                            final ResolverFilter resolverFilter = new ResolverFilter();
                            resolverFilter.url = productOnProvider.url;
                            // Sets the flag asking the resolver not to resolve options for this
                            // URL.
                            resolverFilter.dontNeedToResolveOptions = true;

                            final ResolverResult resolverResult = RestClient //
                                    .getProductService(ctx) //
                                    .resolve(resolverFilter);

                            if (resolverResult.needMoreData) {
                                ParentActivity.resolveItemMoreData(resolverFilter, resolverResult,
                                        R.string.item_could_not_be_resolved, ctx);
                            }

                            // A resolver error is only logged; it does not stop the loop, so the
                            // pass can still end with status 0.
                            if (resolverResult.errorCode != null) {
                                Log.e(TAG, "Error crawling tracks " + resolverResult + " for product " + productOnProvider);
                            }
                        }
                    }
                }
            }
        }
        catch (final RetrofitError e) {
            // Only connection failures are logged; any other RetrofitError still yields -1 without
            // a log entry.
            if (e.getCause() != null && e.getCause() instanceof ConnectException) {
                Log.e(TAG, "Error crawling tracks, deo unavailable: " + e.getMessage(), e);
            }
            result.setStatus(-1);

            return result;
        }

        // Reached only when the whole loop completes, so a failed pass keeps the previous
        // timestamp.
        PreferencesUtils.setLastTimeCrawled(ctx, System.currentTimeMillis());

        result.setStatus(0);

        return result;
    }

}
