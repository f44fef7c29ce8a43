/*
 * Shows a web page in a WebView with JavaScript enabled. The page address and toolbar title come
 * from the "url" and "title" intent extras. If either extra is missing, or there are no extras at
 * all, the exception is reported to analytics, a toast says the page could not open, and the
 * screen goes back.
 */
package com.pelvitec.vpnui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

public class WebViewActivity extends BaseActivity {

	
	private WebView mWebView;
	private final String URL_EXTRA = "url";
	private final String TITLE_EXTRA = "title";
	
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_webview);
        
        mWebView = (WebView) findViewById(R.id.activity_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        Bundle extras = getIntent().getExtras();
        try {
        	// With no extras at all, extras is null and this call throws; the catch below handles
        	// that the same way as a missing value.
        	String url = extras.getString(URL_EXTRA);
            String title = extras.getString(TITLE_EXTRA);
            
            if((url != null)&&(title != null)) {
            	getToolbar("Seven AdClear " + title, true);
            	mWebView.loadUrl(url);
            }
            else {
            	throw new IllegalArgumentException("Missing extra parameters");
            }
        	
        } catch (Exception e) {
			AnalyticsLogger.logCrashlyticsException(e);
			Toast.makeText(getApplicationContext(), "Could not open webpage", Toast.LENGTH_LONG).show();
			onBackPressed();
        }
    }
	
}
