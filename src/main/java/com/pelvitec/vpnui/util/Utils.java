/*
 * Holds static helpers for the VPN UI. Most of them read state from the ServiceAPIManager
 * singleton, catch errors and fall back to false, zero or an empty string. isVPNEnabled combines
 * the running-service scan in isOCEngineServiceRunning with the latest VPN status, and
 * getVPNDisabledReason and showEnableVPN build on it. Other helpers check the network, find
 * installed Firefox packages from a fixed list, give the start times of the daily, weekly and
 * monthly periods, and shorten large counts with metric suffixes. The original SSL app list is a
 * write-once static that must be set before it is read.
 */
package com.pelvitec.vpnui.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Constants;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.joda.time.LocalDate;

public class Utils {
  private static final Logger logger = Logger.getLogger(Utils.class);

  public final static String KEY_AD_BLOCK_START_TIME = "KEY_AD_BLOCK_START_TIME";
  public static final String FAQ_RESOURCE_ID = "RESOURCE_ID";
  public final static String MANAGE_CERT_COMPLETE = "manageCertComplete";
  public static final String PROMPT_FIREFOX_CERT = "firefoxCertDialog";

  /**
   * The feature values from getAppFeatureSupported are matched as literals below. 0x3 has both
   * bits set, so it counts for both the clear-cache and the SSL checks.
   */
  public static final int CLEAR_CACHE_FEATURE = 0x1;
  public static final int SSL_INTERCEPT_FEATURE = 0x2;

  public static final int APP_DETAILS_ALL_TIME = 0x1;
  public static final int APP_DETAILS_DAILY = 0x2;
  public static final int APP_DETAILS_WEEKLY = 0x3;
  public static final int APP_DETAILS_MONTHLY = 0x4;

  public static final SimpleDateFormat SDF_FORMAT_MM_dd = new SimpleDateFormat("MM/dd");

  /**
   * Stays null until setOriginalSSLApp gets a non-null list; until then, getOriginalSSLApp throws.
   */
  private static List<String> originalSSLApps = null;
  public static List<String> getOriginalSSLApp() throws Exception {
    if (null != originalSSLApps) {
      return originalSSLApps;
    } else {
      throw new Exception("originalSSLApp is null");
    }
  }

  /**
   * Only the first non-null list is kept, and later calls are logged and ignored. Passing null
   * leaves the field unset, so a later call can still set it.
   */
  public static void setOriginalSSLApp(List<String> originalSSLApp) {
    if (null == originalSSLApps) {
      originalSSLApps = originalSSLApp;
    } else {
      logger.debug("originalSSLApp already set");
    }
  }

  /**
   * Fixed package names scanned by isFirefoxInstalled and getInstalledFirefox.
   */
  public static final List<String> firefoxBrowsers = Arrays.asList(
      "org.mozilla.firefox",
      "org.mozilla.firefox_beta",
      "org.mozilla.fennec_aurora",
      "cn.mozilla.firefox"
  );

  public static boolean isVPNEnabled() {
    // Any failure leaves the status at VPN_STATUS_DISABLED, so the method returns false.
    int status = Constants.VPN_STATUS_DISABLED;
    try {
      status = ServiceAPIManager.getInstance().getLatestVPNStatus();
      logger.debug("getLatestVPN status: " + status);
    } catch (Exception e) {
      logger.error("Error in getVPNDisabledReason:" + e.getMessage());
    }

    // Both conditions must hold: the engine service must be running and the latest status must be
    // VPN_STATUS_ENABLED.
    return isOCEngineServiceRunning(Z7Shared.context)
        && (status == Constants.VPN_STATUS_ENABLED);
  }

  /**
   * Returns 0 both when the VPN is enabled and when the service call fails, so a 0 result does not
   * tell these apart from a real reason of 0.
   */
  public static int getVPNDisabledReason() {
    int reason = 0;

    if (isVPNEnabled()) {
      return reason;
    }

    try {
      reason = ServiceAPIManager.getInstance().getVPNDisabledReason();
    } catch (Exception e) {
      logger.error("Error in getVPNDisabledReason", e);
    }

    return reason;
  }

