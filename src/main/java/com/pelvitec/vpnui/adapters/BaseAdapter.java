/*
 * A RecyclerView adapter base that casts the given activity to T so subclasses can call back into
 * it.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private T activityInstance;

    BaseAdapter(Activity activity) {
        this.activityInstance = (T) activity;
    }


    public final T getActivityInstance() {
        return activityInstance;
    }
}
