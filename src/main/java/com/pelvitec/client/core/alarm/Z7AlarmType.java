/*
 * Each constant carries whether its alarm wakes the device. Z7AlarmImpl reads that flag and builds
 * the alarm id from name(), so renaming a constant changes the alarm's id.
 */
package com.pelvitec.client.core.alarm;

/**
 * The kinds of alarm. Each kind has one id, so scheduling an alarm replaces the earlier one of
 * the same kind.
 */
public enum Z7AlarmType
{
    /** Repeated check of the VPN tun while polling runs; it does not wake the device. */
    VPN_STATUS_POLLING(false),
    /** One-shot check after the VPN was revoked; it wakes the device. */
    VPN_STATUS_CHECK(true);

    private final boolean wakeUp;

    Z7AlarmType(boolean wakeUp)
    {
        this.wakeUp = wakeUp;
    }

    public boolean isWakeUp()
    {
        return wakeUp;
    }
}
