/*
 * Callback pair for screens that react when the VPN comes up or goes down.
 */
package com.pelvitec.vpnui.activity;

/**
 * Told by VPNBaseActivity when the VPN goes up or down, once a screen sets itself as
 * VPNBaseActivity.vpnBaseActivityListener.
 */
public interface VPNBaseActivityListener {
    void VPNEnabled();

    void VPNDisabled();
}