  /**
   * Only a connected active network of TYPE_WIFI counts. A missing network or any exception gives
   * false.
   */
  public static boolean isWiFiConnected(Context ctx) {
    try {
      ConnectivityManager connManager =
          (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connManager.getActiveNetworkInfo();

      if (netInfo != null && netInfo.isConnected() ) {
        if(netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          return true;
        }
      }
    } catch (Exception e) {
      return false;
    }

    return false;
  }

  public static boolean isNetworkConnected(Context ctx) {
    try {
      ConnectivityManager connManager =
          (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connManager.getActiveNetworkInfo();

      if (netInfo != null && netInfo.isConnected()) {
        return true;
      }
    } catch (Exception e) {
      return false;
    }

    return false;
  }

  /**
   * Engine not running gives true. Engine running with the VPN enabled gives false. Engine
   * running, VPN disabled with reason 1 or 2 gives false, and any other reason gives true. The
   * running-service scan runs again inside isVPNEnabled.
   */
  public static boolean showEnableVPN(Context ctx) {
    boolean needShow = true;
    if (Utils.isOCEngineServiceRunning(ctx)) {
      needShow = !Utils.isVPNEnabled();
      if (needShow) {
        int disReason = Utils.getVPNDisabledReason();
        if (disReason == 1 ||
            disReason == 2) {
          needShow = false;
        }
      }
    }
    return needShow;
  }

  /**
   * Compares every running service reported by ActivityManager against OCEngineService's class
   * name. Unlike most helpers here, it has no exception handling.
   */
  public static boolean isOCEngineServiceRunning(Context ctx) {
    boolean isServiceRunning = false;
    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager
        .getRunningServices(Integer.MAX_VALUE)) {
      if (OCEngineService.class.getName().equals(service.service.getClassName())) {
        isServiceRunning = true;
      }
    }
    return isServiceRunning;
  }

  /**
   * Get the tag associated with the Fragment in the ViewPager at the specified postion
   * @param containerViewId
   * @param postion
   * @return tag of the fragment
   */
  public static String getViewPagerFragmentTag(int containerViewId, long postion) {
    // Rebuilds the tag that FragmentPagerAdapter gives its fragments; for example, container 7 at
    // position 2 gives "android:switcher:7:2".
    return "android:switcher:" + containerViewId + ":" + postion;
  }

  // get the time ad mode was enabled.
  public static long getAdModeStartTime() {
    long startTime = 0;
    try {
      startTime = ServiceAPIManager.getInstance().getAdModeStartTime();
    } catch (Exception e) {
      logger.error("Error in getAdModeStartTime", e);
    }

    return startTime;
  }

  // Return formatted date for the timestamp, based on date formatter. Ex: "MM/dd"
  public static String formatTime(long startTime, SimpleDateFormat sdf) {
    return sdf.format(new Date(startTime));
  }

  public static boolean isFirefoxInstalled(Context context) {
    boolean isInstalled = false;
    List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
    for (PackageInfo pkg : packages) {
      String pkgName = pkg.applicationInfo.packageName;

      if (firefoxBrowsers.contains(pkgName)) {
        isInstalled = true;
        break;
      }
    }

    return isInstalled;
  }

  /**
   * Stops scanning once every listed package has been found, so at most four names are returned,
   * in the package manager's order.
   */
  public static List<String> getInstalledFirefox(Context context) {
    List<String> installedApps = new ArrayList<String>();
    for (PackageInfo pkg : context.getPackageManager().getInstalledPackages(0)) {
      String pkgName = pkg.applicationInfo.packageName;

      if (firefoxBrowsers.contains(pkgName)) {
        installedApps.add(pkgName);
        if (installedApps.size() >= firefoxBrowsers.size()) {
          break;
        }
      }
    }

    return installedApps;
  }

  public static boolean isCertInstalled() {
    boolean isCertInstalled = false;
    try {
      isCertInstalled = ServiceAPIManager.getInstance().isCACertInstalled()
          && !ServiceAPIManager.getInstance().isCACertInvalid();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return isCertInstalled;
  }

  public static boolean isSSLEnabled() {
    boolean isSSLEnabled = false;
    try {
      isSSLEnabled = ServiceAPIManager.getInstance().sslInterceptEnabled();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return isSSLEnabled;
  }

  /**
   * floorEntry picks the largest threshold not above the value; for example, 2500000 maps to
   * 1000000 and "M".
   */
  private static final NavigableMap<Long, String> abbreviationSuffixes = new TreeMap<Long, String>();
  static {
    abbreviationSuffixes.put(1000L, "k");
    abbreviationSuffixes.put(1000000L, "M");
    abbreviationSuffixes.put(1000000000L, "G");
    abbreviationSuffixes.put(1000000000000L, "T");
    abbreviationSuffixes.put(1000000000000000L, "P");
    abbreviationSuffixes.put(1000000000000000000L, "E");
  }

  /**
   * Start of today in the default time zone, in epoch milliseconds.
   */
  public static long getTimeMidnight() {
    LocalDate today = LocalDate.now();

    logger.debug("Midnight time: " + today.toDateTimeAtStartOfDay().toString());

    return today.toDateTimeAtStartOfDay().getMillis();
  }

  /**
   * Moves to the locale's first weekday within the current week, keeping midnight, so the result
   * is the start of this week rather than of a past one.
   */
  public static long getTimeLastWeek() {
    Calendar calWeek = Calendar.getInstance();
    // set hour, minutes, seconds and millis to zero
    calWeek.set(Calendar.HOUR_OF_DAY, 0);
    calWeek.clear(Calendar.MINUTE);
    calWeek.clear(Calendar.SECOND);
    calWeek.clear(Calendar.MILLISECOND);

    // set starting day of week
    calWeek.set(Calendar.DAY_OF_WEEK, calWeek.getFirstDayOfWeek());

    logger.debug("Beginning of week: " + calWeek.getTimeInMillis());

    return calWeek.getTimeInMillis();
  }

  /**
   * Midnight of the first day of the current month, in epoch milliseconds.
   */
  public static long getTimeLastMonth() {
    logger.debug("Beginning of month: "
        + LocalDate.now().dayOfMonth().withMinimumValue().toDateTimeAtStartOfDay().getMillis());
    return LocalDate.now().dayOfMonth().withMinimumValue().toDateTimeAtStartOfDay().getMillis();
  }

  public static long getTimeNow() {
    logger.debug("Current time: " + LocalDate.now().toDateTimeAtCurrentTime().getMillis());
    return LocalDate.now().toDateTimeAtCurrentTime().getMillis();
  }

  /**
   * True only for feature values 0x2 and 0x3; any other value, or a service error, gives false.
   */
  public static boolean isSSLPredefinedDefaultApp(String pkg) {
    boolean isSslPredefined = false;
    try {
      switch (ServiceAPIManager.getInstance().getAppFeatureSupported(pkg)) {
        case 0x2:
        case 0x3:
          isSslPredefined = true;
          break;
      }
    } catch (Exception e) {
      logger.error(e.toString());
    }
    return isSslPredefined;
  }

  public static boolean isClearCacheRequired(String pkg) {
    boolean isClearCache = false;
    try {
      switch (ServiceAPIManager.getInstance().getAppFeatureSupported(pkg)) {
        case 0x1:
        case 0x3:
          isClearCache = true;
          break;
      }
    } catch (Exception e) {
      logger.error(e.toString());
    }
    return isClearCache;
  }

  /**
   * For a value of 1000 or more, it keeps one digit past the suffix unit by integer division, so
   * it truncates and does not round. For example, 1234 with divider 1000 gives truncated 12, shown
   * as "1.2k". 2000 gives 20, shown as "2k" because the tenth is zero. 123456 gives 1234, which is
   * not below 100, so it is shown as "123k". Values below 1000, negatives included, print as they
   * are.
   */
  public static String formatBlockCount(long value) {
    String s = null;

    if (value < 1000) {
      s = Long.toString(value);
    } else {
      Map.Entry<Long, String> e = abbreviationSuffixes.floorEntry(value);
      Long divider = e.getKey();
      String suffix = e.getValue();

      long truncated = value / (divider / 10);
      boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);

      s = hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    return s;
  }

  /**
   * True if any installed Firefox package appears among the ad-blocked apps. With none installed,
   * the service is not queried.
   */
  public static boolean isFirefoxBlocked(Context context) {
    boolean isFirefoxBlocked = false;

    try {
      List<String> installedFirefox = getInstalledFirefox(context);
      if (!installedFirefox.isEmpty()) {
        for (String pkg : ServiceAPIManager.getInstance().getAdBlockedApps()) {
          isFirefoxBlocked = installedFirefox.contains(pkg) ? true : isFirefoxBlocked;
        }
      }
    } catch (Exception e) {
      logger.error(e.toString());
    }

    return isFirefoxBlocked;
  }

  /**
   * A per-app SSL setting is checked first, then the predefined feature value. If checkAppSSL
   * throws, the predefined check is skipped and the result is false.
   */
  public static boolean isHTTPSFilteringRequired(String pkg) {
    boolean isHTTPSFilteringRequired = false;

    try {
      if (ServiceAPIManager.getInstance().checkAppSSL(pkg)) {
        isHTTPSFilteringRequired = true;
      } else if (isSSLPredefinedDefaultApp(pkg)) {
        isHTTPSFilteringRequired = true;
      }
    } catch (Exception e) {
      logger.error("Failed to get ssl requirement for: " + pkg, e);
    }

    return isHTTPSFilteringRequired;
  }

  /**
   * Reasons outside 0 to 2, or a service error, give an empty string.
   */
  public static String getBypassReason(String pkg) {
    String reason = "";

    try {
      int bypassReason = ServiceAPIManager.getInstance().getAdBlockForbiddenReason(pkg);
      reason = getBypassReasonText(bypassReason);
    } catch (Exception e) {
      logger.error(e);
    }

    return reason;
  }

  // 0: general, 1: financial, 2: medical
  private static String getBypassReasonText(int reason) {
    String text = "";

    switch (reason) {
      case 0:
        text = Z7Shared.context.getString(R.string.app_bypass_general);
        break;
      case 1:
        text = Z7Shared.context.getString(R.string.app_bypass_financial);
        break;
      case 2:
        text = Z7Shared.context.getString(R.string.app_bypass_medical);
        break;
    }

    return text;
  }

  /**
   * Follows the ContextWrapper base-context chain until it reaches an Activity. It returns null if
   * the chain ends in any other context; for example, a ContextThemeWrapper around an Activity
   * yields that Activity.
   */
  public static Activity getActivity(Context context) {
    if (context == null) {
      return null;
    } else if (context instanceof Activity) {
      return (Activity) context;
    } else if (context instanceof ContextWrapper) {
      return getActivity(((ContextWrapper) context).getBaseContext());
    }
    return null;
  }
}
