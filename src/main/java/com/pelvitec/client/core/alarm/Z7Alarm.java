/*
 * The contract between an alarm and the manager that schedules it. The manager stamps its uid and
 * the pending intent it creates onto the alarm, while the remaining getters describe when the task
 * runs, whether it wakes the device, and what runs.
 */
package com.pelvitec.client.core.alarm;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Handler;

/**
 * A task to run at a time, once or repeatedly, as scheduled by a Z7AlarmManager.
 */
public interface Z7Alarm
{
    /** Stamped by the manager that schedules the alarm. */
    void setManagerUid(long uid);

    /** Identifies the alarm; it is also the data of the alarm's intent. */
    Uri getId();

    /**
     * The system intent registered for this alarm, as set through setPendingIntent.
     */
    PendingIntent getPendingIntent();

    void setPendingIntent(PendingIntent pendingIntent);

    boolean isRepeating();

    boolean isWakeUp();

    /** Wall-clock time of the first run, in milliseconds. */
    long getTriggerTime();

    long getIntervalMillis();

    /** The handler to run the task on, or null for the manager's own thread. */
    Handler getHandler();

    Runnable getTask();
}
