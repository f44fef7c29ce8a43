/*
 * Shows an expandable card with a title, a description and an image from a resource id, plus a
 * learn-more button and a dropdown arrow that open and close a hidden section. Binding writes the
 * stored texts and image into whichever views exist. It also registers listeners that log an
 * analytics event when an expand or collapse animation ends and flip the arrow icon. After an
 * expand, an optional ScrollView is scrolled to the bottom. HTTPSWarningCard reuses these fields
 * and replaces the binding.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;

/**
 * Expandable card with a title, description and image
 */

public class HTTPSExpandCard extends BaseActivityCard {
    /**
     * These fields are package-private; HTTPSWarningCard reads and assigns them when it binds the
     * same layout itself.
     */
    ImageView imageView;
    TextView titleView;
    TextView descriptionView;
    Button learnMoreButton;
    ImageView dropdownIcon;
    String title;
    String description;
    /**
     * Drawable resource id, resolved against the bound view's resources at binding time.
     */
    int imageResId;
    /**
     * Set only by the second constructor; it stays null with the first, and then nothing scrolls.
     */
    ScrollView scrollView;

    public HTTPSExpandCard(Context context,  String title, String description, int resId) {
        super(context, R.layout.card_expandable_https_description);
        this.title = title;
        this.description = description;
        imageResId = resId;
    }

    public HTTPSExpandCard(Context context,  String title, String description, int resId, ScrollView scrollView) {
        super(context, R.layout.card_expandable_https_description);
        this.title = title;
        this.description = description;
        imageResId = resId;
        this.scrollView = scrollView;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if(view != null) {
            learnMoreButton = (Button)view.findViewById(R.id.learn_more_btn);
            if (learnMoreButton != null) {
                // Simple setup
                setViewToClickToExpand(ViewToClickToExpand.builder().setupView(learnMoreButton));
            }
            // Title and image ids come from com.pelvitec.util's R and the others from this app's
            // R; each view is optional and skipped when missing.
            titleView = (TextView) view.findViewById(com.pelvitec.util.R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            imageView = (ImageView) view.findViewById(com.pelvitec.util.R.id.image);
            dropdownIcon = (ImageView) view.findViewById(R.id.dropdown_icon);

            if (titleView != null) {
                titleView.setText(title);
            }
            if (descriptionView != null) {
                descriptionView.setText(description);
            }
            if (imageView != null) {
                imageView.setImageDrawable(view.getResources().getDrawable(imageResId));
            }

            // The arrow is shown and made clickable only if the layout has one.
            if(dropdownIcon != null) {
                dropdownIcon.setVisibility(View.VISIBLE);
                dropdownIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doToogleExpand();
                    }
                });
            }

            // These listeners are registered on every binding whether or not a dropdown icon
            // exists.
            setOnExpandAnimatorEndListener(new Card.OnExpandAnimatorEndListener() {
                @Override
                public void onExpandEnd(Card card) {
                    // The title is joined to the text with no space, so a title "HTTPS" gives the
                    // label "HTTPSOn expand".
                    AnalyticsLogger.logContentView(HTTPSExpandCard.this.getClass().getSimpleName() , HTTPSExpandCard.this.getClass().getSimpleName(), title +"On expand");

                    updateDropdownStatus();
                    if(scrollView != null) {
                        scrollView.setSmoothScrollingEnabled(true);
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }
            });

            setOnCollapseAnimatorEndListener(new Card.OnCollapseAnimatorEndListener() {
                @Override
                public void onCollapseEnd(Card card) {
                    AnalyticsLogger.logContentView(HTTPSExpandCard.this.getClass().getSimpleName() , HTTPSExpandCard.this.getClass().getSimpleName(), title +"On collapse");

                    updateDropdownStatus();
                }
            });

        }
    }

    /**
     * Shows an up arrow when expanded and a down arrow when collapsed; does nothing when there is
     * no icon.
     */
    public void updateDropdownStatus() {
        if(dropdownIcon != null) {
            if(isExpanded()) {
                dropdownIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp));
            } else {
                dropdownIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp));
            }
        }
    }


}
