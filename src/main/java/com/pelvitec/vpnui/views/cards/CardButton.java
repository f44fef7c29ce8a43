/*
 * Shows a card with a title, a description, a tinted image and one button. The constructor stores
 * the texts and image, and binding writes them into whichever of those views the layout has. A
 * click logs an analytics content-view event labelled with the title and then passes the card to
 * the host activity's OnButtonClicked. The id given to the constructor is set on the card so the
 * host can tell cards apart in the callback.
 */
package com.pelvitec.vpnui.views.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

/**
 * Card containing a button
 */
public class CardButton extends BaseActivityCard<CardButton.OnButtonClicked> {

    /* Interface to card buttons
    */
    public interface OnButtonClicked {
        /**
         * Receives the card whose button was pressed.
         */
        public void onButtonClicked(CardButton card);
    }

    private Drawable image;
    private String description;
    private String title;
    private String buttonText;

    public CardButton(Context context, String title, String description, Drawable image,
                      String buttonText, Activity activity, String id)
    {
        // Uses the same layout as HTTPSExpandCard, but no expand behaviour is set up here.
        super(activity, context, R.layout.card_expandable_https_description);
        this.title = title;
        this.description = description;
        this.image = image;
        this.buttonText = buttonText;
        setId(id);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
            Button learnMoreButton = (Button)view.findViewById(R.id.learn_more_btn);
            if (learnMoreButton != null) {
                learnMoreButton.setText(buttonText);
                learnMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The class's simple name is used as both content name and type; a title
                        // "Backup" gives the label "Backup On Click".
                        AnalyticsLogger.logContentView(CardButton.this.getClass().getSimpleName() , CardButton.this.getClass().getSimpleName(), title +" On Click");

                        getActivityInstance().onButtonClicked(CardButton.this);
                    }
                });
            }
            // Title and image ids come from com.pelvitec.util's R, the rest from this app's R. Each
            // view is optional and skipped when missing.
            TextView titleView = (TextView) view.findViewById(com.pelvitec.util.R.id.title);
            TextView descriptionView = (TextView) view.findViewById(R.id.description);
            ImageView imageView = (ImageView) view.findViewById(com.pelvitec.util.R.id.image);

            if (titleView != null) {
                titleView.setText(title);
            }
            if (descriptionView != null) {
                descriptionView.setText(description);
            }
            if (imageView != null) {
                imageView.setImageDrawable(image);
                // Tints every drawable passed in with the primary text colour.
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.primary_text));
            }
        }
    }
}
