/*
 * Watches whether the VPN tunnel is up and tries to restore it when it is down. startPolling
 * records how the VPN was disabled, registers a screen on/off receiver and schedules an immediate
 * alarm. Each alarm runs executePoll under a lock: it checks the tun interface, calls startVpn if
 * the tunnel is down, then schedules the next alarm from the current interval. That interval is 1
 * second while the screen is on and 60 seconds while it is off, switched by ScreenReceiver.
 * stopPolling cancels the alarm and unregisters the receiver.
 */
package com.pelvitec.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.HandlerThread;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.client.core.alarm.Z7Alarm;
import com.pelvitec.client.core.alarm.Z7AlarmImpl;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.client.core.alarm.Z7AlarmType;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

public class VPNStatusPolling extends HandlerThread {

    private static final Logger logger = Logger.getLogger(VPNStatusPolling.class);
    private Runnable pollTask = null;
    private Object lock = new Object();
    /**
     * Seconds between polls. The default of 60 is overwritten by startPolling and ScreenReceiver.
     * A negative value makes executePoll skip its work.
     */
    private int intervalSeconds = 60;
    /**
     * Replaced by every schedulePoll call; volatile so that startPolling and stopPolling read the
     * alarm that was stored most recently.
     */
    private volatile Z7Alarm pollAlarm;
    private boolean polling = false;

    private ScreenReceiver screenReceiver = null;
    /**
     * Limits the prepare screen to one launch. It is reset when the tunnel is seen up again or
     * when polling restarts.
     */
    private boolean promptShown = false;

    /**
     * Picks which preference gates the prompt in startVpn and sets the extra sent to the prepare
     * screen.
     */
    enum DisableSource{
        NOTIFICATION_BAR,
        THIRD_PARTY;
    }
    private DisableSource sourceType;

    private VPNProxyService proxyService;

    public VPNStatusPolling(VPNProxyService service) {
        super("VPNStatusPolling");

        proxyService = service;

        if (Logger.isInfo()){
            logger.info("VPN status polling, interval: " + intervalSeconds);
        }
    }

    public void setPollingInterval(int seconds){
        intervalSeconds = seconds;
    }

