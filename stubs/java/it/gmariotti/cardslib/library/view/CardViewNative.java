/*
 * Each setCard clears this layout and lets the card rebuild every child.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Stand-in for cardslib's CardViewNative (the cardslib library is not served here): the view,
 * placed in a layout or made by CardArrayAdapter, that shows one card as a vertical stack of its
 * header, inner layout and expand area (see Card).
 */
public class CardViewNative extends LinearLayout {

    public CardViewNative(Context context) {
        this(context, null);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(Card card) {
        card.buildCardView(this);
    }
}
