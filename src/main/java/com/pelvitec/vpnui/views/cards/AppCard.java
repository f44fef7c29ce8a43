/*
 * Keeps the app name and icon given at construction and writes them into the app_name and app_icon
 * views of card_app whenever the card library sets up the card's inner view.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Card that shows one app, its icon and name.
 */
public class AppCard extends Card {

    private String appName;
    private Drawable appIcon;

    public AppCard(Context context, String appName, Drawable appIcon, String packageName) {
        super(context, R.layout.card_app);
        this.appName = appName;
        this.appIcon = appIcon;
    }

    /**
     * This runs on every binding, so reused views always show this card's stored values.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        ((TextView) view.findViewById(R.id.app_name)).setText(appName);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(appIcon);
    }
}
