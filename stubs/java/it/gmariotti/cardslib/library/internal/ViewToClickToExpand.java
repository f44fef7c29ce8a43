/*
 * Holds only the view, and the builder sets nothing else.
 */
package it.gmariotti.cardslib.library.internal;

import android.view.View;

/**
 * Stand-in for cardslib's ViewToClickToExpand (the cardslib library is not served here): names
 * the view whose click opens or closes a card's expand area (see Card.setViewToClickToExpand).
 */
public class ViewToClickToExpand {
    private View view;

    public static ViewToClickToExpand builder() {
        return new ViewToClickToExpand();
    }

    public ViewToClickToExpand setupView(View view) {
        this.view = view;
        return this;
    }

    View getView() {
        return view;
    }
}
