/*
 * Shows a card for one app, with its name, block status, icon and a switch whose position changes
 * are sent to the host activity's OnCardSwitch. A forbidden app gets an unchecked, disabled switch
 * and a help button that opens a dialog with the reason from Utils.getBypassReason. Any other
 * app's switch starts checked when the app is blocked or preferred. The tag and index let the host
 * tell cards apart. setBlocked changes only the stored flag, and the switch shows it the next time
 * the views are bound.
 */
package com.pelvitec.vpnui.views.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.views.dialogs.SimpleDialogFragment;

public class AppSwitchCard extends BaseActivityCard<AppSwitchCard.OnCardSwitch> {

    /* Interface to cardswitches */
    public interface OnCardSwitch {
        /**
         * Called when the user turns the switch on; onNegSwitch below is called when it is turned
         * off.
         */
        void onPosSwitch(AppSwitchCard card);
        void onNegSwitch(AppSwitchCard card);
    }

    public String tag;
    public String appName = "";
    public String blockStatus = "";
    public Drawable appIcon = null;
    public Boolean preferred;
    public Boolean blocked;
    public String packageName;

    private ImageButton helpButton;
    private Boolean forbidden;
    /**
     * Set only through setIndex by the host and not changed by the card, so it stays 0 until set.
     */
    private int index;

    SwitchCompat enableSwitch;

    /* Constructor. Takes a tag so that user code can differentiate between the cardswitches. */
    public AppSwitchCard(Context context, Activity activity, String tag, String appName, String blockStatus, Drawable appIcon, String packageName, Boolean forbidden, Boolean preferred, Boolean blocked) {
        super(activity, context, R.layout.card_app_switch);

        this.tag = tag;
        this.appName = appName;
        this.blockStatus = blockStatus;
        this.appIcon = appIcon;
        this.packageName = packageName;
        this.forbidden = forbidden;
        this.preferred = preferred;
        this.blocked = blocked;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);

        ((TextView)view.findViewById(R.id.app_name)).setText(appName);
        ((TextView)view.findViewById(R.id.block_status)).setText(blockStatus);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(appIcon);

        helpButton = (ImageButton) view.findViewById(R.id.help_button);
        // Hidden first and made visible again only in the forbidden branch, so the help button
        // appears only for forbidden apps, whatever the view showed before.
        helpButton.setVisibility(View.GONE);

        enableSwitch = (SwitchCompat) view.findViewById(R.id.enable_switch);
        // Removing the listener before setChecked keeps the initial state set below from calling
        // onPosSwitch or onNegSwitch for a change the user did not make.
        enableSwitch.setOnCheckedChangeListener(null);

        if (getForbidden()) {
            LOG.debug("App is forbidden: " + packageName);
            enableSwitch.setChecked(false);
            enableSwitch.setEnabled(false);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleDialogFragment toNotify =
                            SimpleDialogFragment.newInstance(Utils.getBypassReason(packageName),
                                    context.getString(R.string.got_it_button));

                    Activity activity = Utils.getActivity(view.getContext());
                    // The dialog is shown only while the hosting activity exists and is not
                    // finishing.
                    if (activity != null && !activity.isFinishing()) {
                        toNotify.showAllowingStateLoss(activity.getFragmentManager(), "bypassAppExplanationDialog");
                    }
                }
            });
        } else {
            // For example, blocked false and preferred true gives a checked switch.
            enableSwitch.setChecked(blocked || preferred);
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    if (isChecked) {
                        LOG.debug("Setting blocked: " + packageName);
                        getActivityInstance().onPosSwitch(AppSwitchCard.this);
                    } else {
                        LOG.debug("Setting bypass: " + packageName);
                        getActivityInstance().onNegSwitch(AppSwitchCard.this);
                    }
                }
            });
        }
    }

    /**
     * Returns -1 before the views are bound, 1 when the switch is checked and 0 when it is not; a
     * card that was never bound reports -1.
     */
    public int getSwitchState() {
        if (enableSwitch == null) {
            return -1;
        }

        if (enableSwitch.isChecked()) {
            return 1;
        } else {
            return 0;
        }
    }

    public Boolean getForbidden() {
        return forbidden;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Changes only the field; the switch shows the new value on the next binding.
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
