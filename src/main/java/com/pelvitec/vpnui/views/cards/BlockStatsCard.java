/*
 * Shows one running count of blocked items on a card with an edge background. setBlockCount stores
 * the count and asks for a redraw only when the value changes. setupInnerViewElements writes the
 * stored number as text each time the views are bound.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvitec.adclear.R;

public class BlockStatsCard extends BaseActivityCard {

    private long blockCount = 0L;

    public BlockStatsCard(Context context) {
        super(context, R.layout.card_statistics);
    }

    @Override
    public Drawable getBackgroundResource() {
        return ContextCompat.getDrawable(context, R.drawable.card_edge);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        ((TextView)view.findViewById(R.id.ad_block_count)).setText(String.valueOf(blockCount));
    }

    public void setBlockCount(long blockCount) {
        // Equal values are skipped, so reporting 42 and then 42 again causes no redraw.
        if (this.blockCount != blockCount) {
            this.blockCount = blockCount;
            notifyDataSetChanged();
        }
    }

}
