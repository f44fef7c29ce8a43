/*
 * Maps the proxy's numeric VPN status and disable-reason codes to localized strings. The status
 * lookup resolves through the process-wide Z7Shared.context, while the reason lookup uses the
 * Context the caller passes in. The reason table is positional, so a reason code is simply an
 * index into the array.
 */
package com.pelvitec.util;

import android.content.Context;

import com.pelvitec.client.core.Z7Shared;

/**
 * Readable text for the VPN status and disable-reason codes that the proxy reports.
 */
public class Constants {

	/**
	 * These two values are the only ones getVpnStatusString maps to a known text; every other
	 * value falls to the unknown text.
	 */
	public static final int VPN_STATUS_ENABLED = 1;
	public static final int VPN_STATUS_DISABLED = 2;

	/**
	 * Indexed by reason code, 0..19; the meanings follow VPNProxyService, VPNHelper,
	 * OptimizationConditionControl and AnalyticsLogger.
	 */
	private static final int[] VPN_DISABLED_REASONS = {
		R.string.vpn_disabled_reason_none,
		R.string.vpn_disabled_reason_user,
		R.string.vpn_disabled_reason_no_data,
		R.string.vpn_disabled_reason_silence_period,
		R.string.vpn_disabled_reason_need_prepare,
		R.string.vpn_disabled_reason_failover,
		R.string.vpn_disabled_reason_ip_not_supported,
		R.string.vpn_disabled_reason_power_save,
		R.string.vpn_disabled_reason_other,
		R.string.vpn_disabled_reason_android_5_error,
		R.string.vpn_disabled_reason_establish_illegal_argument,
		R.string.vpn_disabled_reason_establish_illegal_state,
		R.string.vpn_disabled_reason_establish_security,
		R.string.vpn_disabled_reason_establish_error,
		R.string.vpn_disabled_reason_prepare_on_boot,
		R.string.vpn_disabled_reason_establish_need_reboot,
		R.string.vpn_disabled_reason_hotspot,
		R.string.vpn_disabled_reason_doze,
		R.string.vpn_disabled_reason_invalid_state,
		R.string.vpn_disabled_reason_other_app,
	};

	/**
	 * 1 is enabled and 2 disabled; any other value is unknown.
	 */
	public static String getVpnStatusString(int status) {
		int id;
		switch (status) {
			case VPN_STATUS_ENABLED:
				id = R.string.vpn_status_enabled;
				break;
			case VPN_STATUS_DISABLED:
				id = R.string.vpn_status_disabled;
				break;
			default:
				id = R.string.vpn_status_unknown;
				break;
		}
		// Resolves through the static Z7Shared.context rather than through a Context passed by the
		// caller.
		return Z7Shared.context.getString(id);
	}

	/**
	 * A code outside 0..19 gives the unknown-error text.
	 */
	public static String getVpnDisabledReasonString(Context context, int reason) {
		// The bound comes from the array length, so appending an entry extends the valid range
		// with no other change. Today both -1 and 20 end up here.
		if (reason < 0 || reason >= VPN_DISABLED_REASONS.length) {
			return context.getString(R.string.vpn_disabled_reason_unknown);
		}
		// Order matters: inserting an entry in the middle of the array shifts every later code
		// onto the wrong text.
		return context.getString(VPN_DISABLED_REASONS[reason]);
	}
}
