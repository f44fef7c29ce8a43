/*
 * Builds a toolbar over a single WebView in code from the intent's extras. Unlike the library's
 * activity, it has no progress bar, no swipe-to-refresh and no share, copy-link or open-with menu
 * entries.
 */
package com.thefinestartist.finestwebview;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Stand-in for FinestWebView's activity (the library is not served here): a toolbar with a close
 * button, the title (the default one, then the page's unless turned off), the URL and an optional
 * menu (refresh), above a WebView that loads the URL FinestWebView.Builder gave.
 * Back goes back in the page history first.
 */
public class FinestWebViewActivity extends AppCompatActivity {
    static final String EXTRA_URL = "finestwebview.url";
    static final String EXTRA_TITLE = "finestwebview.title";
    static final String EXTRA_UPDATE_TITLE = "finestwebview.updateTitle";
    static final String EXTRA_STATUS_BAR_COLOR = "finestwebview.statusBarColor";
    static final String EXTRA_TOOLBAR_COLOR = "finestwebview.toolbarColor";
    static final String EXTRA_TITLE_COLOR = "finestwebview.titleColor";
    static final String EXTRA_ICON_COLOR = "finestwebview.iconColor";
    static final String EXTRA_SHOW_MENU = "finestwebview.showMenu";
    static final String EXTRA_SHOW_URL = "finestwebview.showUrl";
    static final String EXTRA_FONT_SIZE = "finestwebview.fontSize";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        final String url = in.getStringExtra(EXTRA_URL);
        final boolean showUrl = in.getBooleanExtra(EXTRA_SHOW_URL, true);
        final boolean updateTitle = in.getBooleanExtra(EXTRA_UPDATE_TITLE, true);

        final Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle(in.getStringExtra(EXTRA_TITLE));
        if (showUrl) {
            toolbar.setSubtitle(url);
        }
        if (in.hasExtra(EXTRA_TOOLBAR_COLOR)) {
            toolbar.setBackgroundColor(in.getIntExtra(EXTRA_TOOLBAR_COLOR, 0));
        }
        if (in.hasExtra(EXTRA_TITLE_COLOR)) {
            toolbar.setTitleTextColor(in.getIntExtra(EXTRA_TITLE_COLOR, 0));
            toolbar.setSubtitleTextColor(in.getIntExtra(EXTRA_TITLE_COLOR, 0));
        }
        if (in.hasExtra(EXTRA_STATUS_BAR_COLOR) && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(in.getIntExtra(EXTRA_STATUS_BAR_COLOR, 0));
        }
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        toolbar.setNavigationContentDescription("Close");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (in.getBooleanExtra(EXTRA_SHOW_MENU, true)) {
            // The menu holds only Refresh, and a click on any item reloads the page.
            toolbar.getMenu().add("Refresh");
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    webView.reload();
                    return true;
                }
            });
        }
        if (in.hasExtra(EXTRA_ICON_COLOR)) {
            int color = in.getIntExtra(EXTRA_ICON_COLOR, 0);
            toolbar.getNavigationIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable overflow = toolbar.getOverflowIcon();
            if (overflow != null) {
                overflow.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        if (in.hasExtra(EXTRA_FONT_SIZE)) {
            webView.getSettings().setDefaultFontSize(in.getIntExtra(EXTRA_FONT_SIZE, 0));
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                if (showUrl) {
                    toolbar.setSubtitle(pageUrl);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (updateTitle) {
                    toolbar.setTitle(title);
                }
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
