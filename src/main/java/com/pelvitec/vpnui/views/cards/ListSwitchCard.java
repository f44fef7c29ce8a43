/*
 * Card for one filter list whose switch reports to the hosting activity through OnCardSwitch. It
 * passes the card itself, so the activity can read its index and EasyListInfo. The switch state is
 * taken from EasyListInfo.active each time the view is bound. After acting on a switch, the
 * activity can record the outcome with setEasylistActive, so the next binding shows it.
 */
package com.pelvitec.vpnui.views.cards;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;

/**
 * One card per filter list, with its name, description and a switch. Switch on asks the activity
 * to use the list, off to stop using it.
 */
public class ListSwitchCard extends BaseActivityCard<ListSwitchCard.OnCardSwitch> {

    /* Interface to card switches */
    public interface OnCardSwitch {
        void onPosSwitch(ListSwitchCard card);
        void onNegSwitch(ListSwitchCard card);
    }

    private String desc;
    private int index;
    private EasyListInfo easyListInfo;

    /**
     * Package-private; it is replaced on every binding and stays null until the first one.
     */
    SwitchCompat enableSwitch;

    /**
     * index is the list's position in the activity's list of filter lists.
     */
    public ListSwitchCard(Activity activity, Context context, String title, String desc, int index, EasyListInfo easyListInfo) {
        super(activity, context, R.layout.card_list_switch);
        setTitle(title);
        this.desc = desc;
        this.index = index;
        this.easyListInfo = easyListInfo;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        ((TextView) view.findViewById(R.id.name)).setText(getTitle());
        ((TextView) view.findViewById(R.id.desc)).setText(desc);

        enableSwitch = (SwitchCompat) view.findViewById(R.id.enable_switch);
        // Drop any listener from an earlier binding first, so setting the state does not report a
        // switch to the activity.
        enableSwitch.setOnCheckedChangeListener(null);
        // active is an int flag: 1 shows the switch on, and any other value shows it off.
        enableSwitch.setChecked(easyListInfo.active == 1);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Each user change calls exactly one of the two callbacks. EasyListInfo is not
                    // changed here, so until setEasylistActive is called a rebinding shows the old
                    // state.
                    getActivityInstance().onPosSwitch(ListSwitchCard.this);
                } else {
                    getActivityInstance().onNegSwitch(ListSwitchCard.this);
                }
            }
        });
    }

    /**
     * Returns -1 before the view is bound, 1 when checked and 0 otherwise.
     */
    public int getSwitchState() {
        if (enableSwitch == null) {
            return -1;
        }
        return enableSwitch.isChecked() ? 1 : 0;
    }

    public int getIndex() {
        return index;
    }

    public EasyListInfo getEasyListInfo() {
        return easyListInfo;
    }

    public void setEasylistActive(boolean active) {
        // This changes the same EasyListInfo object that getEasyListInfo returns, not a copy.
        easyListInfo.active = active ? 1 : 0;
    }
}
