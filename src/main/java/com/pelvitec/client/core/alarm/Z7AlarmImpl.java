/*
 * An alarm is built through Builder, and only managerUid and pendingIntent change after that. The
 * id is derived from the type alone, so any two alarms of the same type share an id and replace
 * each other in a manager.
 */
package com.pelvitec.client.core.alarm;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Handler;

public class Z7AlarmImpl implements Z7Alarm
{
    private final Z7AlarmType type;
    private final Runnable task;
    private final long triggerTime;
    private final long intervalMillis;
    private final Uri id;
    /**
     * Set by the manager after the build; volatile so that a value written on one thread is seen
     * by readers on another.
     */
    private volatile long managerUid;
    private volatile PendingIntent pendingIntent;

    private Z7AlarmImpl(Builder builder)
    {
        this.type = builder.type;
        this.task = builder.task;
        this.triggerTime = builder.triggerTime;
        // Builder fields left unset stay 0. An unset interval therefore gives a one-shot alarm,
        // and an unset trigger time is epoch 0, which is already past.
        this.intervalMillis = builder.intervalMillis;
        // The id depends on the type alone, e.g. z7alarm:VPN_STATUS_POLLING.
        this.id = Uri.fromParts("z7alarm", type.name(), null);
    }

    @Override
    public void setManagerUid(long uid)
    {
        this.managerUid = uid;
    }

    @Override
    public Uri getId()
    {
        return id;
    }

    @Override
    public PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }

    @Override
    public void setPendingIntent(PendingIntent pendingIntent)
    {
        this.pendingIntent = pendingIntent;
    }

    /**
     * A positive interval makes the alarm repeat; 0 gives a one-shot.
     */
    @Override
    public boolean isRepeating()
    {
        // A negative interval also counts as a one-shot.
        return intervalMillis > 0;
    }

    @Override
    public boolean isWakeUp()
    {
        // Whether the alarm wakes the device depends only on the type; nothing set in the builder
        // changes it.
        return type.isWakeUp();
    }

    @Override
    public long getTriggerTime()
    {
        return triggerTime;
    }

    @Override
    public long getIntervalMillis()
    {
        return intervalMillis;
    }

    /**
     * Always null: the task runs on the manager's handler thread.
     */
    @Override
    public Handler getHandler()
    {
        return null;
    }

    @Override
    public Runnable getTask()
    {
        return task;
    }

    @Override
    public String toString()
    {
        // The uid reads 0 until a manager stamps it.
        return "Z7Alarm[" + id + ", trigger " + triggerTime + ", interval " + intervalMillis + ", uid " + managerUid + "]";
    }

    /**
     * type and task are fixed in the constructor. type must not be null, because build calls
     * type.name() and would throw.
     */
    public static class Builder
    {
        private final Z7AlarmType type;
        private final Runnable task;
        private long triggerTime;
        private long intervalMillis;

        public Builder(Z7AlarmType type, Runnable task)
        {
            this.type = type;
            this.task = task;
        }

        /** Wall-clock time of the first run, in milliseconds. */
        public Builder triggerTime(long triggerTime)
        {
            this.triggerTime = triggerTime;
            return this;
        }

        public Builder intervalMillis(long intervalMillis)
        {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Z7Alarm build()
        {
            // A builder can be reused; each build gives a new alarm with the same id.
            return new Z7AlarmImpl(this);
        }
    }
}
