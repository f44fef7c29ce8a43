/*
 * A RecyclerView adapter that shows an icon and title for each app in the list it is given, one
 * row per element with no header. Icons are read from the PackageManager the first time a row is
 * bound and kept on the SSLApp. If the package cannot be found, the row is hidden.
 */
package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.util.SSLApp;

import java.util.List;

public class AppDialogListAdapter extends RecyclerView.Adapter<AppDialogListAdapter.DialogAppViewHolder>{

	/**
	 * Kept by reference, so changes the caller makes appear after the next notify.
	 */
	public List<SSLApp> whitelistedApps;
	public Context context = null;
	PackageManager packageManager;
	
	public AppDialogListAdapter(List<SSLApp> allApps, Context c) {
		whitelistedApps = allApps;
		context = c;
		packageManager = c.getPackageManager();
	}
		
	@Override
	public DialogAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {	 
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_app_list_item, parent, false);
		return new DialogAppViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DialogAppViewHolder holder, int position) {
		// The holder keeps the bound app so the row can be mapped back to it.
		holder.app = whitelistedApps.get(position);
		Drawable icon = holder.app.getIcon();
		
		if (icon == null) {
			// appPackageInfo should never be null but make sure we fail as cleanly as possible
			PackageInfo appPackageInfo;
			try {
				appPackageInfo = packageManager.getPackageInfo(holder.app.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				// The row is hidden and binding stops, leaving the previous icon and name in the
				// recycled view.
				holder.rowView.setVisibility(View.INVISIBLE);
				return;
			}

			if (appPackageInfo == null) {
				holder.rowView.setVisibility(View.INVISIBLE);
				return;
			}
			
			icon = appPackageInfo.applicationInfo.loadIcon(packageManager);
			holder.app.setIcon(icon);
		}
		
		holder.icon.setImageDrawable(icon);
		holder.name.setText(holder.app.getTitle());
		// A recycled holder may have been hidden for a missing package, so visibility is restored
		// on each successful bind.
		holder.rowView.setVisibility(View.VISIBLE);
	}

	@Override
	public int getItemCount() {
		int size = 0;
		try {
			// If size throws, for example on a null list, the count is 0 and nothing is drawn.
			size = whitelistedApps.size();
		} catch (Exception e) {}

		return size;
	}
	
	static class DialogAppViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView name;

		SSLApp app; 
		View rowView;

		DialogAppViewHolder(View view) {
			super(view);
			rowView = view;
			icon = (ImageView) view.findViewById(R.id.app_icon);
			name = (TextView) view.findViewById(R.id.app_name);
		}

	}
}
