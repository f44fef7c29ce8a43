/*
 * Abstract base for cardslib cards that keeps the Context and a logger, and for the Activity
 * constructors also the hosting activity cast to T, read back through getActivityInstance.
 */
package com.pelvitec.vpnui.views.cards;

import android.app.Activity;
import android.content.Context;

import com.pelvitec.util.Logger;

import it.gmariotti.cardslib.library.internal.Card;

abstract class SevenCard<T> extends Card {
    Context context;
    private T mActivityInstance;
    protected Logger LOG;

    SevenCard(Context context) {
        super(context);
        this.context = context;
        LOG = Logger.getLogger(getClass());
    }

    SevenCard(Context context, int innerLayout) {
        super(context, innerLayout);
        this.context = context;
        LOG = Logger.getLogger(getClass());
    }

    SevenCard(Activity activity, Context context) {
        super(context);
        this.context = context;
        // The cast is unchecked because of erasure, so a wrong T fails only where the returned
        // value is used.
        mActivityInstance = (T) activity;
        // These constructors name the logger after the activity's class, not the card's.
        LOG = Logger.getLogger(activity.getClass());
    }

    SevenCard(Activity activity, Context context, int innerLayout) {
        super(context, innerLayout);
        this.context = context;
        mActivityInstance = (T) activity;
        LOG = Logger.getLogger(activity.getClass());
    }

    /**
     * Null when a context-only constructor was used.
     */
    final T getActivityInstance() {
        return mActivityInstance;
    }
}
