/*
 * Shows the app's help page in a WebView under a titled header. A loading overlay covers the view
 * while the page loads, and a failure view with retry appears when a load fails before any page
 * has finished. initViews sets up the header and the WebView, which loads the page at once.
 * QuestionWebViewClient keeps navigation inside the WebView and updates the overlay through the
 * shared pageLoaded flag. Back presses step through the WebView's history and finish the activity
 * once there is none.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.view.CommonLoadAnimView;

public class QuestionFragment extends Fragment {

    private static final String TAG = QuestionFragment.class.getName();

    private Activity activity;
    private View rootView;
    private TextView titleView;
    private WebView webView;
    private CommonLoadAnimView loadView;
    private View backButton;
    /**
     * False from the start of each load until a page finishes; errors show the failure view only
     * while it is false.
     */
    private boolean pageLoaded = false;

    private void initViews() {
        try {
            backButton = rootView.findViewById(R.id.head_back);
            titleView = (TextView) rootView.findViewById(R.id.head_title);
            webView = (WebView) rootView.findViewById(R.id.webview);
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reloads the help page from scratch, with the loading overlay shown
                    // again.
                    loadHelpPage();
                }
            });
            loadView.setVisibility(View.INVISIBLE);
            titleView.setText(R.string.center_question);

            initWebView();

            // The back button is shown from the start because handleBack finishes the activity
            // when there is no web history.
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWebView() {
        try {
            WebSettings settings = webView.getSettings();
            // Scripts may run, open windows and use DOM storage, and the wide viewport lets the
            // page use its own viewport width.
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportMultipleWindows(true);

            webView.setWebViewClient(new QuestionWebViewClient());

            loadHelpPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHelpPage() {
        try {
            showLoading();
            pageLoaded = false;
            StringBuilder url = new StringBuilder();
            url.append(AppConstants.getBaseUrl()).append(AppConstants.HELP_PAGE);
            // The current time in milliseconds makes the URL differ on every load, so a cache
            // keyed on the URL cannot match an earlier load.
            url.append("?time=").append(System.currentTimeMillis());
            Logger.e(TAG, "help url=" + url);
            webView.loadUrl(url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the back button only while the WebView has history to go back to.
     */
    private void updateBackButton() {
        try {
            if(webView.canGoBack()) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadError() {
        if(loadView != null) {
            loadView.showFailView();
        }
    }

    private void showLoading() {
        if(loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if(loadView != null) {
            loadView.hideLoading();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_question_layout, container, false);
        initViews();
        return rootView;
    }

    /**
     * Goes back one page in the WebView when it can; otherwise it finishes the hosting activity.
     */
    public void handleBack() {
        try {
            if(webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the hosting activity ask before handling a back press itself.
     */
    public boolean canGoBackInWeb() {
        return webView != null && webView.canGoBack();
    }

    public void goBackInWeb() {
        // Does nothing when there is no history; unlike handleBack, it never finishes the
        // activity.
        if(webView.canGoBack()) {
            webView.goBack();
        }
    }

    private class QuestionWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageLoaded = true;
            hideLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Once any page has finished, later errors leave the shown content in place.
            if(!pageLoaded) {
                showLoadError();
            }
        }
    }

}
