/*
 * Drives a two-level expandable settings list: group 0 carries a master switch for SSL
 * interception, and group 1 expands into one row per app that can be enabled on its own. Group
 * headers come from a map keyed by group position, each value holding a title and an optional
 * description, while children exist only under group 1 and come from the app list. Toggling an app
 * row only edits the in-memory app object and sets a dirty flag, and nothing reaches the service
 * until saveSSLApps is called. The group-0 switch, by contrast, writes through to the service at
 * once and notifies the listener.
 */
package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvitec.adclear.R;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.activity.AdvancedProtection;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.AdvancedProtectionChangedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedProtectionListAdapter extends BaseExpandableListAdapter {
	
	private static final Logger LOG = Logger.getLogger(AdvancedProtectionListAdapter.class);

	private Context mContext;
	/**
	 * Keyed by group position, so getGroup looks up an Integer key and getGroupCount is the map
	 * size; each list needs at least one string, because getGroupView reads element 0
	 * unconditionally.
	 */
	private HashMap<Integer, List<String>> mGroupHeaderList;
	private List<AdvancedProtection.SSLApp> mAppsList;
	/**
	 * Set by any user toggle of an app row and never cleared in this class; while it is false,
	 * saveSSLApps skips the service call.
	 */
	private boolean mIsDataDirty;
	private AdvancedProtectionChangedListener mAdvancedProtectionChangedListener;
	
    public AdvancedProtectionListAdapter(Context context, HashMap<Integer, List<String>> listDataHeader,
                                         List<AdvancedProtection.SSLApp> listDataChild,
                                         AdvancedProtectionChangedListener listener) {
        this.mContext = context;
        this.mGroupHeaderList = listDataHeader;
        this.mAppsList = listDataChild;
    	this.mIsDataDirty = false;
    	this.mAdvancedProtectionChangedListener = listener;
    }
    
    /**
     * Swaps in a new app list; the dirty flag is left as it is and no change notification is sent
     * here.
     */
    public void setSSLApp(List<AdvancedProtection.SSLApp> listDataChild) {
    	this.mAppsList = listDataChild;
    }

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		Object retChild = null;
		
		// Only group 1 has children; any other group yields null.
		switch(groupPosition) {
		case 1:
			retChild = mAppsList.get(childPosititon);
			break;
		default:
			break;
		}
		
		return retChild;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// Only group 1 rows are built; for any other group the method returns null instead of a
		// view.
		if(groupPosition == 1) {
			if(convertView == null) {
		        LayoutInflater inflater = (LayoutInflater)this.mContext.
		                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(
		        		R.layout.advanced_protection_setting_list_child_item, null);
			}
	        
			final AdvancedProtection.SSLApp app = (AdvancedProtection.SSLApp)getChild(groupPosition, childPosition);
	        
			ImageView appIcon = (ImageView)convertView.findViewById(R.id.app_icon);
			TextView appTitle = (TextView)convertView.findViewById(R.id.app_name);
			TextView packageName = (TextView)convertView.findViewById(R.id.package_name);
			ToggleButton button = (ToggleButton)convertView.findViewById(R.id.switch_button);
			// Reset to visible because a recycled view may have been hidden by an earlier failed
			// lookup.
			convertView.setVisibility(View.VISIBLE);
			
			final PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				// The app name is used as the package name; if the package is not installed, the
				// row is hidden but still occupies its slot.
				packageInfo = packageManager.getPackageInfo(app.getName(), 0);
				if (packageInfo != null) {
	                appIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
	                appTitle.setText(app.getTitle());
	                // Exception apps get a suffix appended to the package name and, further down,
	                // a disabled switch.
	                if(app.isException())
	                	packageName.setText(packageInfo.packageName + mContext.getString(R.string.ssl_filter_app_is_exception));
	                else
	                	packageName.setText(packageInfo.packageName);
	            } else {
	            	convertView.setVisibility(View.INVISIBLE);
	            }				
			} catch (PackageManager.NameNotFoundException e1) {
				convertView.setVisibility(View.INVISIBLE);
			}
			
			button.setEnabled(!app.isException());
			// setChecked runs while a recycled view may still carry the previous row's listener;
			// the isPressed check inside the listener keeps such programmatic changes from
			// altering another app.
			button.setChecked(app.isEnabled());
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				try {
					// Only a user touch changes state; programmatic setChecked calls are ignored
					// here.
					if(buttonView.isPressed() == false) return;
						LOG.debug("childposition: " + childPosition + ", OnChecked changed, app name: " + app.getName() +
												", isEnabled: " + app.isEnabled() +
												", isChecked: " + isChecked);
					// Edits the shared SSLApp object held in the list, so saveSSLApps later sees
					// the new state.
					app.setEnabled(isChecked);
					mIsDataDirty = true;
				} catch(Exception e) {
					e.printStackTrace();
				}
				}
			});			
			
			LOG.debug("childposition: " + childPosition + ", app name: " + app.getName() +
			", isEnabled: " + app.isEnabled() + ", isException: " + app.isException());
		} else {
			convertView = null;
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null app list counts as zero children.
		int len = 0;
		switch(groupPosition) {
		case 1:
			if(mAppsList != null)
				len = mAppsList.size();
			break;
		default:
			break;
		}
		
		return len;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupHeaderList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupHeaderList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
        // Element 0 is the title and element 1 is the optional description.
        List<String> headerTitle = (List<String>)getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
            		R.layout.advanced_protection_setting_list_group, null);
        }
 
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.item_title_tv);
        lblListHeader.setText(headerTitle.get(0));
        TextView lblListDesc = (TextView)convertView.findViewById(R.id.item_desc_tv);
        
        if(headerTitle.size() > 1) {
	        lblListDesc.setText(headerTitle.get(1));
	        lblListDesc.setVisibility(View.VISIBLE);
        } else
        	lblListDesc.setVisibility(View.GONE);
        
        ToggleButton button = (ToggleButton)convertView.findViewById(R.id.advanced_protection_switch);
        if(groupPosition == 0) {
        	try {
				// The switch shows on only when all three hold: the cert is installed, the cert is
				// not invalid, and interception is enabled. For example, an installed but invalid
				// cert gives off even when interception is enabled.
				boolean isCACertInstalled = (ServiceAPIManager.getInstance().isCACertInstalled() && 
											!ServiceAPIManager.getInstance().isCACertInvalid());
				boolean enabled = isCACertInstalled && ServiceAPIManager.getInstance().sslInterceptEnabled();
				button.setChecked(enabled);
				button.setVisibility(View.VISIBLE);
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Ignores programmatic setChecked calls, including the one made above when
						// a recycled header is rebound.
						if(buttonView.isPressed() == false) return;
						try {
							// Written straight to the service, unlike app toggles, which wait for
							// saveSSLApps.
							ServiceAPIManager.getInstance().setSslIntercept(isChecked);
							if(mAdvancedProtectionChangedListener != null)
								mAdvancedProtectionChangedListener.onSwitchChanged(isChecked);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
        	button.setVisibility(View.GONE);
        }
        
        ImageView icon = (ImageView)convertView.findViewById(R.id.expanded_collapsed_icon);
        if(groupPosition == 1) {
        	// Expanded shows the close drawable and collapsed the open one; only group 1 gets the
        	// indicator, since it alone has children.
        	if(isExpanded)
        		icon.setImageResource(R.drawable.expander_close_holo_light);
        	else
        		icon.setImageResource(R.drawable.expander_open_holo_light);
        	icon.setVisibility(View.VISIBLE);
        } else
        	icon.setVisibility(View.GONE);
 
        return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Sends the names of every enabled app as one list, but only after some app row was toggled;
	 * service errors are printed and swallowed. Example: apps a (enabled), b (disabled) and c
	 * (enabled) after a toggle send [a, c].
	 */
	public void saveSSLApps() {
		LOG.debug("Enter saveSSLApps, dataDirty: " + mIsDataDirty);
		if(mIsDataDirty) {
			List<String> apps = new ArrayList<String>();
			for(AdvancedProtection.SSLApp app : mAppsList) {
				if(app.isEnabled()) {
					String appName = app.getName();
					LOG.debug("Enabled app: " + appName);
					apps.add(appName);
				}
			}
			
			try {
				ServiceAPIManager.getInstance().setSslEnabledApps(apps);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		LOG.debug("Leaving saveSSLApps.");
	}
}
