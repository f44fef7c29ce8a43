/*
 * Shows a blocked-ad count with a label naming the period it covers. setAdCounter stores the count
 * and the period type, and writes them to the views only when those views exist.
 * setupInnerViewElements binds the two text views and then replays the stored values, so the
 * counter can be set before or after the card's views are built.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.util.Utils;

public class AdStatsCard extends BaseActivityCard {
    /**
     * Last count passed to setAdCounter, or null before the first call; setupInnerViewElements
     * checks it to decide whether there is a value to replay.
     */
    String adCounter;
    int statsType;
    TextView blockedTotalView;
    TextView descriptionView;

    public AdStatsCard(Context context) {
        super(context, R.layout.card_ad_stats);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);
        if(view != null) {
            blockedTotalView = (TextView) view.findViewById(R.id.ad_blocked_total);
            descriptionView = (TextView) view.findViewById(R.id.blocked_description);
            // Only adCounter is tested here because statsType is an int that already defaults to
            // zero.
            if (adCounter != null) setAdCounter(adCounter, statsType);
        }
    }

    /**
     * Before setupInnerViewElements the views are null, so the count and type are only stored, and
     * applied when the views are bound. stats_type 1 to 4 selects total, today, weekly or monthly;
     * any other value leaves the description text unchanged.
     */
    public void setAdCounter(String count, int stats_type) {
        this.adCounter = count;
        this.statsType = stats_type;
        if(blockedTotalView != null ) {
            blockedTotalView.setText(count);
        }
        if(descriptionView != null) {
            switch (stats_type) {
                case Utils.APP_DETAILS_ALL_TIME:
                    descriptionView.setText("Blocked total");
                    break;
                case Utils.APP_DETAILS_DAILY:
                    descriptionView.setText("Blocked today");
                    break;
                case Utils.APP_DETAILS_WEEKLY:
                    descriptionView.setText("Blocked weekly");
                    break;
                case Utils.APP_DETAILS_MONTHLY:
                    descriptionView.setText("Blocked monthly");
                    break;
            }

        }
        // Runs even when neither view is bound yet, after the values have been stored for later.
        notifyDataSetChanged();
    }

}
