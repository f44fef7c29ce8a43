/*
 * Tracks the device's radio and data-network state as a single process-wide PhoneStateListener and
 * forwards changes to OCEngine. Telephony callbacks and a connectivity broadcast receiver both
 * write into one private NetworkState record and into volatile dormancy, disconnection and roaming
 * flags. getNetworkMetric later reads that record, together with cell info pushed by the
 * framework, and packs it into a Bundle of operator codes and per-cell entries. The instance must
 * come from getInstance(), which needs Z7Shared.context to be set. Connectivity events only arrive
 * after addConnectivityReceiver has been called. A group of static helpers maps framework
 * constants to log names and queries ConnectivityManager directly, without using the tracked
 * state.
 */
package com.pelvitec.asimov.ocengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.pelvitec.asimov.R;
import com.pelvitec.asimov.ocengine.common.LocationConnectionResult;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.crcs.RadioStateFieldTypes;
import com.pelvitec.crcs.SystemFieldTypes;
import com.pelvitec.util.Logger;
import com.pelvitec.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for tracking the following items:
 * <ul>
 * <li>Network state and type</li>
 * <li>Mobile country and mobile network codes from telephony manager</li>
 * <li>Signal strength from telephony manager<br>
 *     This is available in <code>onSignalStrengthsChanged(SignalStrength signalStrength)</code>
 *     callback and in {@link android.telephony.CellInfo} objects.
 * </li><li>Decoded cell ID and location area code</li>
 * <li>Data activity state</li>
 * <li>Data connectivity state</li>
 * <li>Call state changes</li></ul>
 */
public class TelephonyStateMonitor extends PhoneStateListener {

	private static final Logger logger = Logger.getLogger(TelephonyStateMonitor.class);

    /**
     * Fallback delay, used when the configured resource value is 0.
     */
    public static final int DEFAULT_DORMANCY_TIMER_DELAY_MILLIS = 15000;

    /**
     * Shared by all callers through getDormancyTimerDelay(). It is refreshed from the resource at
     * construction, after each connectivity broadcast and on every DATA_CONNECTED event.
     */
    static int dormancyTimerDelayMillis = DEFAULT_DORMANCY_TIMER_DELAY_MILLIS;

	private Context context = null;
	
	/**
	 * <code>android.telephony.TelephonyManager</code> instance obtained via <code>context.getSystemService(Context.TELEPHONY_SERVICE)</code>
	 */
	private TelephonyManager telephonyManager = null;
	
	/**
	 * Location connection result, returned by <code>getLocationConnectionResult()</code>.
	 * 
	 * @see #getLocationConnectionResult()
	 */
	private LocationConnectionResult locationConnectionResult;
	
	/**
	 * Singleton instance
	 */
	private static TelephonyStateMonitor instance = null;

	/**
	 * Read once, in the constructor. A later grant or revoke is not seen, so the cell-info
	 * listener, the cell location reads in handleNetworkChange and the per-cell metrics keep
	 * following the value found at startup.
	 */
	private boolean coarseLocationGranted;

    /**
     * Each state carries a numeric code that onDataActivity passes to
     * OCEngine.onDataActivityStateChanged. onDataActivity only ever produces DAS_NONE, DAS_DORMANT
     * and DAS_CONNECTED. DAS_UNKNOWN serves as both the initial value and the marker for a
     * direction it does not recognise.
     */
    private enum DataActivityState {
        DAS_UNKNOWN("DAS_UNKNOWN", -1),
        DAS_NONE("DAS_NONE", 0),
        DAS_IN("DAS_IN", 1),
        DAS_OUT("DAS_OUT", 2),
        DAS_INOUT("DAS_INOUT", 3),
        DAS_DORMANT("DAS_DORMANT", 4),
        DAS_CONNECTED("DAS_CONNECTED", 5);
        
        private int value = 0;
        private String name = null;
        
        DataActivityState(String name, int value) {
            this.name = name;
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        @Override
        public String toString() {
            return this.name;
        }
    };

    /**
     * Last state reported to OCEngine. Because it starts as DAS_UNKNOWN, the first recognised
     * direction is always reported.
     */
    private DataActivityState dataActivityState = DataActivityState.DAS_UNKNOWN;

    /**
     * Indicates whether the modem is in dormancy state.
     */
    private volatile boolean dormant = true;

    /**
     * Indicates whether the device has any data connectivity
     */
    private volatile boolean disconnected = false;

    /**
     * Instance of <code>CallStateTracker</code> class used to track and report on call states
     */
    CallStateTracker callStateTracker = new CallStateTracker();

    /**
     * Instance of <code>NetworkState</code> class used to track and report on network state
     */
    private NetworkState networkState = new NetworkState();

    /**
     * Indicates whether the device is roaming
     */
    private volatile boolean roaming = false;
	
	/**
	 * Is the mobile data connection up or not
	 */
	public static volatile boolean isMobileOn = false;

	/**
	 * Set to true by handleNetworkChange for any network type other than Wi-Fi, and to false for
	 * Wi-Fi.
	 */
	private volatile boolean usingMobileNetwork = false;

