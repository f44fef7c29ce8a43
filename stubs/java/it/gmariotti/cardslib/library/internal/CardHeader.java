/*
 * Builds the header row in code: a bold title and an overflow button. Unlike cardslib's header, it
 * has no expand button.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.gmariotti.cardslib.library.R;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * Stand-in for cardslib's CardHeader (the cardslib library is not served here): a row with the
 * title and, when a popup menu is given and the overflow button is not hidden, an overflow button
 * (id R.id.card_header_button_overflow) that opens the menu and hands the chosen item to the
 * listener together with the card.
 */
public class CardHeader {

    public interface OnClickCardHeaderPopupMenuListener {
        void onMenuItemClick(BaseCard card, MenuItem item);
    }

    private final Context context;
    private String title;
    private boolean buttonOverflowVisible = true;
    private int popupMenu;
    private OnClickCardHeaderPopupMenuListener popupMenuListener;
    private TextView titleView;
    private ImageButton overflowButton;

    public CardHeader(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setButtonOverflowVisible(boolean visible) {
        buttonOverflowVisible = visible;
        updateOverflow();
    }

    public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener) {
        popupMenu = menuRes;
        popupMenuListener = listener;
        updateOverflow();
    }

    private void updateOverflow() {
        if (overflowButton != null) {
            // The button shows only while the flag is on and a menu resource is set, so a new
            // header hides it until setPopupMenu is called.
            overflowButton.setVisibility(buttonOverflowVisible && popupMenu != 0 ? View.VISIBLE : View.GONE);
        }
    }

    View buildView(final Card card, Context viewContext) {
        LinearLayout row = new LinearLayout(viewContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                viewContext.getResources().getDisplayMetrics());
        row.setPadding(pad, pad / 2, 0, 0);

        titleView = new TextView(viewContext);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(title);
        row.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        overflowButton = new ImageButton(viewContext);
        overflowButton.setId(R.id.card_header_button_overflow);
        overflowButton.setImageResource(android.R.drawable.ic_menu_more);
        overflowButton.setBackgroundColor(0);
        overflowButton.setContentDescription("More options");
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(popupMenu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (popupMenuListener != null) {
                            popupMenuListener.onMenuItemClick(card, item);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        row.addView(overflowButton);
        updateOverflow();
        return row;
    }
}
