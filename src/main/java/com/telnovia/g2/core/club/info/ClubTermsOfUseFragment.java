/*
 * Activity that shows the terms-of-use document at Utils.TermsOfUseLink in a full-screen WebView,
 * loading it through a hosted document viewer that embeds the file as a page.
 */
package com.telnovia.g2.core.club.info;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnovia.g2.core.utils.Utils;

import java.util.Timer;

public class ClubTermsOfUseFragment extends Activity {

    Context context=null;
    TextView tvClubTermsData=null;
    ImageView imageViewLogo=null;

    ProgressBar progressBarGetClubTerms=null;
    Timer timeOut=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView=new WebView(ClubTermsOfUseFragment.this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new Callback());
        // The link is URL-encoded so its own query characters stay inside the single url parameter
        // of the viewer address.
        String docGoogle="https://docs.google.com/gview?embedded=true&url="+  Uri.encode(Utils.TermsOfUseLink);
        webView.loadUrl(docGoogle);

        setContentView(webView);

    }

    // Keeps navigation inside the WebView
    private class Callback extends WebViewClient {

        /**
         * Returning false makes the WebView load the URL itself; returning true would cancel the
         * load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }

    }
}