    public void startPolling(boolean vpnEnabled){
        // startPolling(true) gives THIRD_PARTY; startPolling(false) gives NOTIFICATION_BAR.
        sourceType = vpnEnabled ? DisableSource.THIRD_PARTY : DisableSource.NOTIFICATION_BAR;
        promptShown = false;
        // On a restart the pending alarm is cancelled, so only the alarm scheduled below drives
        // polling.
        if (polling){
            if (pollAlarm != null && Z7AlarmManagerImpl.getInstance().isScheduled(pollAlarm)){
                Z7AlarmManagerImpl.getInstance().cancel(pollAlarm);
            }
        } else {
            polling = true;
        }

        // With the screen on, the next poll comes 1 * 1000 ms after each check; with it off, 60 *
        // 1000 ms.
        if (Utils.isScreenOn(Z7Shared.context)){   // We enable polling in high rate at the very beginning
            setPollingInterval(1);
        } else {
            setPollingInterval(60);
        }

        if (Logger.isDebug()){
            logger.debug("Start VPN status polling, started: " + polling);
        }

        // Created once and reused by every alarm. The lock keeps two executePoll runs from
        // overlapping.
        if (pollTask == null){
            pollTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock){
                        executePoll();
                    }
                }
            };
        }

        if (screenReceiver == null){
            screenReceiver = new ScreenReceiver();
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        proxyService.getApplicationContext().registerReceiver(screenReceiver, filter);

        // Interval 0 makes the trigger time "now", so the first check runs at once.
        schedulePoll(0);
    }

    public void stopPolling(){
        if (Logger.isDebug()){
            logger.debug("Stop VPN status polling, started: " + polling);
        }

        if (polling){
            polling = false;
            if (Z7AlarmManagerImpl.getInstance().isScheduled(pollAlarm)){
                Z7AlarmManagerImpl.getInstance().cancel(pollAlarm);
            }

            if (screenReceiver != null){
                proxyService.getApplicationContext().unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        }
    }

    public void setType(boolean vpnEnabled){
        sourceType = vpnEnabled ? DisableSource.THIRD_PARTY : DisableSource.NOTIFICATION_BAR;
    }

    private void executePoll(){
        // Returning here also skips rescheduling, so a negative interval ends the alarm chain
        // until something calls schedulePoll again.
        if (intervalSeconds < 0){
            if (Logger.isWarn()){
                logger.warn("Ignoring this polling, interval: " + intervalSeconds);
            }
            return;
        }

        boolean vpnEnabled = VPNHelper.checkTunInterface();

        if (Logger.isInfo()){
            logger.info("executePoll, vpnConnected: " + vpnEnabled);
        }

        if (!vpnEnabled){
            startVpn();
        }else {
            // Once the tunnel is seen up, any later loss is treated as caused by another app.
            // Clearing promptShown lets the prompt appear for that new loss.
            if (sourceType == DisableSource.NOTIFICATION_BAR){
                sourceType = DisableSource.THIRD_PARTY;
            }
            promptShown = false;
        }

        // The next alarm is set from the current interval, e.g. 60 s gives 60000 ms. A false
        // result is only logged.
        if (schedulePoll(intervalSeconds * 1000) == false){
            if (Logger.isInfo()){
                logger.info("Polling Alarm updated");
            }
        }
    }

    private void startVpn() {
        boolean silently = false;
        // VpnService.prepare returns null when user consent is already granted, so the VPN can be
        // restarted without any UI.
        Intent intent = VpnService.prepare(proxyService.getApplicationContext());
        if (intent == null){
            silently = true;
        }

        if (Logger.isFineTrace()){
            logger.finetrace("startVPN type: " + sourceType + ", silent: " + silently);
        }

        if (silently){
            if (Logger.isDebug()){
                logger.debug("VPN was disabled, if it can be enabled silently, we enable it silently.");
            }
            proxyService.enableOptimization();
        } else if (!promptShown) {
            // THIRD_PARTY losses prompt only if the reactive-prompt preference is on;
            // NOTIFICATION_BAR losses prompt only if the warning preference is on.
            if ((ProxySharedPrefs.isVPNReactivePromptEnabled() && sourceType == DisableSource.THIRD_PARTY) ||
                    (ProxySharedPrefs.isDisabledFromAdclearOrNotificationBarWarningShow() && sourceType == DisableSource.NOTIFICATION_BAR)){
                Intent startMainPageIntent = new Intent();
                startMainPageIntent.setAction("com.pelvitec.asimov.adclear.START_PREPARE");
                startMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The task is cleared only when the app is not in the foreground, so a visible app
                // keeps its current stack.
                if (!Utils.isRunningForeground(proxyService.getApplicationContext())) {
                    startMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startMainPageIntent.putExtra("extra_vpn_disabled_by_third_party_app", sourceType == DisableSource.THIRD_PARTY);
                proxyService.getApplicationContext().startActivity(startMainPageIntent);
            }
            // Set even when both preferences suppressed the launch, so the preference check is not
            // repeated on every poll.
            promptShown = true;
        }
    }

    /**
     * Takes milliseconds and returns the alarm manager's schedule result. The same value is used
     * for both the delay and the alarm's repeat interval.
     */
    private boolean schedulePoll(int interval) {
        if (Logger.isFineTrace()){
            logger.finetrace("Scheduling next vpn status polling after:" + interval + " ms");
        }

        //Scheduling next status polling alarm
        // A new alarm replaces pollAlarm on every call; triggerTime and the repeat interval use
        // the same millisecond value.
        pollAlarm = new Z7AlarmImpl.Builder(Z7AlarmType.VPN_STATUS_POLLING, pollTask)
                .triggerTime(System.currentTimeMillis()+interval)
                .intervalMillis(interval)
                .build();

        return Z7AlarmManagerImpl.getInstance().schedule(pollAlarm, ProxyAlarmManagerReceiver.class);
    }

    public boolean isStarted(){
        return polling;
    }


    public class ScreenReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                if (Logger.isFineTrace()){
                    logger.finetrace("screen on, try to execute status polling, and change the polling interval to 1s");
                }

                // Schedules an immediate check and then switches to the 1 s interval, which
                // executePoll uses when it reschedules.
                schedulePoll(0);
                setPollingInterval(1);
            }else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                if (Logger.isFineTrace()){
                    logger.finetrace("screen off, change the polling interval to 1min.");
                }
                // Only the stored interval changes here; the alarm already pending keeps its
                // timing until executePoll reschedules.
                setPollingInterval(60);
            }
        }
    }
}
