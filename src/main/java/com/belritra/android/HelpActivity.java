/*
 * Shows a help screen with a contact button and an embedded web video. On resume it closes itself
 * when offline, or logs out and closes when the session is not logged in; otherwise the first
 * resume configures the WebView and loads the page, and later resumes only resume the WebView.
 * Links followed inside the page load in the same WebView, which then also gets a chrome client
 * that moves a fullscreen video into a separate container and hides the normal content until the
 * video leaves fullscreen. A progress dialog shown during setup is dismissed when a page finishes
 * loading.
 */
package com.belritra.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belritra.android.utils.Feedback;
import com.belritra.android.utils.LoggerUtils;

public class HelpActivity extends ParentActivity {

    protected static final String TAG = LoggerUtils.getLoggerTag(HelpActivity.class.getSimpleName());

    /**
     * Layout params used when adding the fullscreen video view: wrap content, centered in the
     * container.
     */
    FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);

    /**
     * True until the first online, logged-in resume has built the UI; after that, resumes only
     * resume the WebView.
     */
    boolean updateUi = true;

    private LinearLayout mContentView;
    private WebView mWebView;
    private FrameLayout mCustomViewContainer;
    /**
     * Saved by onShowCustomView and called back when the fullscreen view is hidden again.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_help);

        ((Button) findViewById(R.id.btnContactUs)).setOnClickListener(getOnClickContactUsListener());
    }

    private OnClickListener getOnClickContactUsListener() {
        return new OnClickListener() {
            @Override
            public void onClick(final View view) {
                Feedback.launch(HelpActivity.this);
                // The help screen closes as soon as feedback is launched.
                finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!internetAvailable) {
            finish();
        }
        else if (!DeoSession.isLogged()) {
            // logout starts the login screen with this class recorded as the one to return to, so
            // finishing here leaves only the login screen.
            DeoSession.logout(this);
            finish();
        }
        else if (updateUi) {
            updateUI();
            updateUi = false;
        }
        else if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * Configure the webview and load the help video.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void updateUI() {

        // Indeterminate and cancelable; HelpWebViewClient dismisses it in onPageFinished.
        final ProgressDialog dialog = ProgressDialog.show(HelpActivity.this, "", getResources().getString(R.string.loading_message), true, true);

        mContentView = (LinearLayout) findViewById(R.id.linearlayout);
        mWebView = (WebView) findViewById(R.id.helpVideo);
        // Initialize the view where the custom HTML5 video will be placed into.
        mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);

        // must enable javascript to play HTML5 video
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginState(PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        // A wide viewport with overview mode scales the page to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Create the HelpWebViewClient for this activity.
        mWebView.setWebViewClient(new HelpActivity.HelpWebViewClient(dialog));

        mWebView.loadUrl("http://youtu.be/CMYN-PzrRFo");
    }

    /**
     * Handle back button clicks
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onBackPressed();
        finish();
    }

    /**
     * Let the webview receive the Pause event.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    /**
     * WebViewClient subclass loads all hyperlinks in the existing WebView and
     * set the chrome custom views.
     * 
     */
    private class HelpWebViewClient extends WebViewClient {
        private final ProgressDialog dialog;

        public HelpWebViewClient(final ProgressDialog dialog) {
            super();
            this.dialog = dialog;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webview, final String url) {
            // Each link followed installs a fresh chrome client whose mCustomView starts null; the
            // link is then loaded here, and returning true keeps the WebView from handling it
            // itself.
            webview.setWebChromeClient(new WebChromeClient() {

                /* Custom View where the video can be rendered. */
                private View mCustomView;

                /**
                 * When the video is loaded and the view is shown, hide the
                 * webview and show the custom view.
                 * 
                 * @param view
                 * @param callback
                 */
                @Override
                public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {

                    // Only one fullscreen view at a time: a second request is refused by telling
                    // its callback the view is hidden.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }

                    mCustomViewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);
                    mCustomView = view;
                    mCustomViewCallback = callback;
                    // The normal content is hidden and the container raised so the video covers
                    // the screen.
                    mContentView.setVisibility(View.GONE);
                    mCustomViewContainer.setVisibility(View.VISIBLE);
                    mCustomViewContainer.bringToFront();
                }

                /**
                 * When the video leaves fullscreen, remove the custom view and show the webview
                 * again.
                 */
                @Override
                public void onHideCustomView() {
                    // A hide with nothing shown does nothing, so the saved callback is called only
                    // after a matching show.
                    if (mCustomView == null) {
                        return;
                    }
                    mCustomViewContainer.removeView(mCustomView);
                    mCustomView = null;
                    mCustomViewContainer.setVisibility(View.GONE);
                    mContentView.setVisibility(View.VISIBLE);
                    mCustomViewCallback.onCustomViewHidden();
                }
            });

            webview.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Dismisses only while still showing, since this can run once per page loaded and the
            // user may already have cancelled the dialog.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

}
