/*
 * Shows the privacy policy in a WebView under a titled toolbar with a back arrow. It loads the
 * remote page when a network is available, shows an inline notice linking to that page otherwise,
 * and then loads a banner ad.
 */
package com.tools.android.recorder.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tools.android.recorder.R;
import com.tools.android.recorder.util.Utils;

public class PrivacyPolicyActivity extends BaseActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // A title other than the app name gives the back arrow, and BaseActivity finishes the
        // screen on home.
        setupToolbar(getResources().getString(R.string.privacy));

        webView = findViewById(R.id.webViewPolicy);
        webView.setWebChromeClient(new WebChromeClient());
        // Clearing the cache and history makes each visit fetch the page again.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        try {
            if (Utils.isNetworkConnected(this)) {
                webView.loadUrl("https://privacy.example/");
            } else {
                // The refresh link loads the page itself; reloading would show this message again.
                final String errorReport = "<h1>Internet connection unavailable!</h1>" +
                        "<p>Check your internet connection and <a " +
                        "href=\"https://privacy.example/\"" +
                        ">CLICK REFRESH</a></p>";
                webView.loadData(errorReport, "text/html", "utf-8");
            }

            // Each finished page is scrolled back to the top.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.scrollTo(0, 0);
                }
            });
        } catch (Exception e) {
        }

        // Needs the ad container in activity_privacy_policy.
        loadBannerAd();
    }
}
