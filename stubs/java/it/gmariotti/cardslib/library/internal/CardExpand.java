/*
 * Shows only its title as padded text, and the context given to the constructor is ignored.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import it.gmariotti.cardslib.library.R;

/**
 * Stand-in for cardslib's CardExpand (the cardslib library is not served here): the area under a
 * card's inner layout that shows its title text and is shown or hidden by Card.doToogleExpand.
 * Its view has the id R.id.card_content_expand_layout.
 */
public class CardExpand {
    private String title;
    private TextView view;

    public CardExpand(Context context) {
    }

    /** Also updates the text when the card is already shown. */
    public void setTitle(String title) {
        this.title = title;
        if (view != null) {
            view.setText(title);
        }
    }

    TextView buildView(Context viewContext) {
        view = new TextView(viewContext);
        view.setId(R.id.card_content_expand_layout);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                viewContext.getResources().getDisplayMetrics());
        view.setPadding(pad, pad / 2, pad, pad);
        view.setText(title);
        return view;
    }
}
