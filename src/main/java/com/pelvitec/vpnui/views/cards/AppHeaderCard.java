/*
 * Keeps the description and the expand-button visibility in fields, and applies them to views only
 * once those views exist. The setters may be called before the card is bound;
 * setupInnerViewElements then applies the stored values when it finds the views. The
 * learn_more_btn view is registered with the card library as the view that toggles the expand
 * area.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;

import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;

/**
 * Header card of an app's details: icon, name and version, an optional description line, and a
 * button that opens the card's expand area.
 */
public class AppHeaderCard extends BaseActivityCard {
    private String appTitle;
    private String versionName;
    private Drawable icon;
    private String description;
    /**
     * The button starts hidden until setExpandBtnVisibility sets another value.
     */
    private int expandBtnVisibility = View.GONE;
    private TextView descriptionView;
    private Button expandButton;

    public AppHeaderCard(Context context, String appTitle, String versionName, Drawable icon) {
        super(context, R.layout.card_app_header);
        this.appTitle = appTitle;
        this.versionName = versionName;
        this.icon = icon;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
            ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(icon);
            ((TextView) view.findViewById(R.id.app_name)).setText(appTitle);
            ((TextView) view.findViewById(R.id.version)).setText(versionName);
            descriptionView = (TextView) view.findViewById(R.id.description);
            expandButton = (Button) view.findViewById(R.id.learn_more_btn);
            // Registering the button ties the expansion of this card to clicks on it.
            setViewToClickToExpand(ViewToClickToExpand.builder().setupView(expandButton));
            // Without these two calls, values passed to the setters before binding would never
            // reach the views.
            setDescriptionViewText(description);
            setExpandBtnVisibility(expandBtnVisibility);
        }
    }

    public void setExpandBtnVisibility(int visibility) {
        expandBtnVisibility = visibility;
        // Before binding, only the field is updated.
        if (expandButton != null) {
            expandButton.setVisibility(visibility);
        }
    }

    /**
     * The line is hidden while there is no text.
     */
    public void setDescriptionViewText(String text) {
        description = text;
        if (descriptionView != null) {
            descriptionView.setText(text);
            // An empty string still shows the line; only null hides it.
            descriptionView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }
}
