/*
 * A RecyclerView adapter for the per-app ad-block list: position 0 is a header, and position n
 * shows apps element n-1. apps is the list on screen, which a search through AppFilter replaces.
 * typeApps is a copy of the whole list for the current type and serves as the search source. The
 * bulk actions change only apps that are not block-forbidden, send each change to
 * ServiceAPIManager and then rebind. Row clicks go through AppViewHolder to this adapter and on to
 * the activity passed to the constructor.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.instabug.library.Instabug;
import com.instabug.library.user.UserEventParam;
import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.activity.AppManagement;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.views.AppViewHolder;
import com.pelvitec.vpnui.views.HeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AdBlockAppsAdapter extends BaseAdapter<AdBlockAppsAdapter.OnAppClickedListener> implements Filterable, AppViewHolder.OnAppClickedListener {
	private static final Logger logger = Logger.getLogger(AdBlockAppsAdapter.class);

	public Context context;
	private PackageManager packageManager;
	/**
	 * The list being shown; after a search it holds only the matches, so the check and bulk
	 * methods below act only on those.
	 */
	private List<SSLApp> apps; 
	/**
	 * A copy taken when the dataset is set, so searches always start from the full list of the
	 * current type.
	 */
	private List<SSLApp> typeApps;
	/**
	 * Passed to the header holder when it is created and bound.
	 */
	private int listType;
	/**
	 * Set to true here only by resetToDefault.
	 */
	public boolean allAppsUpdated;
	private AppFilter appFilter;

	public AdBlockAppsAdapter(List<SSLApp> apps, Context context, int ListType, Activity activity) {
		super(activity);

		this.apps = apps;
		this.typeApps = new ArrayList<SSLApp>(apps);
		this.context = context;
		this.listType = ListType;
		this.packageManager = context.getPackageManager();
		this.allAppsUpdated = false;
	}

	
	@Override
	public Filter getFilter() {
		// A new filter is built on every call from typeApps as it is now; a filter obtained before
		// changeDataset keeps searching the old list.
		appFilter = new AppFilter(this, typeApps, context);
		return appFilter;
	}
	
	private static class AppFilter extends Filter {
		private final List<SSLApp> allApps = new ArrayList<SSLApp>();
		private final List<SSLApp> matchedApps = new ArrayList<SSLApp>();
		private final AdBlockAppsAdapter adapter;

		private AppFilter(AdBlockAppsAdapter adapter, List<SSLApp> apps, Context context) {
			this.adapter = adapter;
			// The source is the whole list of the chosen type, kept apart from apps, so narrowing
			// apps does not shrink later searches and a search stays within that type.
			allApps.addAll(apps);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// matchedApps is reused by each run and is the object placed in the results, so it is
			// cleared first; publishResults copies it out.
			matchedApps.clear();
			final FilterResults results = new FilterResults();
			// An empty query restores the whole source list.
			if (constraint.length() == 0) {
				matchedApps.addAll(allApps);
			} else {
				// The query is lower-cased and trimmed, then matched as a substring of each
				// lower-cased title; for example "  MAP " becomes "map" and matches "Street Maps".
				filterApps(constraint.toString().toLowerCase().trim());
			}
			results.values = matchedApps;
			results.count = matchedApps.size();
			logger.debug("Number of app results"+results.count);
			return results;
		}

		private void filterApps(String constraint) {
			SSLApp sslApp;
			for (int i = 0; i < allApps.size(); i++) {
				sslApp = allApps.get(i);
				if (sslApp.getTitle().toLowerCase().contains(constraint)) {
					logger.debug("Matching filter"+sslApp.getPackageName());
					matchedApps.add(sslApp);
				}
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A fresh list, so adapter.apps never shares storage with matchedApps, which the next
			// filtering run clears.
			List<SSLApp> list = new ArrayList<SSLApp>();
			try {
				List<?> values = (List<?>) results.values;
                if (values != null) {
                	for (Object o : values) {
                        if (o instanceof SSLApp) {
                        	list.add((SSLApp) o);
                        }
                    }
                    // Clears whatever list apps refers to; before the first search, that is the
                    // list handed to the constructor or to changeDataset.
                    adapter.apps.clear();
				}
			} catch (Exception e) {
				AnalyticsLogger.logCrashlyticsException(e);
			}
			// apps is replaced even when values is null or the copy threw, and then it is left
			// empty.
			adapter.apps = list;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns true as soon as one app is not block-forbidden, and false for an empty list or one
	 * where every app is forbidden.
	 */
	public boolean checkAllBypassed(){
		for (SSLApp sslApp : apps) {
			if(!sslApp.getIsBlockForbidden()){
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * True when every app that is not forbidden is blocked; an empty or all-forbidden list also
	 * gives true.
	 */
	public boolean checkAllBlocked(){
		boolean checkAllBlocked = true;

		for (SSLApp sslApp : apps) {
			if(!sslApp.getIsBlocked() && !sslApp.getIsBlockForbidden()){
				checkAllBlocked = false;
				break;
			}
		} 

		return checkAllBlocked;
	}

	/**
	 * The local flag is set before the service call, so if the call throws, that row still shows
	 * the new state; the error is logged and the loop goes on.
	 */
	public void blockAllApps(boolean isBlocked){
		for (SSLApp sslApp : apps) {
			if(!sslApp.getIsBlockForbidden()){
				try {
					sslApp.setIsBlocked(isBlocked);
					ServiceAPIManager.getInstance().setAppAdBlocked(sslApp.getPackageName(), isBlocked);

					Instabug.logUserEvent("USER_UPDATED_BLOCK_APP_EVENT", new UserEventParam()
					.setKey("APP_PACKAGE")
					.setValue(sslApp.getPackageName()),
					new UserEventParam()
					.setKey("BLOCK_STATE")
					.setValue(""+isBlocked));
				} catch (Exception e) {

					logger.error(e.toString());
				}
			}
		}
		// Logged once after the loop, whatever happened for each app.
		AnalyticsLogger.logUserBlockAllApps(isBlocked);
		notifyDataSetChanged(); 
	}


	public void resetToDefault(){
		for (SSLApp sslApp : apps) {
			if(!sslApp.getIsBlockForbidden()){
				// Each allowed app goes back to its preferred block state, locally first and then
				// in the service.
				sslApp.setIsBlocked(sslApp.getisBlockPreferred());  
				try {
					ServiceAPIManager.getInstance().setAppAdBlocked(sslApp.getPackageName(), sslApp.getisBlockPreferred());
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		allAppsUpdated = true;
		notifyDataSetChanged(); 
	}

	public List<SSLApp> getBlockForbiddenApps(){
		List<SSLApp> blockForbiddenApps = new ArrayList<SSLApp>();
		for (SSLApp sslApp : apps) {
			if(sslApp.getIsBlockForbidden()){
				blockForbiddenApps.add(sslApp);
			}
		}
		return blockForbiddenApps;
	}

	/**
	 * context must be an AppManagement instance, or the cast throws ClassCastException.
	 */
	public AppManagement.LoadApps getLoadAppsTask(){
		return ((AppManagement)context).loadAppsTask;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		View view;
		// Type 1 comes from getItemViewType for every position except 0.
		if (viewType == 1) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_management_list_item, parent, false);
			viewHolder = new AppViewHolder(view, this);
		}
		else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_management_list_header, parent, false);
			viewHolder = new HeaderViewHolder(view, this, listType);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		logger.finetrace("onBindViewHolder position: " + position);
		if (holder instanceof AppViewHolder) {
			AppViewHolder appViewHolder = (AppViewHolder) holder;

			// getAppAt takes the header into account, so position 1 maps to apps element 0.
			appViewHolder.sslApp = getAppAt(position);
			logger.finetrace("position: " + position + " sslApp: " + appViewHolder.sslApp);
			// Icons are loaded lazily and cached on the SSLApp.
			Drawable appIcon = appViewHolder.sslApp.getIcon();

			// The icon is loaded once through the PackageManager and then kept on the SSLApp.
			if (appIcon == null) {
				// appPackageInfo should never be null but make sure we fail as cleanly as possible
				PackageInfo appPackageInfo;
				
				try {
					appPackageInfo = packageManager.getPackageInfo(appViewHolder.sslApp.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					logger.error(e);
					// The row is hidden and binding stops before the name or status is set.
					appViewHolder.view.setVisibility(View.INVISIBLE);
					return;
				}

				if (appPackageInfo == null) {
					appViewHolder.view.setVisibility(View.INVISIBLE);
					return;
				}

				appIcon = appPackageInfo.applicationInfo.loadIcon(packageManager);
				appViewHolder.sslApp.setIcon(appIcon);
			}

			// A recycled row may have been hidden for an app that was no longer installed.
			appViewHolder.view.setVisibility(View.VISIBLE);
			appViewHolder.appIcon.setImageDrawable(appIcon);
			appViewHolder.appName.setText(appViewHolder.sslApp.getTitle());

			appViewHolder.setHelpButton();
			
			// A forbidden app shows the bypassed status whatever its blocked flag says.
			if (appViewHolder.sslApp.getIsBlockForbidden()) {
				appViewHolder.setBypassedStatus();
			} else {
				appViewHolder.setBlockStatus(appViewHolder.sslApp.getIsBlocked());
			}
		} else {
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			bindHeader(headerViewHolder);
		}
	}

	private void bindHeader(HeaderViewHolder holder) {
		holder.updateListType(listType);
		holder.updateBlockAll();
	}

	@Override
	public int getItemCount() {
		int size = 0;
		try {
			// One extra item for the header, so an empty list still shows it; if apps.size throws,
			// the count is 0.
			size = apps.size() + 1;
		} catch (Exception e) {}

		return size;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;
		
		if (isHeaderPosition(position)) {
			viewType = 0;
		}
		else {
			viewType = 1;
		}

		return viewType;
	}

	private SSLApp getAppAt(int position) {
		return apps.get(position - 1);
	}

	private boolean isHeaderPosition(int position) {
		return position == 0;
	}

	public void changeDataset(List<SSLApp> apps, int listType) {
		// The list is kept by reference; the search source is a copy.
		this.apps = apps;
		this.typeApps = new ArrayList<SSLApp>(apps);
		this.listType = listType;
		// A full rebind, since both the rows and the header's list type may have changed.
		notifyDataSetChanged();
	}

	public interface OnAppClickedListener {
		void onAppClicked(SSLApp sslApp, int position);
	}

	@Override
	public void onAppClicked(SSLApp sslApp, int position) {
		// The activity given to BaseAdapter must implement OnAppClickedListener, or the call fails
		// with ClassCastException.
		getActivityInstance().onAppClicked(sslApp, position);
	}
}
