/*
 * Builds a card's header, inner and expand views in code. Expanding and collapsing switch the
 * expand area's visibility at once, with no animation.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * Stand-in for cardslib's Card (the cardslib library is not served here). A card shown by a
 * CardViewNative (or a CardArrayAdapter row) stacks its CardHeader, its inner layout and its
 * CardExpand. The inner layout is inflated from the resource given to the constructor (without
 * one, a text view showing the title) and handed to setupInnerViewElements, which subclasses
 * override to fill it; notifyDataSetChanged hands the same inner view to it again. The expand
 * area starts hidden; doToogleExpand (also run by a click on the view of
 * setViewToClickToExpand) shows or hides it and then calls the expand or collapse listener.
 */
public class Card extends BaseCard {

    public interface OnExpandAnimatorEndListener {
        void onExpandEnd(Card card);
    }

    public interface OnCollapseAnimatorEndListener {
        void onCollapseEnd(Card card);
    }

    private final int innerLayout;
    private CardHeader header;
    private CardExpand expand;
    private boolean expanded;
    private OnExpandAnimatorEndListener onExpandEnd;
    private OnCollapseAnimatorEndListener onCollapseEnd;

    private ViewGroup cardView;
    private View innerView;
    private View expandView;
    private boolean binding;

    public Card(Context context) {
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        super(context);
        this.innerLayout = innerLayout;
    }

    /** Fills the inner view; without an inner layout it shows the title. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (innerLayout == 0 && view instanceof TextView) {
            ((TextView) view).setText(getTitle());
        }
    }

    /** The card view's background; null keeps a plain white one. */
    public Drawable getBackgroundResource() {
        return null;
    }

    public void addCardHeader(CardHeader header) {
        this.header = header;
    }

    public void addCardExpand(CardExpand expand) {
        this.expand = expand;
    }

    /** Binds the shown inner view again (no-op while not shown or while binding). */
    public void notifyDataSetChanged() {
        if (cardView != null && !binding) {
            bind();
        }
    }

    public void setViewToClickToExpand(ViewToClickToExpand viewToClickToExpand) {
        View view = viewToClickToExpand.getView();
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doToogleExpand();
                }
            });
        }
    }

    /**
     * Without a CardExpand nothing happens. The end listeners run right after the visibility
     * change, unlike cardslib, where they run when the expand or collapse animation ends.
     */
    public void doToogleExpand() {
        if (expanded) {
            doCollapse();
        } else if (expand != null) {
            expanded = true;
            if (expandView != null) {
                expandView.setVisibility(View.VISIBLE);
            }
            if (onExpandEnd != null) {
                onExpandEnd.onExpandEnd(this);
            }
        }
    }

    public void doCollapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        if (expandView != null) {
            expandView.setVisibility(View.GONE);
        }
        if (onCollapseEnd != null) {
            onCollapseEnd.onCollapseEnd(this);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setOnExpandAnimatorEndListener(OnExpandAnimatorEndListener listener) {
        onExpandEnd = listener;
    }

    public void setOnCollapseAnimatorEndListener(OnCollapseAnimatorEndListener listener) {
        onCollapseEnd = listener;
    }

    /**
     * Builds this card's views into the given card view (replacing what it held) and binds them.
     * Called by CardViewNative.setCard.
     */
    public void buildCardView(ViewGroup view) {
        cardView = view;
        view.removeAllViews();
        Context context = view.getContext();
        Drawable background = getBackgroundResource();
        view.setBackground(background != null ? background : new ColorDrawable(Color.WHITE));
        if (header != null) {
            view.addView(header.buildView(this, context));
        }
        if (innerLayout != 0) {
            innerView = LayoutInflater.from(context).inflate(innerLayout, view, false);
        } else {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    context.getResources().getDisplayMetrics());
            innerView = new TextView(context);
            innerView.setPadding(pad, pad / 2, pad, pad / 2);
        }
        view.addView(innerView);
        expandView = null;
        if (expand != null) {
            expandView = expand.buildView(context);
            expandView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            view.addView(expandView);
        }
        bind();
    }

    private void bind() {
        binding = true;
        try {
            setupInnerViewElements(cardView, innerView);
        } finally {
            binding = false;
        }
    }
}
