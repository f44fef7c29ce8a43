package com.pelvitec.vpnui.views.cards;

import android.app.Activity;
import android.content.Context;

import com.pelvitec.util.Logger;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Base card that could be instantiated from Activity.
 * Remembers from which Activity the card was instantiated
 * @param <T> instance of Activity
 */
abstract class BaseActivityCard<T> extends Card {
  private T activity;
  Context context;

  protected Logger LOG;

  /**
   * LOG is named after the card's own class. The activity stays null, so getActivityInstance
   * returns null for cards built this way.
   */
  BaseActivityCard(Context context, int inner) {
    super(context, inner);
    this.context = context;
    LOG = Logger.getLogger(getClass());
  }

  /**
   * The cast is unchecked, so T must match the activity passed in. LOG is named after the
   * activity's class, not the card's.
   */
  BaseActivityCard(Activity activity, Context context, int inner) {
    super(context, inner);
    this.context = context;
    this.activity = (T) activity;
    LOG = Logger.getLogger(activity.getClass());
  }

  final T getActivityInstance() {
    return activity;
  }
}
