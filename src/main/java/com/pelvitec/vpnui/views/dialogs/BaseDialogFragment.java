package com.pelvitec.vpnui.views.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.pelvitec.util.AnalyticsLogger;

/**
 * This class is a parametrized version of DialogFragment
 * Most important feature is that class type parameter that gives access to host activity instance
 */
public abstract class BaseDialogFragment<T> extends DialogFragment {
  private T activityInstance;
  protected String mClassname;

  public final T getActivityInstance() {
    return activityInstance;
  }

  /**
   * The cast is erased, so a host that doesn't implement T only fails when getActivityInstance's
   * result is used as T.
   */
  @Override
  public void onAttach(Activity activity) {
    activityInstance = (T) activity;
    mClassname = getClass().getSimpleName();
    AnalyticsLogger.logContentView(mClassname, mClassname, "Showing dialog: "+getTag());
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    // The reference is cleared so the fragment doesn't hold the activity after detach. From then
    // on, getActivityInstance returns null.
    activityInstance = null;
    AnalyticsLogger.logContentView(mClassname, mClassname, "Dismissing dialog: "+getTag());
    super.onDetach();
  }

  /**
   * commitAllowingStateLoss lets this run after the activity saved its state without throwing. The
   * add can then be lost if that state is restored.
   */
  public void showAllowingStateLoss(FragmentManager fm, String tag) {
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.add(this, tag);
    transaction.commitAllowingStateLoss();
  }
}
