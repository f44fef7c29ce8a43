/*
 * Keeps a process-wide table of scheduled alarms keyed by their id URI. Each alarm is mirrored
 * into the Android AlarmManager as a broadcast to a receiver class the caller supplies. Each alarm
 * and its intent carry a manager uid read from preferences, and the stored value is bumped when an
 * instance is built. When a broadcast arrives, the receiver subclass checks that uid and the
 * table: unknown alarms have their system registration cancelled, and known ones have their task
 * posted to a handler. One-shot alarms leave the table when they fire; repeating ones stay until
 * cancelled.
 */
package com.pelvitec.client.core.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.pelvitec.client.core.Prefs;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Z7AlarmManagerImpl implements Z7AlarmManager
{
    private static final Logger log = Logger.getLogger(Z7AlarmManagerImpl.class);

    /**
     * Z7Shared.context must already be set when the instance is built, because these field
     * initialisers read it.
     */
    AlarmManager alarmManager = (AlarmManager) Z7Shared.context.getSystemService(Context.ALARM_SERVICE);
    Map<Uri, Z7Alarm> alarms = new HashMap<Uri, Z7Alarm>();
    Handler handler = new Handler(Utils.getHandlerThread(Z7AlarmManager.class.getSimpleName() + "Handler", true).getLooper());
    /**
     * On a first run the preference is absent, so a random long is used. The constructor saves
     * this value plus one: if 41 is stored, this instance uses 41 and stores 42, so broadcasts
     * stamped by an earlier instance no longer match.
     */
    final long managerUid = Prefs.getLong("ALARM_MANAGER_UID_PREF_NAME", new Random().nextLong());
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile Z7AlarmManagerImpl instance;

    private Z7AlarmManagerImpl()
    {
        Prefs.putLong("ALARM_MANAGER_UID_PREF_NAME", managerUid + 1);
    }

    public static Z7AlarmManagerImpl getInstance()
    {
        if (instance == null)
        {
            synchronized (Z7AlarmManagerImpl.class)
            {
                if (instance == null)
                    instance = new Z7AlarmManagerImpl();
            }
        }
        return instance;
    }

    @Override
    public boolean schedule(Z7Alarm event, Class<?> receiver)
    {
        if (Logger.isTrace())
            log.trace("scheduling alarm: " + event);

        event.setManagerUid(managerUid);

        final Z7Alarm curAlarm;
        // Reading and replacing under one lock means that, of two schedules with the same id, the
        // second always sees the first.
        synchronized (alarms)
        {
            curAlarm = alarms.get(event.getId());
            alarms.put(event.getId(), event); //override or add
        }

        if (curAlarm != null)
        {
            if (Logger.isInfo())
                log.info("removing previous alarm with same id: " + curAlarm);

            // The old alarm's system registration is cancelled, so only the new trigger time
            // fires.
            alarmManager.cancel(curAlarm.getPendingIntent());
        }

        event.setPendingIntent(createPendingIntent(event.getId(), managerUid, receiver));

        // RTC types take a wall-clock trigger time; the wake-up flag decides whether the device is
        // woken to deliver it.
        if (event.isRepeating())
            alarmManager.setRepeating(event.isWakeUp() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, event.getTriggerTime(),
                                                            event.getIntervalMillis(), event.getPendingIntent());
        else
            alarmManager.set(event.isWakeUp() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, event.getTriggerTime(), event.getPendingIntent());

        // True means an existing alarm with the same id was replaced.
        return curAlarm != null;
    }

    /**
     * Used when the alarm is not in the table. Intent matching ignores extras, so a uid of 0 still
     * matches a registration made with any uid.
     */
    private static PendingIntent createPendingIntent(Uri alarmId, Class<?> receiver)
    {
        return createPendingIntent(alarmId, 0, receiver);
    }

    private static PendingIntent createPendingIntent(Uri alarmId, long managerUid, Class<?> receiver)
    {
        final Intent i = new Intent(Z7Shared.context, receiver);
        i.setData(alarmId);
        i.putExtra("ALARM_MANAGER_UID_PREF_NAME", managerUid);
        // Request code 0 is shared by all alarms, so they differ only by data URI and receiver
        // class. FLAG_UPDATE_CURRENT makes the matching intent carry the current uid.
        return PendingIntent.getBroadcast(Z7Shared.context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancel(PendingIntent pendingIntent)
    {
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public boolean cancel(Z7Alarm event)
    {
        if (Logger.isTrace())
            log.trace("canceling alarm: " + event.getId());

        final Z7Alarm removedEvent;
        synchronized (alarms)
        {
            // Only the removal is locked; the system cancel runs after the lock is released.
            removedEvent = alarms.remove(event.getId());
        }

        if (removedEvent == null)
        {
            if (Logger.isInfo())
                log.info("alarm not found!");
            return false;
        }
        else
        {
            cancel(removedEvent.getPendingIntent());
            return true;
        }
    }

    @Override
    public boolean isScheduled(Z7Alarm event)
    {
        if (event == null)
            return false;

        synchronized (alarms)
        {
            return alarms.containsKey(event.getId());
        }
    }

    @Override
    public boolean clearAlarms()
    {
        synchronized (alarms)
        {
            // The lock is held while every system registration is cancelled, so no schedule can
            // slip in between the cancelling and the clear.
            final boolean hadAlarms = alarms.size() > 0;

            for (Z7Alarm event : alarms.values())
            {
                alarmManager.cancel(event.getPendingIntent());
            }

            alarms.clear();
            return hadAlarms;
        }
    }

    /**
     * Subclasses return the receiver class used when scheduling, so that cancel calls here build a
     * matching PendingIntent.
     */
    public static abstract class Z7AlarmManagerReceiver extends BroadcastReceiver
    {
        public abstract Class<?> getRealReceiverName();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Logger.isFineTrace())
                log.finetrace("received alarm intent: " + intent.getData());

            // A null shared context is treated as meaning the service has shut down, so stale
            // broadcasts are dropped.
            if (Z7Shared.context == null)
            {
                if (Logger.isInfo())
                    log.info("legacy event after service shutdown. ignoring...");

                return;
            }

            final Uri alarmId = intent.getData();
            if (alarmId == null)
            {
                if (Logger.isDebug())
                    log.debug("received empty alarmId!");
            }
            else if (Logger.isFineTrace())
                log.finetrace("processing alarm with id: " + alarmId);

            // An intent without the extra yields -1.
            final long uid = intent.getLongExtra("ALARM_MANAGER_UID_PREF_NAME", -1);

            if (Logger.isTrace())
                log.trace("uid: " + uid + " manager uid: " + getInstance().managerUid);

            // On a mismatch the system registration is cancelled, but processing still goes on to
            // the table lookup below.
            if (uid != getInstance().managerUid)
            {
                if (Logger.isDebug())
                    log.debug("received intent with invalid manager uid. canceling!");

                getInstance().cancel(createPendingIntent(alarmId, uid, getRealReceiverName()));
            }

            final Z7Alarm event;
            final Map<Uri, Z7Alarm> alarms = getInstance().alarms;
            synchronized (alarms)
            {
                event = alarms.get(alarmId); //will be null if we cancelled the previous instance

                // Only one-shot alarms are removed on firing; repeating ones stay scheduled.
                if (event != null && !event.isRepeating())
                {
                    if (Logger.isTrace())
                        log.trace("alarm removed: " + event);

                    alarms.remove(alarmId);
                }
            }

            if (event == null)
            {
                if (Logger.isDebug())
                    log.debug("alarm not found! will create pending intent and cancel the event!");

                // An alarm missing from the table has its system registration cancelled, so it
                // does not fire again.
                getInstance().cancel(createPendingIntent(alarmId, getRealReceiverName()));
                return;
            }

            final Handler alarmHandler;
            if (event.getHandler() != null)
                alarmHandler = event.getHandler();
            else
            {
                if (Logger.isFineTrace())
                    log.finetrace("using default handler for processing");

                alarmHandler = getInstance().handler;
            }

            // The task is posted to run on the handler's thread, not run on the broadcast thread.
            if (alarmHandler != null)
                alarmHandler.post(event.getTask());
        }
    }
}
