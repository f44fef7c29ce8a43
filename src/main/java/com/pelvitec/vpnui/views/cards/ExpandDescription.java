/*
 * Stores the description as CardExpand's title, which the card library shows in the expand area.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.CardExpand;

/**
 * Expand area of a card that shows a description text.
 */
public class ExpandDescription extends CardExpand {

    public ExpandDescription(Context context, String description) {
        super(context);
        setTitle(description);
    }
}
