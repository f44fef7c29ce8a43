package com.pelvitec.asimov.update.downloader.roamingaware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.asimov.update.logging.Logger;

public class PhoneRoamingState implements RoamingState {

    private final Logger log = Logger.getLogger(PhoneRoamingState.class);

    private final Context context;

    /**
     * Default constructor for concrete implementation
     * 
     * @param context The context
     */
    public PhoneRoamingState(Context context) {
	this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRoaming() {
	// Same check as the static overload; the result is only logged when debug logging is enabled.
	final boolean roaming = isRoaming(context);
	if (Logger.isDebug()) {
	    log.debug("isRoaming: " + roaming);
	}
	return roaming;
    }

    /**
     * Checks the roaming state of the phones connection
     * 
     * @param context The context
     * @return true if phones connection is currently roaming, false
     * otherwise.
     */
    public static boolean isRoaming(Context context) {
	ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();
	// With no active network this reports false, so an unknown connection is never treated as
	// roaming.
	if (ni != null) {
	    return ni.isRoaming();
	}
	return false;
    }

}
