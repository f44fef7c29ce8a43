/*
 * Shows a variant of HTTPSExpandCard whose learn-more button opens a bundled FAQ page in an in-app
 * web view instead of expanding the card. Binding sets the button's text and click handler, then
 * fills the inherited title, description and image views. No dropdown arrow or animation listeners
 * are set up here. Each click logs an analytics event with the card title before the page opens.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.thefinestartist.finestwebview.FinestWebView;

/**
 * Card that can be clicked to open a webpage
 */

public class HTTPSWarningCard extends HTTPSExpandCard {

    public HTTPSWarningCard(Context context,  String title, String description, int resId) {
        super(context, title, description, resId);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
            learnMoreButton = (Button) view.findViewById(R.id.learn_more_btn);
            if (learnMoreButton != null) {
                // Replaces the layout's button text with the read-more string.
                learnMoreButton.setText(R.string.read_more);
                learnMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.logContentView(HTTPSWarningCard.this.getClass().getSimpleName() , HTTPSWarningCard.this.getClass().getSimpleName(), title +" On Click");
                        // Show the FAQ page.
                        String title = context.getString(R.string.faq_https_filtering);
                        // The page is loaded from the app's assets through a file URL, so it needs
                        // no network.
                        showWebPage(title, "file:///android_asset/html/https_filtering.html");
                    }
                });
            }

            titleView = (TextView) view.findViewById(com.pelvitec.util.R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            imageView = (ImageView) view.findViewById(com.pelvitec.util.R.id.image);

            if (titleView != null) {
                titleView.setText(title);
            }
            if (descriptionView != null) {
                descriptionView.setText(description);
            }
            if (imageView != null) {
                imageView.setImageDrawable(view.getResources().getDrawable(imageResId));
            }
        }
    }

    /**
     * Opens url in a FinestWebView. The page title stays fixed instead of being taken from the
     * HTML, no URL or icon menu is shown, the title and icons are white on the primary-colour
     * toolbar, and the default font size is 15.
     */
    private void showWebPage(String title, String url) {
        new FinestWebView.Builder(context)
                .titleDefault(title)
                .updateTitleFromHtml(false)
                .showIconMenu(false)
                .showUrl(false)
                .statusBarColor(ContextCompat.getColor(context,R.color.colorPrimaryDark))
                .toolbarColor(ContextCompat.getColor(context,com.pelvitec.proxy.R.color.colorPrimary))
                .titleColor(ContextCompat.getColor(context,R.color.sysWhite))
                .iconDefaultColor(ContextCompat.getColor(context,R.color.sysWhite))
                .webViewDefaultFontSize(15)
                .show(url);
    }
}
