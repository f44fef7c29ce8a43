/*
 * Shows a card with a title, a description, an expandable learn-more section and a switch whose
 * user changes go to the host activity's OnCardSwitch. Title and description can be set before or
 * after binding; stored values are written to the views when they exist. setEnableSwitch moves the
 * switch without firing the callback, and setPartialSwitch tints the switch by an access status
 * code. getChecked, setEnableSwitch, setLearnMoreBtnVisibility and setPartialSwitch use the switch
 * or button directly, so setupInnerViewElements must run first.
 */
package com.pelvitec.vpnui.views.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvitec.adclear.R;

import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;

public class ExpandSwitchCard extends BaseActivityCard<ExpandSwitchCard.OnCardSwitch> {

    private SwitchCompat switchView;
    private TextView titleView;
    private TextView descriptionView;
    private String title;
    private String description;
    /**
     * Kept so setEnableSwitch can attach the same listener again after a change made from code.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;
    private Button learnMoreButton;

    public ExpandSwitchCard(Context context, Activity activity) {
        super(activity, context, R.layout.card_switch);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        switchView = (SwitchCompat) view.findViewById(R.id.card_switch);
        // A new listener is created on each binding and replaces the one kept for setEnableSwitch.
        checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getActivityInstance().onPosSwitch(ExpandSwitchCard.this);
                } else {
                    getActivityInstance().onNegSwitch(ExpandSwitchCard.this);
                }
            }
        };
        switchView.setOnCheckedChangeListener(checkedListener);

        titleView = (TextView) view.findViewById(R.id.card_title);
        // A null or empty stored title leaves the layout's own text in place; the same holds for
        // the description below.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        descriptionView = (TextView) view.findViewById(R.id.card_description);
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
        }
        learnMoreButton = (Button) view.findViewById(R.id.learn_more_btn);
        if (learnMoreButton != null) {
            setViewToClickToExpand(ViewToClickToExpand.builder().setupView(learnMoreButton));
        }
    }

    /**
     * Reads the switch directly, so the card must be bound first.
     */
    public boolean getChecked() {
        return switchView.isChecked();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        if(titleView != null) {
            titleView.setText(this.title);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        if(descriptionView != null) {
            descriptionView.setText(this.description);
        }
    }

    /**
     * The listener is detached, the state set, then the listener attached again. Without the
     * detach, setChecked would fire the listener and report the change to the host as if the user
     * had made it.
     */
    public void setEnableSwitch(boolean isEnabled){
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isEnabled);
        switchView.setOnCheckedChangeListener(checkedListener);

    }

    /**
     * The expanded section is collapsed on every call, whether the button is being shown or
     * hidden.
     */
    public void setLearnMoreBtnVisibility(int visibility) {
        learnMoreButton.setVisibility(visibility);
        //Collapse the expandable view
        doCollapse();
    }

    /**
     * Multiplies colour filters onto the switch thumb and track. Status 0 uses accent shades, 1
     * uses gray and white, and 3 uses yellow shades; other values leave the filters as they are.
     * Below Jelly Bean nothing happens, not even the redraw.
     */
    public void setPartialSwitch(int accessStatus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (accessStatus) {
                case 0:
                    // The thumb takes the strong colour when checked and the light one when
                    // unchecked, and the track takes the opposite; status 0 with the switch
                    // checked gives an accent thumb on a light-accent track.
                    switchView.getThumbDrawable().setColorFilter(switchView.isChecked()
                            ? ContextCompat.getColor(context, R.color.colorAccent)
                            : ContextCompat.getColor(context, R.color.colorLtAccent) , PorterDuff.Mode.MULTIPLY);
                    switchView.getTrackDrawable().setColorFilter(!switchView.isChecked()
                            ? ContextCompat.getColor(context, R.color.colorAccent) :
                            ContextCompat.getColor(context, R.color.colorLtAccent), PorterDuff.Mode.MULTIPLY);
                    break;
                case 1:
                    switchView.getThumbDrawable().setColorFilter(switchView.isChecked()
                            ? ContextCompat.getColor(context, R.color.sysGray)
                            : ContextCompat.getColor(context, R.color.sysWhite) , PorterDuff.Mode.MULTIPLY);
                    switchView.getTrackDrawable().setColorFilter(!switchView.isChecked()
                            ? ContextCompat.getColor(context, R.color.sysGray) :
                            ContextCompat.getColor(context, R.color.sysWhite), PorterDuff.Mode.MULTIPLY);
                    break;
                case 3:
                    switchView.getThumbDrawable().setColorFilter(switchView.isChecked()
                            ? ContextCompat.getColor(context, R.color.sysYellow)
                            : ContextCompat.getColor(context, R.color.sysLtYellow) , PorterDuff.Mode.MULTIPLY);
                    switchView.getTrackDrawable().setColorFilter(!switchView.isChecked()
                            ? ContextCompat.getColor(context, R.color.sysYellow) :
                            ContextCompat.getColor(context, R.color.sysLtYellow), PorterDuff.Mode.MULTIPLY);
                    break;
            }

           // Runs for any status on Jelly Bean or later, including values that changed no filter.
           notifyDataSetChanged();
        }
    }
    /* Interface to card switches */
    public interface OnCardSwitch {
        /**
         * onPosSwitch is called when the user turns the switch on, and onNegSwitch when it is
         * turned off.
         */
        void onPosSwitch(ExpandSwitchCard card);
        void onNegSwitch(ExpandSwitchCard card);
    }
}
