/*
 * Reports the phone's radio state by asking Android system services on every call: whether the
 * active network is anything other than Wi-Fi, and whether the telephony data link shows any
 * traffic.
 */
package com.pelvitec.asimov.update.downloader.radioaware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class PhoneRadioState implements RadioState 
{
	private Context context;
	
	public PhoneRadioState(Context context) 
	{
		this.context = context;
	}

    @Override
    public boolean isInMobileNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network the phone counts as not in a mobile network, so offline gives
        // false.
        if (ni != null)
            return ni.getType() != ConnectivityManager.TYPE_WIFI;
        return false;
    }

    @Override
    public boolean isDataActive() 
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Every activity value except none, including dormant, counts as active.
        return tm.getDataActivity() != TelephonyManager.DATA_ACTIVITY_NONE;
    }

}
