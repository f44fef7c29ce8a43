/*
 * Base row holder that keeps the row's adapter, typed as the listener T, for subclasses to call
 * back through.
 */
package com.pelvitec.vpnui.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvitec.vpnui.adapters.AdBlockAppsAdapter;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    private T activityInstance;

    BaseViewHolder(AdBlockAppsAdapter adapter, View itemView) {
        super(itemView);
        // Unchecked cast; an adapter that does not implement T fails only when the listener is
        // used.
        activityInstance = (T) adapter;
    }

    public final T getActivityInstance() {
        return activityInstance;
    }
}
