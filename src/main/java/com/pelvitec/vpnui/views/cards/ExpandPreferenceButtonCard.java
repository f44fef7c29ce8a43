/*
 * Shows a preference card with an action button wired to the caller's click listener. When the
 * card is expandable, a hidden section opens from a learn-more button or a dropdown arrow. The
 * button text and enabled state can change after binding, and text set earlier is held and applied
 * on binding. When an expand or collapse animation ends, an analytics event is logged and the
 * arrow is flipped to match. After expanding, an optional ScrollView is scrolled to the bottom.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;

/**
 * Preference card with an action button that can optionally be expanded
 */

public class ExpandPreferenceButtonCard extends BasePreferenceCard {
    /**
     * Fixed at construction; in setupInnerViewElements it decides whether the expand controls are
     * wired or the learn-more button is hidden.
     */
    Boolean expandable;
    Button learnMoreButton;
    Button clearCacheButton;
    String buttonText;
    ImageView dropdownIcon;
    View.OnClickListener listener;
    /**
     * Set only by the second constructor; when it is null, nothing scrolls after an expand.
     */
    ScrollView scrollView;

    public ExpandPreferenceButtonCard(Context context, String title, View.OnClickListener onClickListener, boolean expandable) {
        super(context, title, R.layout.card_expand_button_preference);
        this.expandable = expandable;
        listener = onClickListener;
    }

    public ExpandPreferenceButtonCard(Context context, String title, View.OnClickListener onClickListener, boolean expandable, ScrollView scrollView) {
        super(context, title, R.layout.card_expand_button_preference);
        this.expandable = expandable;
        listener = onClickListener;
        this.scrollView = scrollView;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if(view != null) {
            super.setupInnerViewElements(parent, view);
            clearCacheButton =(Button)view.findViewById(R.id.clear_cache_button);
            clearCacheButton.setOnClickListener(listener);
            // Applies text that setButtonText stored before the views existed.
            if (buttonText != null) clearCacheButton.setText(buttonText.toUpperCase());
            learnMoreButton = (Button)view.findViewById(R.id.learn_more_btn);
            dropdownIcon = (ImageView)view.findViewById(R.id.dropdown_icon);
            if (expandable) {
                if (learnMoreButton != null) {
                    // Simple setup
                    setViewToClickToExpand(ViewToClickToExpand.builder().setupView(learnMoreButton));
                }
                if(dropdownIcon != null) {
                    dropdownIcon.setVisibility(View.VISIBLE);
                    dropdownIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doToogleExpand();
                        }
                    });
                    // The animation listeners are registered only when a dropdown icon exists.
                    // Without the icon, the end of an expand or collapse logs nothing and nothing
                    // scrolls.
                    setExpandAnimation();
                }
            } else {
                learnMoreButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is kept for analytics labels and shown upper-cased, e.g. "clear" becomes "CLEAR".
     * Before binding it is only stored, and shown when the button is bound. A null text throws
     * once the button exists.
     */
    public void setButtonText(String text) {
        buttonText= text;
        if(clearCacheButton != null) {
            clearCacheButton.setText(text.toUpperCase());
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing before binding, so an enabled state set before the views exist is lost, unlike
     * the button text. When enabled, the button takes the action-button colour; when disabled, it
     * turns gray.
     */
    public void setButtonEnabled(boolean isEnabled) {
        if(clearCacheButton != null) {
            clearCacheButton.setEnabled(isEnabled);
            if(isEnabled) {
                clearCacheButton.setBackgroundColor(context.getResources().getColor(R.color.actionButton));
            } else {
                clearCacheButton.setBackgroundColor(context.getResources().getColor(R.color.sysGray));
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Registers the end-of-animation listeners; setupInnerViewElements calls it on each binding
     * that has a dropdown icon, and each call sets the listeners again.
     */
    public void setExpandAnimation() {
        setOnExpandAnimatorEndListener(new Card.OnExpandAnimatorEndListener() {
            @Override
            public void onExpandEnd(Card card) {
                // Labels are built by string concatenation, so buttonText "Clear" gives "Clear On
                // expand" and a null text gives "null On expand".
                AnalyticsLogger.logContentView(ExpandPreferenceButtonCard.this.getClass().getSimpleName() , ExpandPreferenceButtonCard.this.getClass().getSimpleName(), buttonText + " On expand");

                updateDropdownStatus();
                if(scrollView != null) {
                    scrollView.setSmoothScrollingEnabled(true);
                    // fullScroll with FOCUS_DOWN scrolls the ScrollView to its bottom, bringing
                    // the newly expanded section into view.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });

        setOnCollapseAnimatorEndListener(new Card.OnCollapseAnimatorEndListener() {
            @Override
            public void onCollapseEnd(Card card) {
                AnalyticsLogger.logContentView(ExpandPreferenceButtonCard.this.getClass().getSimpleName(), ExpandPreferenceButtonCard.this.getClass().getSimpleName(), buttonText + " On collapse");

                updateDropdownStatus();
            }
        });
    }

    /**
     * Shows an up arrow while expanded and a down arrow while collapsed; it is called after each
     * animation ends, so the icon matches the state reached.
     */
    public void updateDropdownStatus() {
        if(dropdownIcon != null) {
            if (isExpanded()) {
                dropdownIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp));
            } else {
                dropdownIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp));
            }
        }
    }
}
