/*
 * Stores the title text and writes it into preference_text when the card library sets up the inner
 * view. Subclasses pass their own layout through the three-argument constructor and call
 * super.setupInnerViewElements to get the text set.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvitec.adclear.R;

/**
 * Preference card: a text, with the views of a subclass's own layout beside it. The layout must
 * contain the preference_text view.
 */
public class BasePreferenceCard extends BaseActivityCard {
    private String titleText;
    private TextView titleView;

    public BasePreferenceCard(Context context, String title) {
        this(context, title, R.layout.card_preference);
    }

    public BasePreferenceCard(Context context, String title, int innerLayout) {
        super(context, innerLayout);
        titleText = title;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // A null view leaves titleView unset, so setTitleText goes on only storing the text.
        if (view != null) {
            titleView = (TextView) view.findViewById(R.id.preference_text);
            titleView.setText(titleText);
        }
    }

    /**
     * Before the card is shown the text is only stored.
     */
    public void setTitleText(String text) {
        titleText = text;
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}