	/**
	 * Private so that instances are created only through getInstance(). The constructor registers
	 * itself with TelephonyManager straight away, so callbacks can arrive before getInstance()
	 * returns.
	 */
	private TelephonyStateMonitor(Context context) {
		this.context = context;
		this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
    	// Checked for the calling process or for this app itself. The result decides whether cell
    	// identity data is gathered anywhere in this class.
    	coarseLocationGranted = (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);

        dormancyTimerDelayMillis = getDormancyTimerDelayInMillis();
        if (Logger.isDebug()) {
            logger.debug("TelephonyStateMonitor::TelephonyStateMonitor() Read configuration Dormancy Timeout value " + dormancyTimerDelayMillis);
        }
    	// Cell-info callbacks are requested only on API 17 and above, and only with coarse
    	// location granted. Otherwise only signal strengths are tracked, and onCellInfoChanged
    	// never runs. The other PhoneStateListener callbacks here fire only for event kinds this
    	// listener is registered for.
    	if ( coarseLocationGranted && Build.VERSION.SDK_INT >= 17) {
	        telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO); // listen to signal strength change
	    } else {
	        // listen to the signal change only on Android prior 4.2
	        telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	    }
	};

	/**
	 * Lazily creates the single instance from Z7Shared.context on the first call. Every later call
	 * returns that same object.
	 */
	public static TelephonyStateMonitor getInstance() {
		if (instance == null) {
			instance = new TelephonyStateMonitor(Z7Shared.context);
		}
		return instance;
	}
	
