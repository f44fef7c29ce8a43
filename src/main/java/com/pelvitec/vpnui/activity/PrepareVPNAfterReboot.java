package com.pelvitec.vpnui.activity;

/**
 * Started when the VPN could not come back by itself after a reboot (disabled reason 14). It
 * reconnects the way the notification's "enable VPN" button does.
 */
public class PrepareVPNAfterReboot extends PrepareVPNFromNotification {
}
