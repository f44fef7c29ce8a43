/*
 * Extends the preference card with the card_button_preference layout. The description goes through
 * BasePreferenceCard into preference_text. The stored button text and click listener are applied
 * to preference_button on each binding.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvitec.adclear.R;

/**
 * Preference card with a description and a button that runs the given listener.
 */
public class PreferenceButtonCard extends BasePreferenceCard {
    private String buttonText;
    private View.OnClickListener listener;

    public PreferenceButtonCard(Context context, String description, String buttonText, View.OnClickListener listener) {
        super(context, description, R.layout.card_button_preference);
        this.buttonText = buttonText;
        this.listener = listener;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
            // The parent call sets the description text, so this layout must hold preference_text
            // as well as preference_button.
            super.setupInnerViewElements(parent, view);
            Button button = (Button) view.findViewById(R.id.preference_button);
            button.setText(buttonText);
            button.setOnClickListener(listener);
        }
    }
}
