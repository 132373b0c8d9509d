/*
 * Implements a scheduled task that reads a feed URL from the default shared preferences, parses
 * the feed with a SAX content handler and turns the stories it collects into notification
 * messages. doWork clears earlier items, reads the URL, sets up a namespace-aware parser, gives
 * the handler the id remembered from the previous run, parses, stores the first item's id as the
 * next marker, then calls createNotificationMessages. The res and parsedResults fields carry state
 * between doWork and createNotificationMessages. Failures are logged and res is returned.
 */
package com.taldetra.mob.android.scheduler.task;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.GenericRssParser;
import com.taldetra.mob.android.scheduler.GenericRssParser.SingleResult;
import com.taldetra.mob.android.scheduler.NotificationMessage;
import com.taldetra.mob.android.scheduler.Task;
import com.taldetra.mob.android.scheduler.TaskResult;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReaderTask implements Task {

	protected static final String LOG_TAG = "RssTask";

	/**
	 * Holds the id of the first item from the last read, which is handed back to the handler on
	 * the next run.
	 */
	protected static final String PREFS_KEY_LAST_ITEM = "rssreader.lastitem";
	protected static final String PREFS_KEY_RSS_URL = "rssreader.rssurl";

	/**
	 * Collects notification messages; this same instance is returned by every doWork call,
	 * including the early exits.
	 */
	protected TaskResult res = new TaskResult();

	protected GenericRssParser myXMLHandler = new GenericRssParser();
	/**
	 * Replaced after parsing by the handler's item list; createNotificationMessages reads it.
	 */
	protected List<SingleResult> parsedResults = new ArrayList<GenericRssParser.SingleResult>();

	private String rssUrl = null;

	/**
	 * commit writes synchronously, so a doWork that runs right after this call sees the new URL.
	 */
	public static void setRssUrl(Context ctx, String rssUrl) {
		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editPrefs.putString(PREFS_KEY_RSS_URL, rssUrl);
        editPrefs.commit();
	}
	
	public static String getRssUrl(Context ctx) {
		// Returns null when no URL was ever stored, which doWork treats as nothing to do.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREFS_KEY_RSS_URL, null);
	}
	
	public RssReaderTask() {
	}
	
	@Override
	public TaskResult doWork(ContextWrapper ctx) {

		try {
			// clean up
			parsedResults.clear();

			rssUrl = getRssUrl(ctx);
			// A null, empty or whitespace-only URL ends the run with res unchanged.
			if(rssUrl == null || "".equals(rssUrl.trim())) {
				Log.e(LOG_TAG, "url null!"); 
				return res;
			} else {
				Log.i(LOG_TAG, "it seems to work! url["+rssUrl+"]"); 
			}

			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the handler reads localName, which only a namespace aware parser fills
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			// Get the XMLReader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();

			// never load external entities referenced by the feed
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external entity or DTD the feed refers to resolves to empty input, so
					// the parser loads nothing beyond the feed itself.
					return new InputSource(new StringReader(""));
				}
			});

			//load last result
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Null on the first run, when no id is stored yet.
			SingleResult lastResult = loadLastResult(prefs);
			myXMLHandler.setLastResult(lastResult);
			
			// Apply the handler to the XML-Reader and parse the feed
			URL sourceUrl = new URL(rssUrl);

			Log.d(LOG_TAG, "* " + sourceUrl.toString());
			xr.setContentHandler(myXMLHandler);

			// The stream is closed in the finally below, whether parsing ends normally or throws.
			InputSource is = new InputSource(sourceUrl.openStream());
			try {
				xr.parse(is);
			} catch (SAXException e) {
				Log.i(LOG_TAG, "parsing interrupted");
			} finally {
				is.getByteStream().close();
			}

			parsedResults = myXMLHandler.getResult() != null ? myXMLHandler.getResult().items : null;
			
			Log.d(LOG_TAG, "RSS Title[" + myXMLHandler.getResult().title + "] RSS Link[" + myXMLHandler.getResult().link + "]");

			// Example: items [A, B] store A's id, and the next run gives the handler a
			// SingleResult holding only A's id; with no items, the old marker stays.
			if(parsedResults != null && parsedResults.size() > 0) {
				saveLastResult(prefs, parsedResults.get(0));
			}
			
			createNotificationMessages(ctx);
		} catch (Exception e) {
			Log.e(LOG_TAG, ""+e.getMessage());
		}
		
		return res;
	}

	/**
	 * With one item, the notification shows the story title over the feed title and clicking opens
	 * the story link. With several items it builds a single summary: for feed title "News" and 3
	 * items the title is "News - 3 new", the text is the first story's title, and the status bar
	 * reads "New stories from News!".
	 */
	public void createNotificationMessages(ContextWrapper ctx) {
		// A local variable, so every call starts from the same value; it is incremented only after
		// use.
		int notificationId = 43242;
		
		if(parsedResults.size() == 0) {
			Log.i(LOG_TAG, "no new stories");
		} else {
			String feedTitle = myXMLHandler.getResult().title;
			String feedLink = myXMLHandler.getResult().link;
			
			String statusBarMsg = "New stories"+(feedTitle != null ? " from "+feedTitle : "")+"!";
			if(parsedResults.size() == 1) {
				SingleResult story = parsedResults.get(0);
				
				NotificationMessage notificationMsg = new NotificationMessage(story.title, feedTitle);
				notificationMsg.setStatusBarMessage(statusBarMsg);
				notificationMsg.setNotificationId(notificationId++)
								.setIntent(getIntent(story));
				res.addMessage(notificationMsg);
			} else {
				
				SingleResult story = parsedResults.get(0);
				
				String notificationTitle = ((feedTitle != null ? feedTitle+" - ": ""))+ parsedResults.size() + " new";
				NotificationMessage notificationMsg = new NotificationMessage(notificationTitle , story.title);
				notificationMsg.setStatusBarMessage(statusBarMsg);
				// The click bundle and class are set only when the feed link is not blank;
				// getIntentClass returns null in this class.
				if(feedLink != null && !"".equals(feedLink.trim())) {
					notificationMsg.setNotificationClickIntentBundle(getBundle(true, feedLink, parsedResults.size()));
					notificationMsg.setNotificationClickIntentClass(getIntentClass());
				}
				res.addMessage(notificationMsg);
				
			}
				
		}
	}

	/**
	 * Intent opened when the notification for a single story is clicked
	 */
	public Intent getIntent(SingleResult story) {
		// ACTION_VIEW on the parsed story link lets the system choose an app that can open it.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(story.link));
	}

	/**
	 * Intent class to manage on click
	 */
	public Class getIntentClass() {
		return null;
	}
	
	/**
	 * Bundle to pass to the app on click
	 */
	public Bundle getBundle(boolean isFromNotification, String url, int resultsCount) {
		// The bundle holds the feed link, the item count and two flags, with openBrowser always
		// true.
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("resultsCount", resultsCount);
		bundle.putBoolean("isFromNotification", isFromNotification); //an example of parameter
		bundle.putBoolean("openBrowser", true);
		return bundle;
	}
	

	@Override
	public String getId() {
		return "rss-reader";
	}

	@Override
	public String getTitle() {
		return "Rss Reader";
	}

	/**
	 * Only the id is stored, and commit writes it synchronously.
	 */
	private void saveLastResult(SharedPreferences prefs, SingleResult singleResult) {
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putString(PREFS_KEY_LAST_ITEM, singleResult.id);
        editPrefs.commit();		
	}

	private SingleResult loadLastResult(SharedPreferences prefs) {
		SingleResult sr = null;
		// If no id is stored this returns null; otherwise it returns a SingleResult with only id
		// set.
		String id = prefs.getString(PREFS_KEY_LAST_ITEM, null);
		if(id != null) {
			sr = new SingleResult();
			sr.id = id;
		}
		return sr;
	}
	

}
