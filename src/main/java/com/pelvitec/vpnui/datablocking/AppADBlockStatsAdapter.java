/*
 * ListView adapter over a list of AppADStats. Each row view is inflated once and then reused. It
 * is filled from the PackageManager when the package is installed, and from the raw package name
 * when it is not. The list is held by reference, not copied, so a caller that changes it must call
 * notifyDataSetChanged.
 */
package com.pelvitec.vpnui.datablocking;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;

import java.util.List;

/**
 * One row per app: its icon and label (the package name when it is not installed) and the number
 * of ads blocked for it.
 */
public class AppADBlockStatsAdapter extends BaseAdapter {
    private Activity activity;
    private List<AppADStats> stats;

    public AppADBlockStatsAdapter(Activity activity, List<AppADStats> stats) {
        this.activity = activity;
        this.stats = stats;
    }

    @Override
    public int getCount() {
        return stats.size();
    }

    @Override
    public Object getItem(int position) {
        return stats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id no longer points to the same app once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the icon, name and count are all overwritten below,
        // so nothing from the earlier row remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.app_ad_stats_item, parent, false);
        }
        AppADStats item = stats.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
        TextView name = (TextView) convertView.findViewById(R.id.app_name);
        PackageManager pm = activity.getPackageManager();
        try {
            // Flags 0 fetch basic info only; the icon and label are loaded on the UI thread each
            // time a row is bound.
            ApplicationInfo info = pm.getApplicationInfo(item.packageName, 0);
            icon.setImageDrawable(info.loadIcon(pm));
            name.setText(info.loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            // Clearing the icon matters for recycled rows, which would otherwise keep the previous
            // app's icon.
            icon.setImageDrawable(null);
            name.setText(item.packageName);
        }
        ((TextView) convertView.findViewById(R.id.ad_blocked_total)).setText(String.valueOf(item.count));
        return convertView;
    }

    /**
     * The ads blocked for one app.
     */
    public static class AppADStats {
        /**
         * Package name, used as the PackageManager lookup key.
         */
        public final String packageName;
        public final long count;

        public AppADStats(String packageName, long count) {
            this.packageName = packageName;
            this.count = count;
        }
    }
}
