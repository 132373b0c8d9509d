/*
 * Opens a full-screen WebView on a TwoTap checkout page for the product URL carried in the intent
 * data. A blocking spinner stays up until a page finishes loading.
 */
package com.belritra.android;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwoTapActivity extends ParentActivity {
	
	public static final String EXTRA_PRODUCT_URL = "TwoTapActivity_EXTRA_PRODUCT_URL";
	
	private ProgressDialog loading = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twotap);
        
        // hide action bar
        getActionBar().hide();
		  
		loading = new ProgressDialog(TwoTapActivity.this);
		// The dialog cannot be cancelled, so it closes only through onPageFinished.
		loading.setCancelable(false);
		loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loading.setIndeterminate(true);
		loading.setMessage(getText(R.string.loading_message));
		loading.show();
        
        WebView wv = (WebView) findViewById(R.id.twotap_webview);
        
        // enables javascript
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // dismisses the loading dialog once the page has loaded
        wv.setWebViewClient(new WebViewClient() {
        	
        	public void onPageFinished(WebView view, String url) {
        		// onPageFinished fires for every page load; the check keeps later loads from
        		// dismissing the dialog again.
        		if ((loading != null) && (loading.isShowing())) {
        			loading.dismiss();
        		}
        	};
        });
        
        // loads TwoTap webview
        String productUrl = getIntent().getData().toString();
        // Percent-escapes the product URL so its own ?, & and # characters stay inside the
        // products parameter of the checkout URL.
        productUrl = Uri.encode(productUrl);
        
        String twoTapUrl = 	"https://checkout.twotap.com/"
        				+ "?public_token=YOUR_PUBLIC_TOKEN"
        				+ "&unique_token=1"
        				+ "&confirm_url=http://api.example/api/rest/partner/tt/confirm"
        				+ "&custom_css_url=https://static.example/twotap/twotap_custom.css"
        				+ "&products=" + productUrl 
        				+ "&test_mode=fake_confirm"
        				+ "#/order";
        
        wv.loadUrl(twoTapUrl);
	}

	@Override
	public void updateUI() {
	}

}
