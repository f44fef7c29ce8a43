/*
 * Builds and maintains the VPN tun interface for a VpnService. establishVpn fills a
 * VpnService.Builder with the session name, a configure intent, DNS servers and their routes,
 * interface addresses chosen per Android version, routes and the allowed-app list, then
 * establishes it and records an outcome code. The addresses found at that point are kept so that
 * onConnectivityChanged can later remove the IPv4 VPN address or add the IPv6 one on the running
 * interface through reflection. Error codes are written under a lock, code 11 is counted across
 * calls, and a successful establish clears the counts. DNS servers come from the connectivity
 * manager's link properties, with system properties as a fallback.
 */
package com.pelvitec.proxy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.SparseIntArray;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Constants;
import com.pelvitec.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class VPNHelper {
    private final static Logger LOGGER = Logger.getLogger(VPNHelper.class);

    private static final String TAG = VPNHelper.class.getSimpleName();

    /**
     * Selects which address family findInterfaceAddress collects.
     */
    enum IpVersion {
        IPV4,
        IPV6,
    }
    private Context context;
    /**
     * Guards errorCounts and the errorCode write, so a count update and the code it produces are
     * applied together.
     */
    private final Object lock = new Object();

    /**
     * Set after a successful establish and on each connectivity change. onConnectivityChanged
     * compares them with the current addresses to detect IPv4 loss or IPv6 gain.
     */
    private volatile InetAddress lastIpv4Address;
    private volatile InetAddress lastIpv6Address;

    /**
     * Passed to setSession on every establish; setVPNSessionName only affects later calls.
     */
    private volatile String sessionName = "adclear";
    /**
     * Outcome of the last setup attempt, 0 on success. It is volatile because getErrorCode may
     * read it from other threads.
     */
    private volatile int errorCode = 0;
    /**
     * Per-code failure counts, created lazily on the first counted error. It stays null until
     * then, so clearErrorCounts has nothing to clear.
     */
    private volatile SparseIntArray errorCounts = null;


    VPNHelper(Context context) {
        this.context = context;
    }

    private static String getVpnAddress(boolean isIpv4, String hostAddress) {
        if (isIpv4) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hostAddress = "192.168.0.2";
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                hostAddress = null;
            } else {
                hostAddress = "2001:db8:3c4d:1:1::";
            }
        }
        return hostAddress;
    }

    /**
     * Full-length prefixes, so the VPN address covers exactly one host.
     */
    private static int getPrefixLength(boolean isIpv4) {
        if (isIpv4) {
            return 32;
        }
        return 128;
    }

    /**
     * Returns true at the first interface that is up, has at least one address and whose name
     * starts with "tun". A SocketException while listing interfaces is logged and treated as no
     * tun.
     */
    public static boolean checkTunInterface() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                LOGGER.finetrace("get interface name:" + intf.getName());

                if (intf.isUp() && intf.getInterfaceAddresses().size() != 0 && intf.getName().startsWith("tun")) {
                    LOGGER.debug("Find tun0 device");
                    return true;
                }
            }
        } catch (SocketException ex) {
            LOGGER.error(ex);
        }
        return false;
    }

    /**
     * Rejects only null and empty strings; the address format is not checked.
     */
    public static boolean isDnsAddrValid(String dnsAddr) {
        if (dnsAddr == null || dnsAddr.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the established descriptor, or null when there is no usable address family or
     * establish fails. The error code is updated on every path except a null establish result
     * outside API 21–22.
     */
    ParcelFileDescriptor establishVpn(VpnService.Builder builder) {
        ParcelFileDescriptor vpnInterface = null;
        LOGGER.debug("start setup common VPN");
        builder.setSession(getSessionName());
        Intent mainActIntent = new Intent();
        mainActIntent.setAction("com.pelvitec.asimov.adclear.START_HOME");
        mainActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with no flags; the resulting intent opens the home action when the user
        // taps the VPN's configure entry.
        PendingIntent pi = PendingIntent.getActivity(context, 0, mainActIntent, 0);
        builder.setConfigureIntent(pi);

        // Each value is the first matching address on any up interface. IPv6 is used only if the
        // native engine also reports IPv6 support.
        InetAddress ipv4 = findInterfaceAddress(IpVersion.IPV4);
        InetAddress ipv6 = findInterfaceAddress(IpVersion.IPV6);
        boolean hasIpv4 = (ipv4 != null && ipv4.getHostAddress() != null);
        boolean hasIpv6 = ipv6 != null && ipv6.getHostAddress() != null && hasIpv6();

        AnalyticsLogger.logConnectionType(hasIpv4, hasIpv6);

        // DNS servers and their /32 routes are added only on the versions and devices
        // needsRouteSetup selects, and never while the device is idle.
        if(needsRouteSetup()){
            // Add the system dns servers to the builder
            addSystemDnsServers(builder);
        }

        if (hasIpv4) {
            // The device IPv4 address is passed because getVpnAddress reuses it on API 19–20. The
            // IPv6 call passes null since that argument is ignored for IPv6.
            addVpnAddressToBuilder(builder, true, ipv4.getHostAddress());
        }
        if (hasIpv6) {
            addVpnAddressToBuilder(builder, false, null);
        }
        addRoutes(builder, hasIpv4, hasIpv6);
        addAllowedApps(builder);

        // With neither family available, establish is not attempted; code 6 is set and null is
        // returned.
        if (!hasIpv4 && !hasIpv6) {
            setErrorCode(6);
        } else {
            try {
                vpnInterface = builder.establish();
                // Counts are cleared whenever establish returns without throwing, even if it
                // returns null.
                clearErrorCounts();
            } catch (IllegalArgumentException ex) {
                LOGGER.error("establish builder failed", ex);
                setErrorCode(10);
            } catch (IllegalStateException ex) {
                LOGGER.error("establish builder failed", ex);
                // Only illegal-state failures are counted. The third one since the last clear is
                // stored as code 15 instead of 11.
                setErrorCodeCounted(11, true);
            } catch (SecurityException ex) {
                LOGGER.error("establish builder failed", ex);
                setErrorCode(12);
            } catch (Throwable ex) {
                LOGGER.error("establish builder failed", ex);
                setErrorCode(13);
            }
            // A null result without an exception is coded 9 only on API 21–22. Elsewhere errorCode
            // keeps the value it held before this call.
            if (vpnInterface == null) {
                if (isAndroid5Issue()) {
                    AnalyticsLogger.logContentView(TAG, TAG, "VPN_Revoked_android5");
                    setErrorCode(9);
                }
            } else {
                // Addresses are recorded only on success, giving onConnectivityChanged its
                // baseline.
                lastIpv4Address = ipv4;
                lastIpv6Address = ipv6;
                // On API 19–20 with IPv6 in use, the user is warned through a service intent
                // before the code is reset to 0.
                if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ||
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) && hasIpv6) {
                    LOGGER.info("4.4.X issue detected, notify user");
                    notifyIpv6Issue();
                }
                setErrorCode(0);
            }
        }
        return vpnInterface;
    }

    private void clearErrorCounts() {
        LOGGER.info("cleanErrorCount");
        // The null check runs outside the lock; the array exists only after a counted error has
        // been recorded.
        if (errorCounts != null) {
            synchronized (lock) {
                errorCounts.clear();
            }
        }
    }

    /**
     * SparseIntArray.get returns 0 for a missing key, so the first counted failure stores 1. For
     * example, three illegal-state failures with no success between them produce codes 11, 11 and
     * then 15. Uncounted codes are assigned directly without touching the counts.
     */
    private void setErrorCodeCounted(int code, boolean countedCode) {
        int finalCode = code;
        synchronized (lock) {
            if (countedCode) {
                if (errorCounts == null) {
                    errorCounts = new SparseIntArray();
                }
                int count = errorCounts.get(code) + 1;
                errorCounts.put(code, count);
                // repeated illegal state failures are reported with their own code
                if (11 == code && count >= 3) {
                    finalCode = 15;
                }
            }
            errorCode = finalCode;
        }

        // When a code was escalated, both the stored and the original code are logged with their
        // reason strings.
        if (finalCode != code) {
            LOGGER.info("setErrorCode:" + finalCode + ", "
                    + Constants.getVpnDisabledReasonString(context, finalCode) + " original:"
                    + code + ", " + Constants.getVpnDisabledReasonString(context, code));
        } else {
            LOGGER.info("setErrorCode:" + finalCode + ", "
                    + Constants.getVpnDisabledReasonString(context, finalCode));
        }
    }

    int getErrorCode() {
        return errorCode;
    }

    void setErrorCode(int code) {
        setErrorCodeCounted(code, false);
    }


    /**
     * Only two transitions change the live interface: IPv4 disappearing removes the IPv4 VPN
     * address, and IPv6 appearing adds the IPv6 one. The removed address is derived by
     * getVpnAddress, so off API 19–20 it is the fixed address rather than the old device address.
     * The stored addresses are always replaced by the current ones.
     */
    void onConnectivityChanged() {
        InetAddress cur_ipv4 = findInterfaceAddress(IpVersion.IPV4);
        InetAddress cur_ipv6 = findInterfaceAddress(IpVersion.IPV6);

        LOGGER.info("handle connect event last_ipv4: " + lastIpv4Address + " cur_ipv4:" + cur_ipv4
                + " last_ipv6:" + lastIpv6Address + " cur_ipv6:" + cur_ipv6);

        if (lastIpv4Address != null && cur_ipv4 == null) {
            removeVpnAddress(true, lastIpv4Address.getHostAddress());
        }
        if (lastIpv6Address == null && cur_ipv6 != null) {
            addVpnAddress(false, null);
        }

        lastIpv4Address = cur_ipv4;
        lastIpv6Address = cur_ipv6;
    }


    private String getSessionName() {
        return sessionName;
    }

    public void setVPNSessionName(String vpnSessionName) {
        LOGGER.info("setVPNSessionName:" + vpnSessionName);
        this.sessionName = vpnSessionName;
    }

    /**
     * Down interfaces, loopback and link-local addresses are skipped. The first match in
     * enumeration order is returned, or null if there is none. On a SocketException the error is
     * logged and any addresses already collected still count.
     */
    private InetAddress findInterfaceAddress(IpVersion ipVersion) {
        boolean hasAddr = false;
        List<InetAddress> listAddress = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            if (ipVersion == IpVersion.IPV4
                                    && inetAddress instanceof Inet4Address) {
                                LOGGER.info("find ipv4 addr:" + inetAddress.getHostAddress()
                                        + ";interface name:" + intf.getName());
                                listAddress.add(inetAddress);
                                hasAddr = true;
                            } else if (ipVersion == IpVersion.IPV6
                                    && inetAddress instanceof Inet6Address) {
                                LOGGER.info("find ipv6 addr:" + inetAddress.getHostAddress()
                                        + ";interface name:" + intf.getName());
                                listAddress.add(inetAddress);
                                hasAddr = true;
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            LOGGER.error("getNetworkInterfaces failed = " + ex.toString());
        }
        return hasAddr ? listAddress.get(0) : null;
    }

    /**
     * Read through the native engine; used only as the DNS fallback in getSystemDnsServers.
     */
    private String getSystemDns1() {
        return ProxyEngine.get_system_prop("net.dns1");
    }

    private String getSystemDns2() {
        return ProxyEngine.get_system_prop("net.dns2");
    }

    boolean isDeviceIdle() {
        // Idle (doze) mode exists only from API 23, so earlier versions always report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode();
    }

    boolean isSamsungDevice(){
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT;
    }

    /**
     * True on API 21+, or on API 19+ for devices matched by isSamsungDevice, but false whenever
     * the device is idle.
     */
    private boolean needsRouteSetup() {
        LOGGER.info("get device mode:" + Build.MODEL + ",manufacturer:" + Build.MANUFACTURER + ",sdk:" + Build.VERSION.SDK_INT);
        //for Samsung devices starting from kk
        return (isSamsungDevice() || Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP  ) && !isDeviceIdle();
    }

    /**
     * Each server is added as a DNS server. Entries without a colon are treated as IPv4 and also
     * get a /32 route, so queries to them enter the tunnel.
     */
    private void addSystemDnsServers(VpnService.Builder builder){
        List<String> dnsServers = getSystemDnsServers();
        for (String dnsAddr : dnsServers) {
            addDnsServerToBuilder(builder, dnsAddr);
            if (isIpv4Address(dnsAddr)) {
                addRouteToBuilder(builder, dnsAddr, 32);
            }
        }
    }

    /**
     * getByName on a numeric literal needs no lookup. If the name cannot be resolved, the error is
     * logged and false is returned.
     */
    private boolean addAddressByName(String hostName, int prefixLength) {
        boolean isSucc = false;
        try {
            InetAddress inetAddress = InetAddress.getByName(hostName);
            isSucc = invokeAddAddress(inetAddress, prefixLength);
        } catch (UnknownHostException ex) {
            LOGGER.error("callAddAddress failed of UnknownHostException for address: " + hostName);
        }
        return isSucc;
    }

    /**
     * Looks up VpnService.addAddress(InetAddress, int) by reflection and invokes it on the
     * context. Reflection failures are logged and give false.
     */
    private boolean invokeAddAddress(InetAddress address, int prefixLength) {
        boolean isSucc = false;
        try {
            Method method = VpnService.class.getMethod("addAddress", InetAddress.class, int.class);
            isSucc = (Boolean) method.invoke(context, address, prefixLength);
        } catch (IllegalAccessException ex) {
            LOGGER.error("callAddInetAddress failed " + ex.toString());
        } catch (InvocationTargetException ex) {
            LOGGER.error("callAddInetAddress failed " + ex.toString());
        } catch (NoSuchMethodException ex) {
            LOGGER.error("callAddInetAddress failed " + ex.toString());
        }
        return isSucc;
    }

    private boolean removeAddressByName(String hostName, int prefixLength) {
        boolean isSucc = false;

        try {
            InetAddress inetAddress = InetAddress.getByName(hostName);
            isSucc = invokeRemoveAddress(inetAddress, prefixLength);
        } catch (UnknownHostException ex) {
            LOGGER.error("callRemoveAddress failed of UnknownHostException for address: " + hostName);
        }

        return isSucc;
    }

    /**
     * Mirrors invokeAddAddress for removeAddress, with the same logging and a false result on
     * failure.
     */
    private boolean invokeRemoveAddress(InetAddress inetAddress, int prefixLength) {
        boolean isSucc = false;
        try {
            Method method = VpnService.class.getMethod("removeAddress", InetAddress.class, int.class);
            isSucc = (Boolean) method.invoke(context, inetAddress, prefixLength);
        } catch (IllegalAccessException ex) {
            LOGGER.error("callRemoveInetAddress failed " + ex.toString());
        } catch (InvocationTargetException ex) {
            LOGGER.error("callRemoveInetAddress failed " + ex.toString());
        } catch (NoSuchMethodException ex) {
            LOGGER.error("callRemoveInetAddress failed " + ex.toString());
        }
        return isSucc;
    }

    /**
     * A null from getVpnAddress (IPv6 on API 19–20) means nothing is added.
     */
    private void addVpnAddress(boolean isIpv4, String ipv4Addr) {
        String hostAddr = getVpnAddress(isIpv4, ipv4Addr);
        if (hostAddr != null) {
            addAddressByName(hostAddr, getPrefixLength(isIpv4));
        }
    }

    private void removeVpnAddress(boolean isIpv4, String ipv4Addr) {
        String hostAddr = getVpnAddress(isIpv4, ipv4Addr);
        if (hostAddr != null) {
            removeAddressByName(hostAddr, getPrefixLength(isIpv4));
        }
    }

    private void addVpnAddressToBuilder(VpnService.Builder builder, boolean isIpv4,
                                        String ipv4Addr) {
        String hostAddr = getVpnAddress(isIpv4, ipv4Addr);
        if (hostAddr != null) {
            addAddressToBuilder(builder, hostAddr, getPrefixLength(isIpv4));
        }
    }

    /**
     * Extra routes come from a resource array of "address/prefix" strings. Entries that do not
     * split into exactly two parts are skipped, and a non-numeric prefix throws
     * NumberFormatException out of this method.
     */
    private void addRoutes(VpnService.Builder builder, boolean ipv4, boolean ipv6) {
        if (ipv4) {
            //bypass private ip range
            String[] privateIpRoute = context.getResources()
                    .getStringArray(R.array.bypass_private_route);
            for (String iproute : privateIpRoute) {
                String[] strValue = iproute.split("/");
                if (strValue.length == 2) {
                    addRouteToBuilder(builder, strValue[0], Integer.parseInt(strValue[1].trim()));
                }
            }

            // Below API 21 the IPv4 default route is built as two /1 halves covering the whole
            // space; from API 21 a single /0 route is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                addRouteToBuilder(builder, "0.0.0.0", 1);
                addRouteToBuilder(builder, "128.0.0.0", 1);
            } else {
                addRouteToBuilder(builder, "0.0.0.0", 0);
            }
        }

        if (ipv6) {
            // The IPv6 default route is skipped on API 19–20, matching getVpnAddress giving no
            // IPv6 address there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addRouteToBuilder(builder, "::", 0);
            }
        }
    }

    private void notifyIpv6Issue() {
        Intent nWarning = new Intent("com.pelvitec.asimov.adclear.NOTIFY_IPV6");
        // Setting the package restricts the intent to services in that package.
        nWarning.setPackage(Z7Shared.getPackageName());
        context.startService(nWarning);
    }


    private boolean hasIpv6() {
        return ProxyEngine.has_ipv6();
    }

    private boolean isIpv4Address(String ipv4Address) {
        // Any non-empty string without a colon counts as IPv4; no further format check is made.
        if (ipv4Address != null && ipv4Address.length() != 0 && !ipv4Address.contains(":")) {
            return true;
        }
        return false;
    }

    /**
     * An invalid server is logged and skipped so setup continues. It is reported to analytics only
     * when accepted.
     */
    private void addDnsServerToBuilder(VpnService.Builder builder, String dnsAddress) {
        LOGGER.info("addDnsServer:" + dnsAddress);
        try {
            builder.addDnsServer(dnsAddress);
            AnalyticsLogger.reportUserEventCRCS("dns", dnsAddress);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Builder addDnsServer failed", e);
        }
    }

    private void addAddressToBuilder(VpnService.Builder builder, String hostAddr, int prefixLength) {
        LOGGER.info("callAddAddress " + hostAddr + " len:" + prefixLength);
        try {
            builder.addAddress(hostAddr, prefixLength);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Builder callAddAddress failed", e);
        }
    }

    private void addRouteToBuilder(VpnService.Builder builder, String address, int prefixLength) {
        LOGGER.debug("addRoute " + address + " len:" + prefixLength);
        try {
            builder.addRoute(address, prefixLength);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Builder addRoute failed", e);
        }
    }

    /**
     * Runs only on API 21+. While idle, it uses the doze list and catches any exception per
     * package. Otherwise it adds the ad-blocked and packet-blocked lists, skipping packages that
     * are not installed. When at least one app is allowed, only allowed apps use the VPN.
     */
    private void addAllowedApps(VpnService.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isDeviceIdle()) {
                for (String pkgName : AdsBlockApps.getInstance().getVpnAllowedAppInDoze()) {
                    LOGGER.debug("Adding allowed app in doze mode:" + pkgName);
                    try {
                        builder.addAllowedApplication(pkgName);
                        AnalyticsLogger.reportUserEventCRCS("vpn_app_allowed", pkgName);
                    } catch (Exception e) {
                        LOGGER.error("Adding allowed app in doze mode failed!", e);
                    }
                }
            } else {
                for (String pkgName : AdsBlockApps.getInstance().loadAllowedApps()) {
                    try {
                        builder.addAllowedApplication(pkgName);
                        LOGGER.debug("add allowed ads blocked app " + pkgName);
                        AnalyticsLogger.reportUserEventCRCS("vpn_app_allowed", pkgName);
                    } catch (PackageManager.NameNotFoundException e) {
                        LOGGER.error("Add " + pkgName + " into the allowed list failed!!");
                    }
                }
                for (String pkgName : PacketBlocker.getInstance().getCurApps()) {
                    try {
                        builder.addAllowedApplication(pkgName);
                        LOGGER.debug("add allowed pkt blocked app " + pkgName);
                        AnalyticsLogger.reportUserEventCRCS("vpn_app_allowed", pkgName);
                    } catch (PackageManager.NameNotFoundException e) {
                        LOGGER.error("Add " + pkgName + " into the allowed list failed!!");
                    }
                }
            }
        }
    }

    /**
     * True only on API 21 and 22, where establish returning null is reported as code 9.
     */
    private boolean isAndroid5Issue() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            LOGGER.error("establish return null because android5 issue");
            return true;
        }
        return false;
    }

    /**
     * On API 21+ it collects DNS servers from every connected network whose type matches the
     * active network, so duplicates across networks are possible. Any exception there, including a
     * missing active network, is logged and keeps the list built so far. Below API 21 it reads the
     * active link's DNS list through hidden methods via reflection. In both branches, null and
     * empty addresses are dropped.
     */
    public List<String> getSystemDnsServers(){
        List<String> dnsServers = new ArrayList<String>();
        LOGGER.debug("getSystemDnsServers");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try{
                NetworkInfo curNetworkInfo = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                for (Network network: connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    // Connected networks whose type differs from the active one are not used; they
                    // are logged as unsupported.
                    if (networkInfo != null && networkInfo.isConnected()
                            && curNetworkInfo.getType() == networkInfo.getType()) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        LOGGER.debug("networkInfo:"+networkInfo);
                        LOGGER.debug("linkProperties:"+linkProperties);
                        for(InetAddress dnsServerName:linkProperties.getDnsServers()){
                            String dnsAddr = dnsServerName.getHostAddress();
                            if (isDnsAddrValid(dnsAddr)) {
                                dnsServers.add(dnsAddr);
                            }
                        }
                    } else if (networkInfo == null) {
                        LOGGER.warn("networkInfo == null ");
                    } else {
                        LOGGER.error("Unsupported network type:" + networkInfo.getType());
                    }
                }
            } catch (Exception ex){
                LOGGER.error("get dns servers failed!", ex);
            }

        } else {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties activeLink = null;
            try {

                Method linkProperties = connectivity.getClass().getMethod("getActiveLinkProperties");
                activeLink = (LinkProperties) linkProperties.invoke(connectivity);
            } catch (Exception ex) {
                LOGGER.error("getActiveLinkProperties failed", ex);
                activeLink = null;

            }
            if (activeLink != null) {
                try {
                    Method dnses = activeLink.getClass().getMethod("getDnses");
                    Collection<InetAddress> dns_list = (Collection<InetAddress>) dnses.invoke(activeLink);
                    LOGGER.debug("get activeLink:" + activeLink);
                    for (InetAddress addr : dns_list) {
                        String dnsServerAddr = addr.getHostAddress();
                        LOGGER.debug("get dns server list:" + dnsServerAddr);
                        if (isDnsAddrValid(dnsServerAddr)) {
                            dnsServers.add(dnsServerAddr);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.error("get dns servers failed!", ex);
                }
            }
        }

        // The fallback runs only when nothing was found, and adds dns1 before dns2.
        if (dnsServers.isEmpty()) {
            // fall back to the system dns properties
            String dns1 = getSystemDns1();
            String dns2 = getSystemDns2();

            if (isDnsAddrValid(dns1)) {
                dnsServers.add(dns1);
            }
            if (isDnsAddrValid(dns2)) {
                dnsServers.add(dns2);
            }
        }
        return dnsServers;

    }
}
