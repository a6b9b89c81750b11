/*
 * Shows the help page in a WebView loaded from the app's base URL. The loading view covers each
 * load. If an error arrives before any page has finished, it becomes a fail view whose retry
 * reloads the page. When a page finishes, the back button is shown or hidden according to WebView
 * history. goBack steps back in that history or finishes the host activity, and hasHistory and
 * goBackIfPossible give callers the same history check.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.view.CommonLoadAnimView;

public class UserHelpFragment extends Fragment {
	private static final String TAG = UserHelpFragment.class.getSimpleName();
	
	private View rootView;
	private WebView webView;

	private TextView titleView;
	private LinearLayout backButton;
	private CommonLoadAnimView loadView;
	
	/**
	 * Reset by each loadHelpUrl and set by onPageFinished; errors show the fail view only while it
	 * is false.
	 */
	private boolean pageLoaded = false;
	
	private Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_question_layout,container, false);
		initViews();
		return rootView;
	}
	
	private void initViews() {
		try {
			backButton = (LinearLayout) rootView.findViewById(R.id.head_back);
			titleView = (TextView) rootView.findViewById(R.id.fragment_head_title);
			webView = (WebView) rootView.findViewById(R.id.webview);
			loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadHelpUrl();
				}
			});
			// Hidden at first; initWebView then starts the load and its loading state.
			loadView.setVisibility(View.INVISIBLE);
			titleView.setText(R.string.main_menu3_help);
			initWebView();
			// Hidden until the first page finishes, when updateBackButton switches between VISIBLE
			// and GONE.
			backButton.setVisibility(View.INVISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goBack();
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private void initWebView() {
		try {
			WebSettings settings = webView.getSettings();
			// The page may run scripts, use DOM storage and open windows.
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(false);
			settings.setUseWideViewPort(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setDomStorageEnabled(true);
			settings.setSupportMultipleWindows(true);
			webView.setWebViewClient(new HelpWebViewClient());
			loadHelpUrl();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private void loadHelpUrl() {
		try {
			showLoading();
			pageLoaded = false;
			// The timestamp query gives each load a distinct URL.
			String url = AppConstants.getBaseUrl() + AppConstants.HELP_HTML_PAGE
					+ "?time=" + System.currentTimeMillis();
			Logger.log(TAG, "help url=" + url);
			webView.loadUrl(url);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private void updateBackButton() {
		try {
			if (webView.canGoBack()) {
				backButton.setVisibility(View.VISIBLE);
			} else {
				backButton.setVisibility(View.GONE);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public void goBack() {
		try {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				// With no history left, back closes the whole host activity.
				activity.finish();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public boolean hasHistory() {
		return (webView != null && webView.canGoBack());
	}
	
	public void goBackIfPossible() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		}
	}
	
	private void showLoadError() {
		if (loadView != null) {
			loadView.showFailView();
		}
	}
	
	private void showLoading() {
		if (loadView != null) {
			loadView.showLoading();
		}
	}
	
	private void hideLoading() {
		if (loadView != null) {
			loadView.hideLoading();
		}
	}
	
	private class HelpWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageLoaded = true;
			hideLoading();
			updateBackButton();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (!pageLoaded) {
				showLoadError();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each link opens inside this WebView, and returning true marks the navigation as
			// handled here.
			view.loadUrl(url);
			return true;
		}
	}
}
