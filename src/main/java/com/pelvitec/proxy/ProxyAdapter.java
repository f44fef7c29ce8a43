/*
 * Binder stub that serves the remote IProxy interface by passing each call on unchanged. Calls go
 * to the VPN service it was built with, to ProxySharedPrefs for stored flags, to a new
 * ConnectionDetect for probes, or to the PacketBlocker singleton for the blocked-app lists. It
 * holds no state of its own besides the service reference.
 */
package com.pelvitec.proxy;

import android.os.RemoteException;

import com.pelvitec.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProxyAdapter extends IProxy.Stub {

    private final static Logger log = Logger
            .getLogger(ProxyAdapter.class);
    private VPNProxyService service = null;

    public ProxyAdapter(VPNProxyService vpnProxyService) {
        this.service = vpnProxyService;
    }

    @Override
    public void enableOptimization() throws RemoteException {
        log.debug("enableOptimization by user");
        this.service.enableOptimization();
    }

    @Override
    public void disableOptimization() throws RemoteException {
        this.service.disableOptimization(true);
    }

    @Override
    public int getLatestVPNStatus() throws RemoteException {
        // The service's current proxy status is passed back into getVPNStatus, which turns it into
        // the value returned here.
        return this.service.getVPNStatus(this.service.getProxyStatus());
    }

    @Override
    public int getVPNDisabledReason() throws RemoteException {
        return this.service.getProxyErrorCode();
    }

    @Override
    public void setVPNSessionName(String name) throws RemoteException {
        this.service.setVPNSessionName(name);
    }

    @Override
    public boolean isDisabledByUser() throws RemoteException {
        return this.service.isDisabledByUser();
    }

    @Override
    public void setVPNReactivePromptEnabled(boolean flag)
            throws RemoteException {
        ProxySharedPrefs.setVPNReactivePromptEnabled(flag);
    }

    @Override
    public void setShowNotificationEnable(boolean enable)
            throws RemoteException {
        ProxySharedPrefs.setNotificationViewable(enable);
    }

    @Override
    public void setDisabledFromAdclearOrNotificationBarWarningShow(
            boolean enable) throws RemoteException {
        ProxySharedPrefs.setDisabledFromAdclearOrNotificationBarWarningShow(enable);
    }

    @Override
    public boolean getShowNotificationEnable() throws RemoteException {
        return ProxySharedPrefs.isNotificationViewable();
    }

    @Override
    public String detectConnection(String target) throws RemoteException {
        // A new probe is created for each call, so concurrent requests do not share one.
        ConnectionDetect probe = new ConnectionDetect(this.service, target);
        return probe.detect();
    }

    @Override
    public void resetTrafficBlockedApps(List<String> appNames, int type) throws RemoteException {
        PacketBlocker.getInstance().resetApps(appNames, type);
    }
    
    @Override
    public void setTrafficBlockedApp(String appName, int type, boolean enable) throws RemoteException {
        PacketBlocker.getInstance().setApp(appName, type, enable);
    }
    
    @Override
    public List<String> getTrafficBlockedApps(int type) throws RemoteException {
        // The names are copied into a new list, so the caller gets a snapshot rather than the live
        // key view that PacketBlocker returns.
        List<String> appNames = new ArrayList<String>();
        appNames.addAll(PacketBlocker.getInstance().getApps(type));
        return appNames;
    }

}