    /**
     * Each call registers a new anonymous receiver, and none is unregistered here. Calling it
     * twice therefore runs handleNetworkChange twice for every broadcast.
     */
    public void addConnectivityReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        BroadcastReceiver rec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only CONNECTIVITY_ACTION is in the filter; the check guards against any other
                // action that reaches this receiver.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (Logger.isDebug()) {
                        logger.debug("TelephonyStateMonitor::onReceive() CONNECTIVITY_ACTION"); 
                    }
                    handleNetworkChange(context, intent);
                    // Re-reads the delay after the network state has been handled, so a changed
                    // resource value applies from the next connectivity event onward.
                    dormancyTimerDelayMillis = getDormancyTimerDelayInMillis();
                }
            }
        };
        context.registerReceiver(rec, filter);
    }

    /**
     * The TelephonyManager argument is not consulted. This overload re-reads the resource each
     * time, whereas the no-argument overload returns the cached static value.
     */
    public static int getDormancyTimerDelay(TelephonyManager telephonyManager) {
        return getDormancyTimerDelayInMillis();
    }

    /**
     * Returns the value cached in dormancyTimerDelayMillis, which may be stale until the next
     * connectivity or DATA_CONNECTED event refreshes it.
     */
    public static int getDormancyTimerDelay() {
        return  dormancyTimerDelayMillis;
    }

    /**
     * Sets dormant to the given value. handleNetworkChange can also force it to true when a
     * supported network drops and no mobile network remains.
     */
    public void onDormancyStateChange(boolean newDormancyState) {              

        if (Logger.isDebug()) {
            logger.debug("TelephonyStateMonitor::onDormancyStateChange(): is dormant: " + newDormancyState);
        }
        this.dormant = newDormancyState;
    }

    /**
     * dormant starts as true, so this returns true until onDormancyStateChange(false) is called.
     * It also returns true while the last data connection state seen was DATA_DISCONNECTED.
     */
    public boolean isDormantOrDisconnected() {
        return dormant || disconnected;
    }

    /**
     * Handles data activity change notifications. It is triggered by Android on every direction change.
     * 
     * @see android.telephony.PhoneStateListener#onDataActivity(int direction)
     */
    @Override
    public void onDataActivity(int direction) {
        // Stays DAS_UNKNOWN for unrecognised directions, which the check below then ignores,
        // leaving the previous state in place.
        DataActivityState newState = DataActivityState.DAS_UNKNOWN;
        switch (direction) {
        case TelephonyManager.DATA_ACTIVITY_IN:
            newState = DataActivityState.DAS_CONNECTED;
            break;
        case TelephonyManager.DATA_ACTIVITY_INOUT:
            newState = DataActivityState.DAS_CONNECTED;
            break;
        case TelephonyManager.DATA_ACTIVITY_OUT:
            newState = DataActivityState.DAS_CONNECTED;
            break;
        case TelephonyManager.DATA_ACTIVITY_DORMANT:
            newState = DataActivityState.DAS_DORMANT;
            break;
        case TelephonyManager.DATA_ACTIVITY_NONE:
            newState = DataActivityState.DAS_NONE;
            break;
        default:
            if (Logger.isWarn()) {
                logger.warn("TelephonyStateMonitor::onDataActivity() --> unknown data activity direction ( " + direction + "). Ignoring notification...");
            }
            break;
        }
        // Only transitions are reported. For example, IN followed by OUT maps to DAS_CONNECTED
        // twice, so only the first triggers OCEngine. A later DORMANT changes the state and is
        // reported again.
        if (newState != DataActivityState.DAS_UNKNOWN && newState != dataActivityState) {
            dataActivityState = newState;
            if (Logger.isDebug()) {
                logger.debug("TelephonyStateMonitor::onDataActivity() --> new activity " + dataActivityState + " (direction=" + direction + ")");
            }
            // Both the monotonic boot clock and wall-clock time are passed, so OCEngine receives a
            // timestamp that is unaffected by clock changes alongside one that can be shown to
            // users.
            long elapsedMillis = SystemClock.elapsedRealtime();
            long currentMillis = System.currentTimeMillis();
            OCEngine.onDataActivityStateChanged(elapsedMillis, currentMillis, dataActivityState.getValue());
        }
    }

    /**
     * Called when data connection state changes
     * 
     * @param state Current connectivity state
     * @see android.telephony.PhoneStateListener#onDataConnectionStateChanged(int, int)
     */
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        // Every callback is forwarded to OCEngine, including repeats of the same state, before the
        // disconnected flag is updated.
        long elapsedMillis = SystemClock.elapsedRealtime();
        long currentMillis = System.currentTimeMillis();
        String networkTypeName = getNetworkTypeName(networkType);
        String newStateName = getConnectivityStateName(state);
        if(Logger.isDebug()) {
            logger.debug("TelephonyStateMonitor::onDataConnectionStateChanged() --> state " + state + ":" + newStateName + " network type " + networkType + ":" + networkTypeName);
        }
        OCEngine.onDataConnectionStateChanged(elapsedMillis, currentMillis, state, networkType);
        // Only DATA_DISCONNECTED sets disconnected. Connecting, suspended and connected all clear
        // it, and any other state value leaves it unchanged.
        switch(state) {
        case TelephonyManager.DATA_CONNECTING:
            disconnected = false;
            break;
        case TelephonyManager.DATA_DISCONNECTED:
            disconnected = true;
            break;
        case TelephonyManager.DATA_SUSPENDED:
            disconnected = false;
            break;
        case TelephonyManager.DATA_CONNECTED:
            disconnected = false;
            // A new data connection is also a point where the configured delay is re-read.
            dormancyTimerDelayMillis = getDormancyTimerDelayInMillis();
            break;
        default:
            break;
        }
        if (Logger.isDebug()) {
            logger.debug("TelephonyStateMonitor::onDataConnectionStateChanged() <-- state " + state + ":" + newStateName + " network type " + networkType + ":" + networkTypeName); 
        }
    }
    
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        if (Logger.isDebug()) {
            logger.debug("TelephonyStateMonitor::onServiceStateChanged() state=" + serviceState);
        }
        // -1 means "do not report". Both the in-service case and any state not listed here keep
        // it, so OCEngine only hears about loss or limitation of service.
        int outState = -1;
        switch (serviceState.getState()) {
        case ServiceState.STATE_IN_SERVICE:
            // in service is not reported
            outState = -1;
            break;
        case ServiceState.STATE_OUT_OF_SERVICE:
            // The ordinal of RadioState is the value sent to OCEngine. Reordering the constants of
            // that enum changes the numbers reported.
            outState = RadioStateFieldTypes.RadioState.STATE_OUT_OF_SERVICE.ordinal();
            break;
        case ServiceState.STATE_EMERGENCY_ONLY:
            outState = RadioStateFieldTypes.RadioState.STATE_EMERGENCY_ONLY.ordinal();
            break;
        case ServiceState.STATE_POWER_OFF:
            outState = RadioStateFieldTypes.RadioState.STATE_POWER_OFF.ordinal();
            break;
        default:
            break;
        }
        if (outState != -1) {
            long elapsedMillis = SystemClock.elapsedRealtime();
            long currentMillis = System.currentTimeMillis();
            OCEngine.onServiceStateChanged(elapsedMillis, currentMillis, outState);
        }
    }

	/**
	 * Reads the integer resource settings_dormancy_timeout. A value of 0 falls back to
	 * DEFAULT_DORMANCY_TIMER_DELAY_MILLIS (15000); any other value is returned exactly as read. It
	 * depends on Z7Shared.context being set.
	 */
	public static int getDormancyTimerDelayInMillis() {
		Integer dormancyTimerDelaySec = Z7Shared.context.getResources().getInteger(R.integer.settings_dormancy_timeout);
		return ((dormancyTimerDelaySec != null && dormancyTimerDelaySec != 0) ? dormancyTimerDelaySec : DEFAULT_DORMANCY_TIMER_DELAY_MILLIS);
	}
	
	/**
	 * Maps a ConnectivityManager type constant to a readable label. Any unlisted value gives
	 * "UNKNOWN".
	 */
	public static String getConnectionTypeName(int type) {
		String name = "UNKNOWN";
		switch(type) {
		case ConnectivityManager.TYPE_BLUETOOTH :
			name = "TYPE_BLUETOOTH";
			break;
		case ConnectivityManager.TYPE_DUMMY :
			name = "TYPE_DUMMY";
			break;
		case ConnectivityManager.TYPE_ETHERNET :
			name = "TYPE_ETHERNET";
			break;
		case ConnectivityManager.TYPE_MOBILE :
			name = "TYPE_MOBILE";
			break;
		case ConnectivityManager.TYPE_MOBILE_DUN :
			name = "TYPE_MOBILE_DUN";
			break;
		case ConnectivityManager.TYPE_MOBILE_HIPRI :
			name = "TYPE_MOBILE_HIPRI";
			break;
		case ConnectivityManager.TYPE_MOBILE_MMS :
			name = "TYPE_MOBILE_MMS";
			break;
		case ConnectivityManager.TYPE_MOBILE_SUPL :
			name = "TYPE_MOBILE_SUPL";
			break;
		case ConnectivityManager.TYPE_WIFI :
			name = "TYPE_WIFI";
			break;
		case ConnectivityManager.TYPE_WIMAX :
			name = "TYPE_WIMAX";
			break;
		}
		return name;
	}

	/**
	 * Used for log output in onDataConnectionStateChanged. Types not listed here, including
	 * NETWORK_TYPE_UNKNOWN, come back as "UNKNOWN".
	 */
	public static String getNetworkTypeName(int type) {
		String name = "UNKNOWN";
		switch(type) {
		case TelephonyManager.NETWORK_TYPE_1xRTT :
			name = "NETWORK_TYPE_1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA :
			name = "NETWORK_TYPE_CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE :
			name = "NETWORK_TYPE_EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0 :
			name = "NETWORK_TYPE_EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A :
			name = "NETWORK_TYPE_EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B :
			name = "NETWORK_TYPE_EVDO_B";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS :
			name = "NETWORK_TYPE_GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA :
			name = "NETWORK_TYPE_HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA :
			name = "NETWORK_TYPE_HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP :
			name = "NETWORK_TYPE_HSPAP";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA :
			name = "NETWORK_TYPE_HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN :
			name = "NETWORK_TYPE_IDEN";
			break;
        case TelephonyManager.NETWORK_TYPE_LTE :
            name = "NETWORK_TYPE_LTE";
            break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            name = "NETWORK_TYPE_EHRPD";
            break;
		case TelephonyManager.NETWORK_TYPE_UMTS :
			name = "NETWORK_TYPE_UMTS";
			break;
		}
		return name;
	}

	/**
	 * Maps TelephonyManager data connection states to log labels, with "UNKNOWN" for any other
	 * value.
	 */
	public static String getConnectivityStateName(int state) {
		String name = "UNKNOWN";
		switch(state) {
		case TelephonyManager.DATA_CONNECTED :
			name = "DATA_CONNECTED";
			break;
		case TelephonyManager.DATA_CONNECTING :
			name = "DATA_CONNECTING";
			break;
		case TelephonyManager.DATA_DISCONNECTED :
			name = "DATA_DISCONNECTED";
			break;
		case TelephonyManager.DATA_SUSPENDED :
			name = "DATA_SUSPENDED";
			break;
		}
		return name;
	}

	/**
	 * Maps TelephonyManager data activity directions to labels, with "UNKNOWN" for any other
	 * value.
	 */
	public static String getActivityStateName(int state) {
		String name = "UNKNOWN";
		switch(state) {
		case TelephonyManager.DATA_ACTIVITY_DORMANT :
			name = "DATA_ACTIVITY_DORMANT";
			break;
		case TelephonyManager.DATA_ACTIVITY_IN :
			name = "DATA_ACTIVITY_IN";
			break;
		case TelephonyManager.DATA_ACTIVITY_INOUT :
			name = "DATA_ACTIVITY_INOUT";
			break;
		case TelephonyManager.DATA_ACTIVITY_NONE :
			name = "DATA_ACTIVITY_NONE";
			break;
		case TelephonyManager.DATA_ACTIVITY_OUT :
			name = "DATA_ACTIVITY_OUT";
			break;
		}
		return name;
	}

	/**
	 * Labels the radio state group codes 0, 1 and 2; any other code gives "UNKNOWN".
	 */
	public static String getRadioStateGroupName(int state) {
		String name = "UNKNOWN";
		switch(state) {
		case 0 :
			name = "RADIO_DATA_ACTIVITY";
			break;
		case 1 :
			name = "RADIO_CONNECTION";
			break;
		case 2 :
			name = "RADIO_SERVICE";
			break;
		}
		return name;
	}

	/**
	 * Values stored in NetworkState.cellType and in the CELL_TYPE entries of getNetworkMetric.
	 * parseCellLocation writes the literals "GSM" and "CDMA", which match the constants here.
	 */
	public interface CELL_TYPE {
		String WIFI = "WIFI";
		String GSM = "GSM";
		String CDMA = "CDMA";
		String LTE="LTE";
	}

	/**
	 * Bundle keys used by getNetworkMetric. MCC, MNC, CELL_TYPE, DATA_TYPE, CELL_LIST and, when a
	 * location exists, LATITUDE and LONGITUDE sit at the top level. The cell keys appear inside
	 * each Bundle of the CELL_LIST entry.
	 */
	public interface NETWORK_METRIC_KEY {
		String MCC = "MCC";
		String MNC = "MNC";
		String CELL_TYPE = "CELL_TYPE";
		String DATA_TYPE = "DATA_TYPE";
		String AREA_CODE = "AREA_CODE";
		String CELLID = "CELLID";
		String LTE_ENBID="LTE_ENBID";
		String LTE_RSRP="LTE_RSRP";
		String SIGNAL_LEVEL = "SIGNAL_LEVEL";
		String SIGNAL_STRENGTH = "SIGNAL_STRENGTH";
		String SIGNAL_QUALITY = "SIGNAL_QUALITY";
		String LATITUDE = "LATITUDE";
		String LONGITUDE = "LONGITUDE";
		String CELL_LIST = "CELL_LIST";
		String NEIGHBORS = "NEIGHBOR";
	}

    /**
     * Reports each call state change to OCEngine as a CALL_STATE system log. The log carries the
     * new state name, the previous state name and the milliseconds since the previous change.
     */
    class CallStateTracker {

        /**
         * -1 is not a call state, so the first report names the previous state "UNKNOWN".
         */
        private int lastState = -1;

        /**
         * 0 means no change has been seen yet. reportCallState then reports an interval of 0
         * instead of time since the epoch.
         */
        private long lastChangeTime = 0;

        /**
         * The report is sent before lastState and lastChangeTime are updated, so it still sees the
         * previous values. The incoming number is not used.
         */
        public void onCallState(int state, String incomingNumber) {
            long now = System.currentTimeMillis();
            reportCallState(now, state);
            lastState = state;
            lastChangeTime = now;
        }

        private void reportCallState(long millis, int newState) {
            String newStateName = stateName(newState);
            String oldStateName = stateName(lastState);
            // For example, IDLE recorded at 1000 followed by RINGING at 4000 reports "RINGING",
            // "IDLE" and "3000". Repeated identical states are reported as well.
            long interval = lastChangeTime > 0 ? millis - lastChangeTime : 0;
            String intervalName = String.valueOf(interval);
            OCEngine.reportZ7SystemLog(
                    SystemFieldTypes.SystemReportType.CALL_STATE.getNumber(),
                    newStateName, oldStateName, intervalName);
        }

        private String stateName(int state) {
            String name = "UNKNOWN";
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                name = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                name = "OFFHOOK";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                name = "RINGING";
                break;
            }
            return name;
        }
    }

    /**
     * Result of parseCellLocation. For a null or unrecognised location the fields keep their
     * defaults of 0, 0 and a null radioType.
     */
    private static class CellLocationInfo {
        private int cellId;
        private int locationAreaCode;
        private String radioType;
    }

    /**
     * Mutable snapshot shared between the telephony callbacks, handleNetworkChange and
     * getNetworkMetric. It has no synchronisation, so a reader may see fields coming from
     * different updates.
     */
    private static class NetworkState {
        private int mobileCountryCode;
        private int mobileNetworkCode;
        /**
         * Holds dBm, as computed in onSignalStrengthsChanged.
         */
        private int signalStrength;
        private String cellType = "";
        private String dataType = "";
        private int cellId;
        private int locationAreaCode;
        /**
         * Last list delivered by onCellInfoChanged, kept by reference. It may be null, either
         * before the first callback or when the framework passes null.
         */
        List<CellInfo> cellInfoList = null;
    }

    /**
     * Stores the cell id, location area code and radio type of the given location in the network state.
     *
     * @param location
     * @see android.telephony.PhoneStateListener#onCellLocationChanged(android.telephony.CellLocation)
     */
    @Override
    public void onCellLocationChanged(CellLocation location) {
        // Overwrites the cell ID, area code and cell type, but leaves dataType as it was. A
        // location of an unrecognised type stores 0, 0 and a null cell type.
        CellLocationInfo info = parseCellLocation(location);
        networkState.cellId = info.cellId;
        networkState.locationAreaCode = info.locationAreaCode;
        networkState.cellType = info.radioType;
        logger.debug("TelephonyStateMonitor::onCellLocationChanged() location:" + location);
    }

    /**
     * Signal strength callback. Simply sets the strength value as part of the network state
     *
     * @param signalStrength
     * @see android.telephony.PhoneStateListener#onSignalStrengthsChanged(android.telephony.SignalStrength)
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // GSM reports its ASU value directly. For CDMA, a dBm reading is converted to the same ASU
        // scale so that the final formula below serves both.
        int strength  = 0;
        if(signalStrength.isGsm())//Gsm
            strength = signalStrength.getGsmSignalStrength();
        else
        {
            // CDMA
            int rxdb = - 1;
            // EVDO dBm is preferred. CDMA dBm is used only when EVDO is not negative, and a
            // non-negative reading counts as no reading at all.
            if (signalStrength.getEvdoDbm() < 0) // check the EVDO signal strength first
                rxdb = signalStrength.getEvdoDbm();
            else if (signalStrength.getCdmaDbm() < 0)
                rxdb = signalStrength.getCdmaDbm();
     
            // Converts dBm to ASU. For example, -85 dBm gives round((-85+113)/2) = 14. With no
            // negative reading, strength stays 0.
            if (rxdb < 0)
                strength = Math.round((((float)(rxdb) + 113f) / 2f));
            else
                strength = 0;
        }
        // Converts ASU back to dBm. For example, GSM ASU 20 gives -73, and the CDMA value 14 gives
        // -85. A strength of 0 stores -113.
        networkState.signalStrength = 2*strength-113;
        logger.debug("TelephonyStateMonitor::onSignalStrengthsChanged() mStrength: "+strength+", signalStrength: "+signalStrength);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        // The list is stored as delivered, without copying. getNetworkMetric reads whatever the
        // last callback supplied.
        networkState.cellInfoList = cellInfo;
        if (Logger.isDebug()) {
            logger.debug("TelephonyStateMonitor::onCellInfoChanged() cellInfoList size: " + (cellInfo == null ? 0 : cellInfo.size()));
        }
    }

    /**
     * Handles one CONNECTIVITY_ACTION broadcast. It may force the dormant flag, refreshes the
     * NetworkState fields and operator codes, notifies OCEngine.activeNetworkChanged and sets
     * isMobileOn.
     */
    private void handleNetworkChange(Context context, Intent intent) {
	    
        // Both extras may be absent. Without EXTRA_NETWORK_INFO the method only logs.
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkInfo otherNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        NetworkInfo actNetInfo = null;
        // The active network is only a second opinion, used below when the "other network" extra
        // is present but is not mobile.
        ConnectivityManager connMgr = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        if (connMgr != null) {
            actNetInfo = connMgr.getActiveNetworkInfo();
        }
        if (Logger.isDebug()) {
            Bundle bundle = null;
            String reason = null;
            String extraInfo = null;
            if (intent != null) {
                bundle = intent.getExtras();
                reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            }
            logger.debug("TelephonyStateMonitor::handleNetworkChangeEvent(): " + intent + ", extras: " + (bundle == null ? "" : bundle.keySet()) + ", reason=" + reason + ", extraInfo=" + extraInfo + ", networkInfo={" + networkInfo + "}, otherNetwork={" + otherNetInfo + "}, activeNetwork={" + actNetInfo + "}");
        }
        // Nothing is updated or reported when the broadcast carries no network info.
        if (networkInfo != null) {
            // Stays false when otherNetInfo is absent. In that case the active network is not
            // consulted at all.
            boolean isOtherNetTypeMobile = false;
            if (otherNetInfo != null) {
                isOtherNetTypeMobile = otherNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                if (!isOtherNetTypeMobile && actNetInfo != null) {
                    isOtherNetTypeMobile = actNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                }
            }
            if (isNetworkTypeSupported(networkInfo.getType())) {
                if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    // When a mobile, Wi-Fi or WiMAX network disconnects and no mobile network
                    // remains, the modem is treated as dormant. For example, Wi-Fi dropping with a
                    // mobile other-network keeps dormant as it was, while Wi-Fi dropping with no
                    // other-network extra sets it to true.
                    if (isOtherNetTypeMobile == false && !dormant) {
                        if (Logger.isDebug()) {
                            logger.debug("TelephonyStateMonitor::handleNetworkChangeEvent(): Resetting mBIsDormant("+ dormant + ") to true");
                        }
                        //If there is no other network supposed to be on - device is DORMANT.
                        dormant = true;
                    }
                }
            }
            
            int networkType = networkInfo.getType();
            String networkTypeName = networkInfo.getTypeName();
            String networkReason = networkInfo.getReason();
            String networkStateLabel = networkInfo.getState().toString();
            String networkSubTypeName = "";
            String networkOperator = "";
            // -1 marks cell data as not read. OCEngine receives -1 for Wi-Fi, and for mobile when
            // coarse location is not granted.
            int cellId = -1;
            int locationAreaCode = -1;

            // Every type other than Wi-Fi is handled as a cellular network, including Ethernet or
            // Bluetooth if they are reported.
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            	usingMobileNetwork = true;
                roaming = networkInfo.isRoaming();
                networkSubTypeName = networkInfo.getSubtypeName(); // for cell data network we show more detail info LTE or HSDPA or HSPA or EDGE
                networkOperator = telephonyManager.getNetworkOperatorName();
                // Falls back to the SIM operator name when the network operator name is empty.
                if (StringUtils.isEmpty(networkOperator)) {
                    networkOperator = telephonyManager.getSimOperatorName();
                }
                // Without coarse location, NetworkState keeps its previous cell ID, area code,
                // cell type and data type even on a network change.
                if ( coarseLocationGranted) {
	                CellLocationInfo info = parseCellLocation(telephonyManager.getCellLocation());
	                cellId = info.cellId;
	                locationAreaCode = info.locationAreaCode;
	                
	                networkState.cellId = info.cellId;
	                networkState.locationAreaCode = info.locationAreaCode;
	                networkState.cellType = info.radioType;
	                networkState.dataType = networkSubTypeName;
                }
            } else {
            	// On Wi-Fi the cell type and data type are both "WIFI". getNetworkMetric uses this
            	// to skip its fallback cell entry.
            	networkState.cellType = CELL_TYPE.WIFI;
                networkState.dataType = CELL_TYPE.WIFI;
                usingMobileNetwork = false;
                roaming = false;
            }
            // Runs for Wi-Fi as well, so MCC and MNC stay current while on Wi-Fi.
            updateOperatorCodes();

            OCEngine.activeNetworkChanged(networkTypeName, networkSubTypeName, networkStateLabel, networkReason,
                                            networkOperator, cellId, locationAreaCode, roaming);
            
            // isMobileOn is true only when the changed network is not Wi-Fi and is connected. Any
            // Wi-Fi broadcast clears it, even if mobile data is still up underneath.
            if(networkInfo.getType()!=ConnectivityManager.TYPE_WIFI) {
                if(networkInfo.isConnected()) {
                    isMobileOn = true;
                    logger.debug("[mobile_data]mobile data connected");
                }else{
                    isMobileOn = false;
                    logger.debug("[mobile_data]mobile data unconnected");
                }
            } else {
                isMobileOn = false;
            }
           
           
        }
    }
    
	/**
	 * Extracts the cell ID, area code and radio type. For CDMA, the base station ID stands in for
	 * the cell ID and the network ID for the area code.
	 */
	private CellLocationInfo parseCellLocation(CellLocation location) {
	    CellLocationInfo ret = new CellLocationInfo();
	    if (location != null) {
	        if (location instanceof GsmCellLocation) {
	            GsmCellLocation cellLocation = (GsmCellLocation)location;
	            ret.cellId =  cellLocation.getCid();
	            ret.locationAreaCode = cellLocation.getLac();
	            ret.radioType = "GSM";
	        } else if(location instanceof CdmaCellLocation) {
	            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)location;
	            ret.cellId =  cdmaCellLocation.getBaseStationId();
	            ret.locationAreaCode =  cdmaCellLocation.getNetworkId();
	            ret.radioType = "CDMA";
	        }
	    }
	    return ret;
	}
	
	/**
	 * Splits the numeric operator string into MCC (the first three digits) and MNC (the rest).
	 * When the network operator string is empty, it falls back to the SIM operator.
	 */
	private void updateOperatorCodes() {
	    String networkOperator = telephonyManager.getNetworkOperator();
	    if (StringUtils.isEmpty(networkOperator)) {
	        networkOperator = telephonyManager.getSimOperator();
	        if (Logger.isDebug()) {
                logger.warn("getNetworkOperator return empty, try to use getSimOperator and get " + networkOperator);
            }
	    }
	    // Requires more than three characters. For example, "310260" gives MCC 310 and MNC 260,
	    // and "3102" gives 310 and 2. A null, empty or three-character string sets both codes to
	    // 0.
	    if (networkOperator != null && networkOperator.length() > 3) {
	        try {
	            networkState.mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
	            networkState.mobileNetworkCode = Integer.parseInt(networkOperator.substring(3));
	        } catch (Exception e) {
	            if (Logger.isWarn()) {
	                logger.warn("Can't get mmc from operator " + networkOperator + " because " + e.getMessage());
	            }
	        }
	    } else {
	        networkState.mobileCountryCode = 0;
	        networkState.mobileNetworkCode = 0;
	    }
	    if(Logger.isDebug()) {
            logger.debug("updateMMC as mmc "+ networkState.mobileCountryCode + ", mnc " + networkState.mobileNetworkCode);
        }
	}
	
	/**
	 * True only for mobile, Wi-Fi and WiMAX. handleNetworkChange uses it to decide whether a
	 * disconnect can force dormancy.
	 */
	public static boolean isNetworkTypeSupported(int type) {
		boolean ret = false;
		switch(type) {
		case ConnectivityManager.TYPE_MOBILE :
		case ConnectivityManager.TYPE_WIFI :
		case ConnectivityManager.TYPE_WIMAX :
			ret = true;
			break;
		}
		return ret;
	}

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        logger.debug("onCallStateChanged:" + state);
        // The tracker is initialised at construction, so the null check only matters if the field
        // is later cleared.
        if (callStateTracker != null) {
            callStateTracker.onCallState(state, incomingNumber);
        }
        super.onCallStateChanged(state, incomingNumber);
    }
    
    /**
     * Queries ConnectivityManager live rather than using the tracked state. A connected Wi-Fi
     * network wins over mobile, and the result is "" when neither is connected or no
     * ConnectivityManager is available.
     */
    public static String getNetworkType() {
    	String result = "";
		ConnectivityManager connMgr = (ConnectivityManager)Z7Shared.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return result;
		}
    	NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
    		result = "wifi";
    	} else {
	    	NetworkInfo active = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	if (active != null && active.getState() == NetworkInfo.State.CONNECTED) {
	    		result = "mobile";
	    	}
    	}
    	return result;
    }
    
    /**
     * Returns the mobile subtype name, such as the radio technology, only while mobile is
     * connected; otherwise it returns "".
     */
    public static String getSubNetworkType() {
    	String result = "";
		ConnectivityManager connMgr = (ConnectivityManager)Z7Shared.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return result;
		}
    	NetworkInfo active = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if (active != null && active.getState() == NetworkInfo.State.CONNECTED) {
    		result = active.getSubtypeName();
    	}
    	return result;
    }
    
    /**
     * Reads roaming live from the mobile NetworkInfo. It is false unless mobile is connected, and
     * is independent of the roaming field that handleNetworkChange maintains.
     */
    public static boolean isRoaming() {
    	boolean result = false;
		ConnectivityManager connMgr = (ConnectivityManager)Z7Shared.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return result;
		}
    	NetworkInfo active = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if (active != null && active.getState() == NetworkInfo.State.CONNECTED) {
    		result = active.isRoaming();
    	}
    	return result;
    }

    /**
     * Returns null. Callers in this class treat null as having no location and skip the location
     * output.
     */
    public Location getLocation() {
         return null;
    }

    /**
     * Logs latitude and longitude as a LOCATION system report only when getLocation yields a
     * location.
     */
    private void reportLocation() {
        Location location = getLocation();
        if (location != null) {
            OCEngine.reportZ7SystemLog(SystemFieldTypes.SystemReportType.LOCATION.getNumber(),
                Double.toString(location.getLatitude()),
                Double.toString(location.getLongitude()),
                "");
        }
    }

    private final Runnable reportLocationTask = new Runnable() {

        @Override
        public void run() {
            reportLocation();
        }
    };

	/**
     * @return the current cell info in a <code>Bundle</code>. The bundle contains info on both the serving and neighboring cells.
     */
    public Bundle getNetworkMetric() {
        // Operator codes and the cell and data types are copied from NetworkState as strings. A
        // null cell type is written as the text "null" by String.valueOf.
        Bundle networkMetrics = new Bundle();
        networkMetrics.putString(NETWORK_METRIC_KEY.MCC, String.valueOf(networkState.mobileCountryCode));
        networkMetrics.putString(NETWORK_METRIC_KEY.MNC, String.valueOf(networkState.mobileNetworkCode));
        networkMetrics.putString(NETWORK_METRIC_KEY.CELL_TYPE, String.valueOf(networkState.cellType));
        networkMetrics.putString(NETWORK_METRIC_KEY.DATA_TYPE, String.valueOf(networkState.dataType));

        ArrayList<Bundle> cellInfoList = new ArrayList<Bundle>();

        // Per-cell data is built only under the same conditions that made the constructor request
        // cell-info callbacks.
        if ( coarseLocationGranted && 
        		Build.VERSION.SDK_INT >= 17) { //>=4.2
        	if (Logger.isDebug()) {
        		logger.debug("Current SDK >=17 Android 4.2.2");
        	}
            try { 
                // LTE handler
                List<CellInfo> cellInfos = null;
                // Only the list from onCellInfoChanged is used. When it is null, no per-cell
                // entries come from this branch and the fallback entry below applies.
                if (networkState.cellInfoList == null) {
                    // the result is not used, only cell info delivered to onCellInfoChanged() is read
                    telephonyManager.getAllCellInfo();
                    cellInfos = null;
                } else {
                    cellInfos = networkState.cellInfoList;
                }
                if (cellInfos != null) {
                    // Only LTE and GSM cells produce entries. Other cell types leave signalStr
                    // null and are skipped.
                    for (CellInfo cellInfo : cellInfos) {
                        Bundle cellBundle = new Bundle();
                        CellSignalStrength signalStr = null;
                        if (cellInfo instanceof CellInfoLte) {
                            if (Logger.isDebug()) {
                                logger.debug("Found LTE cell info");
                            }
                            CellInfoLte cellInfoLte = (CellInfoLte)cellInfo;
                            CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                            // The LTE cell identity is split into an eNB ID (bits 8 to 27) and a
                            // local cell ID (the low 8 bits). For example, ci 256005 gives eNB
                            // 1000 and cell 5.
                            int cellId = cellIdentityLte.getCi();
                            cellBundle.putString(NETWORK_METRIC_KEY.AREA_CODE, String.valueOf(cellIdentityLte.getTac()));
                            cellBundle.putString(NETWORK_METRIC_KEY.LTE_ENBID, String.valueOf((cellId >> 8) & 0xFFFFF));
                            cellBundle.putString(NETWORK_METRIC_KEY.CELLID, String.valueOf(cellId & 0xFF));
                            CellSignalStrengthLte signalStrengthLte = cellInfoLte.getCellSignalStrength();
                            signalStr = signalStrengthLte;
                            cellBundle.putString(NETWORK_METRIC_KEY.LTE_RSRP, String.valueOf(signalStrengthLte.getDbm()));
                            cellBundle.putString(NETWORK_METRIC_KEY.CELL_TYPE, CELL_TYPE.LTE);
                        } else if (cellInfo instanceof CellInfoGsm) {
                            CellInfoGsm cellInfoGsm = (CellInfoGsm)cellInfo;
                            CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                            cellBundle.putString(NETWORK_METRIC_KEY.CELLID, String.valueOf(cellIdentityGsm.getCid()));
                            cellBundle.putString(NETWORK_METRIC_KEY.AREA_CODE, String.valueOf(cellIdentityGsm.getLac()));
                            cellBundle.putString(NETWORK_METRIC_KEY.CELL_TYPE, CELL_TYPE.GSM);
                            signalStr = cellInfoGsm.getCellSignalStrength();
                            if (Logger.isDebug()) {
                                logger.debug("Found GSM cell info." + "CellSignalStrength:" + signalStr);
                            }
                        }
                        // for Android 4.2, use 'CellSignalStrength' to get the signal level and signal strength
                        // getDbm return dBm, for LTE and GSM alike
                        // (ASU_Level*2-113 gives dBm for GSM only; LTE's ASU is dBm+140)
                        if(signalStr != null) {
                            // The level and dBm come from the framework's per-technology object. A
                            // cell is added to the list only when one of these objects exists.
                            int signalLevel = signalStr.getLevel();
                            int signalStrength = signalStr.getDbm();
                            cellBundle.putString(NETWORK_METRIC_KEY.SIGNAL_LEVEL, String.valueOf(signalLevel));
                            cellBundle.putString(NETWORK_METRIC_KEY.SIGNAL_STRENGTH, String.valueOf(signalStrength));
                            cellInfoList.add(cellBundle);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading cells is logged, and the method carries on with
                // whatever entries were collected, possibly none.
                logger.warn("Unable to obtain cell signal information", e);
            }
        } else {
            logger.warn("Can't get LTE cell information on Android: " + Build.VERSION.SDK_INT + 
            		", mCoarseLocationTracking:" + coarseLocationGranted);
        }

        // When no cell entries were built and the device is not on Wi-Fi, a single entry is made
        // from NetworkState. Its cell ID and area code come from the cell location, and its signal
        // strength is the dBm value from onSignalStrengthsChanged.
        if (cellInfoList.size() <= 0 && !CELL_TYPE.WIFI.equals(networkState.cellType)) {
             logger.warn("Can't find any active cellinfo");
             Bundle cellBundle = new Bundle();
             cellBundle.putString(NETWORK_METRIC_KEY.CELL_TYPE, networkState.cellType);
             cellBundle.putString(NETWORK_METRIC_KEY.CELLID, String.valueOf(networkState.cellId));
             cellBundle.putString(NETWORK_METRIC_KEY.AREA_CODE,  String.valueOf(networkState.locationAreaCode)); 
             cellBundle.putString(NETWORK_METRIC_KEY.SIGNAL_STRENGTH,  String.valueOf(networkState.signalStrength)); 
        	
             cellInfoList.add(cellBundle);
        }
       
        // The list is stored as a Serializable ArrayList of Bundles. On Wi-Fi with no cell
        // entries, it is empty.
        networkMetrics.putSerializable(NETWORK_METRIC_KEY.CELL_LIST, cellInfoList);

        // The location is looked up through the singleton rather than this object; they are the
        // same instance once getInstance() has run.
        Location location = TelephonyStateMonitor.getInstance().getLocation();
        if (location != null) {
            networkMetrics.putString(NETWORK_METRIC_KEY.LATITUDE, String.valueOf(location.getLatitude()));
            networkMetrics.putString(NETWORK_METRIC_KEY.LONGITUDE, String.valueOf(location.getLongitude()));
        } else {
            if (Logger.isWarn()) {
                logger.warn("Can't get current location");
            }
        }
        if (Logger.isDebug()) {
            logger.debug("Current CellInfo:" + networkMetrics.toString());
        }
        return networkMetrics;
    }

    public LocationConnectionResult getLocationConnectionResult() {
    	return locationConnectionResult;
    }

    public void connectLocationService() {
    }
}
