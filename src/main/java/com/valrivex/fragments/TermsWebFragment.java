/*
 * Shows a web page in a WebView. The URL comes from the intent extra THE_URL and the header title
 * from the extra LOGO. The wait indicator is shown just before the load starts and hidden when the
 * page finishes.
 */
package com.valrivex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrivex.R;

public class TermsWebFragment extends BaseHeaderFragment {

    private WebView webView;
    private String url;

    @Override
    public String getTitle() {
        return activity.getIntent().getStringExtra("LOGO");
    }

    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.webview_activity, container, false);

        url = activity.getIntent().getStringExtra("THE_URL");

        webView = (WebView) v.findViewById(R.id.webViewTerms);

        // onPageFinished is the only place that hides the wait shown below, so it has to be set
        // before loadUrl.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                activity.hideWait();
            }
        });

        activity.showWait();
        webView.loadUrl(url);

        return v;
    }
}
