/*
 * Shows a preference card with a switch that is looked up when the card is bound. The setters for
 * checked state, enabled state and click listener act only after binding and then ask for a
 * redraw; calls made earlier are dropped, not stored. isChecked and isEnabled read the switch
 * directly, so they also need the card to be bound.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.adclear.R;

/**
 * Preference card with a switch
 */

public class PreferenceSwitchCard extends BasePreferenceCard {

    SwitchCompat switchView;

    public PreferenceSwitchCard(Context context, String title) {

        super(context, title, R.layout.card_switch_preference);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if(view != null) {
            super.setupInnerViewElements(parent, view);

            switchView = (SwitchCompat)view.findViewById(R.id.enable_switch);
        }
    }

    public void setChecked(boolean isChecked) {
        if (switchView != null) {
            switchView.setChecked(isChecked);
            notifyDataSetChanged();
        }
    }

    public void setEnabled(boolean isEnabled) {
        if(switchView != null) {
            switchView.setEnabled(isEnabled);
            notifyDataSetChanged();
        }
    }

    /**
     * A click listener, not a checked-change listener, so calling setChecked from code does not
     * trigger it.
     */
    public void setSwitchOnClickListener(View.OnClickListener listener) {
        if (switchView != null) {
            switchView.setOnClickListener(listener);
            notifyDataSetChanged();
        }
    }

    /**
     * Reads the switch directly; it must have been bound first.
     */
    public boolean isChecked() {
        return switchView.isChecked();
    }

    public boolean isEnabled() {
        return switchView.isEnabled();
    }
}
