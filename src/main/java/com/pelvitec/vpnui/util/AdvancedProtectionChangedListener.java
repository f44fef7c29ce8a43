/*
 * Single-method callback that carries the new position of the SSL-intercept switch.
 */
package com.pelvitec.vpnui.util;

/**
 * Told when the user turns the SSL-intercept switch of the advanced protection list on or off.
 */
public interface AdvancedProtectionChangedListener {
    void onSwitchChanged(boolean switchOn);
}
