/*
 * Each row is a CardViewNative, reused when one is offered, that setCard fully rebuilds.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.List;

/**
 * Stand-in for cardslib's CardArrayAdapter (the cardslib library is not served here): lists
 * cards, each row a CardViewNative showing the card at that position.
 */
public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewNative view = convertView instanceof CardViewNative
                ? (CardViewNative) convertView : new CardViewNative(getContext());
        view.setCard(getItem(position));
        return view;
    }
}
