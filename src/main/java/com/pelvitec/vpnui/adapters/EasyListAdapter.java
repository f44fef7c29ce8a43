/*
 * A ListView adapter with one switch per EasyList. It keeps two id lists, split at construction by
 * whether active equals 1. A switch the user presses moves the list's id between them, updates the
 * info's active value and marks the data dirty. saveEasyList sends both id lists to
 * ServiceAPIManager, but only when dirty, and needSave tells callers whether that is pending.
 */
package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.util.ArrayList;
import java.util.List;

public class EasyListAdapter extends android.widget.BaseAdapter {
	private static final Logger logger = Logger.getLogger(EasyListAdapter.class);
	
	private Context context;
	/**
	 * The initial empty list is replaced by the constructor argument.
	 */
	private List<EasyListInfo> lists = new ArrayList<EasyListInfo>();
	/**
	 * Becomes true on the first user toggle; nothing in this class sets it back to false.
	 */
	private boolean dataDirty;
	private List<String> activeIds;
	private List<String> inactiveIds;
	
	public EasyListAdapter(Context context, List<EasyListInfo> _lists) {
		this.context = context;
		this.lists = _lists;
		this.dataDirty = false;
		this.activeIds = new ArrayList<String>();
		this.inactiveIds = new ArrayList<String>();
		
		logger.debug("EasyList count: " + lists.size());
		
		int idx = 0;
		for (EasyListInfo item : lists) {
			logger.debug("EasyList idx: " + idx + ", name: " + item.name + ", active: " + item.active);
			// Only the value 1 counts as active; any other value puts the id in inactiveIds.
			if (item.active == 1) {
				activeIds.add(item.id);
			} else {
				inactiveIds.add(item.id);
			}
			idx += 1;
		}
	}

	@Override
	public int getCount() {
		return lists != null ? lists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lists == null ? null : lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		// A recycled row is reused; only a new row is inflated.
		if (convertview == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertview = inflater.inflate(R.layout.easy_list_item, null);
		}

		final EasyListInfo info = (EasyListInfo) getItem(position);
		TextView nameText = (TextView) convertview.findViewById(R.id.name);
		TextView descText = (TextView) convertview.findViewById(R.id.desc);
		convertview.setVisibility(View.VISIBLE);
		nameText.setText(info.name);
		descText.setText(info.desc);

		SwitchCompat switchButton = (SwitchCompat) convertview.findViewById(R.id.switch_button);
		// On a recycled row the listener from the earlier position is still attached when
		// setChecked runs, and the isPressed check keeps that programmatic change from being
		// recorded.
		switchButton.setChecked(info.active == 1);
		
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// Only a change made by a user press is recorded; changes made by setChecked
					// during binding are ignored.
					if (buttonView.isPressed()) {
						logger.debug("Postion: " + position + ", OnChecked changed, name: " + info.name + ", isEnabled: " + info.active + ", isChecked: " + isChecked);
						if (!dataDirty) dataDirty = true;
						if (isChecked) {
							// Turning a list on moves its id from inactiveIds to activeIds, and
							// adds it only if it is not already there.
							if (null != inactiveIds && inactiveIds.contains(info.id)) {
								for (int i = 0; i < inactiveIds.size(); i++) {
									if (inactiveIds.get(i).equals(info.id)) {
										inactiveIds.remove(i);
									}
								}
							}

							if (!activeIds.contains(info.id)) {
								activeIds.add(info.id);
							}
						} else {
							// Turning a list off moves its id the other way, from activeIds to
							// inactiveIds.
							if (null != activeIds && activeIds.contains(info.id)) {
								for (int i = 0; i < activeIds.size(); i++) {
									if (activeIds.get(i).equals(info.id)) {
										activeIds.remove(i);
									}
								}
							}
							if (!inactiveIds.contains(info.id)) {
								inactiveIds.add(info.id);
							}
						}

						// Finally, set the `active` value of the list.
						info.active = isChecked ? 1 : 0;

						// Call analytics.
						AnalyticsLogger.logListAddition(info.name, info.active == 1);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		logger.debug("postion: " + position + ", name: " + info.name + ", isEnabled: " + info.active);
		
		return convertview;
	}

	public void saveEasyList() {
		logger.debug("Enter saveEasyList, dataDirty: " + dataDirty);
		// Nothing is sent unless a switch was pressed; since dataDirty stays set, each later call
		// sends the same lists again.
		if (dataDirty) {
			try {
				ServiceAPIManager.getInstance().setEasyListActive(this.activeIds, this.inactiveIds);
			} catch (Exception e) {
				// A failed save is only reported, and needSave still returns true.
				ServiceAPIManager.logCrashlyticsException( e );
			}
		}
		logger.debug("Leaving saveEasyList.");
	}
	
	public boolean needSave() {
		return dataDirty;
	}
}
