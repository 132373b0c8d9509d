/*
 * SAX handler that turns an RSS feed into a Result holding the channel title, the first channel
 * link and the list of items. startElement opens a channel or item context and resets the text
 * buffer for known text elements. characters fills that buffer only while a context is open, and
 * endElement copies it into the current item or the channel. If setLastResult was called before
 * parsing, an exception ends parsing at the first item with that id, so results keep only the
 * items that came before it. getResult is read after parsing.
 */
package com.taldetra.mob.android.scheduler;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GenericRssParser extends DefaultHandler{
	
	/**
	 * Expects RFC 822 style dates with an English day and month name. It is static, so every
	 * instance shares it, and each constructor call sets its zone to GMT.
	 */
	public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat(   
            "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	
    public static class SingleResult {
        public String title;
        public String description;
        public String link;
        public String id;
        public long pubDate;
    }
    
    public static class Result {
    	public List<SingleResult> items;
    	public String link;
    	public String title;
    }
    
    SingleResult lastResult;
    SingleResult currentItem;
    
    boolean itemContext = false;
    boolean channelContext = false;
    
    StringBuilder currentValue  = new StringBuilder(200);
    List<SingleResult> results = new ArrayList<SingleResult>();
    Result result = new Result();

    /**
     * Names of elements whose text is collected. The buffer is reset only when one of these
     * starts.
     */
    static HashSet<String> textElement = new HashSet<String>();

    static {
        textElement.add("id");
        textElement.add("guid");
        textElement.add("title");
        textElement.add("description");
        textElement.add("link");
        textElement.add("pubDate");
    }

    public GenericRssParser() {
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {
        // "channel" is matched ignoring case, but "item" and the text names are not. The shared
        // results list is attached to the new Result, so items added later show up in it.
        if(localName.equalsIgnoreCase("channel")){
        	this.result = new Result();
        	itemContext = false;
        	channelContext = true;
        	result.items = results;
        } else 
            if(localName.equals("item")) {
            itemContext = true;
            channelContext = false;
            currentItem = new SingleResult();
        } else if(textElement.contains(localName)) {
            currentValue = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException{

    	// The item start clears channelContext, so a channel title or link that comes after the
    	// first item is ignored.
    	if(itemContext){
    		if(localName.equals("guid")) { 
    			currentItem.id = currentValue.toString().trim();

    		} else if(localName.equals("title")) {
    			currentItem.title = currentValue.toString();
    		} else if(localName.equals("description")) { 
    			currentItem.description = currentValue.toString();
    		} else if(localName.equals("link")) { 
    			currentItem.link = currentValue.toString();
    		} else if(localName.equals("pubDate")) { 
    			try {
    				// An unparsable date is skipped and pubDate keeps its default of 0.
    				currentItem.pubDate = httpDateFormat.parse(currentValue.toString().trim()).getTime();
    			} catch (ParseException e) {
    			}
    		} else   if(localName.equals("item")) { 
    			// A missing or blank guid is replaced by pubDate joined to link. For example,
    			// pubDate 1000 and link "a" give the id "1000a", and a failed date gives "0a".
    			if(currentItem.id == null || "".equals(currentItem.id.trim())) {
    				currentItem.id = currentItem.pubDate + currentItem.link;
    			}
    			// This check runs before the add, so the matching item is not stored. The
    			// SAXException propagates out to whoever started the parse.
    			stopParsingIfItIsNeeded(); //this is enough to interrupt the stream of entries
    			Log.d("", "== adding item : " + currentItem.id + "@"  + currentItem.pubDate + " - " + currentItem.link );
    			results.add(currentItem);
    			itemContext = false;
    		}

    	} else if(channelContext){
    		if(localName.equals("title")) {
    			result.title = currentValue.toString();
    		} else if(localName.equals("link")) { 
    			// keep only the first channel link
    			if (result.link == null) {
    				result.link = currentValue.toString();
    			}
    		} else if(localName.equals("channel")){
    			channelContext = false;
    		}
    	}

    }

    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {

    	// Text outside any channel or item is dropped.
    	if(itemContext || channelContext) {
    		for (int i = start; i < start + length; i++) {
    			currentValue.append(ch[i]);
    		}
    	}
    }
    
    public void setLastResult(SingleResult lastResult) {
		this.lastResult = lastResult;
	}

	public void stopParsingIfItIsNeeded() throws SAXException {
		// Relies on currentItem.id being non-null, which the fallback in endElement ensures before
		// this is called.
		if (lastResult != null && currentItem.id.equals(lastResult.id) ) {
			throw new SAXException("\nFrom now on we already have all the items...");
		}
	}

	public Result getResult() {
		return result;
	}
}
