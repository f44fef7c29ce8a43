/*
 * Supplies only its own class through getRealReceiverName; all alarm handling is inherited from
 * Z7AlarmManagerImpl.Z7AlarmManagerReceiver.
 */
package com.pelvitec.proxy;

import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;

/**
 * Receives the Z7 alarms that the proxy process schedules (VPN status check and polling). It runs
 * in the proxy's process, where those alarms are registered.
 */
public class ProxyAlarmManagerReceiver extends Z7AlarmManagerImpl.Z7AlarmManagerReceiver {

    @Override
    public Class<?> getRealReceiverName() {
        return ProxyAlarmManagerReceiver.class;
    }
}
