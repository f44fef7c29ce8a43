/*
 * A plain ListView with only the layout-inflation constructor.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Stand-in for cardslib's CardListView (the cardslib library is not served here): a ListView
 * placed in layouts that shows the cards of a CardArrayAdapter.
 */
public class CardListView extends ListView {

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
