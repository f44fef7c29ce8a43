/*
 * The boolean results report the state before the call, letting callers tell a replacement or an
 * empty cancel apart from a change.
 */
package com.pelvitec.client.core.alarm;

/**
 * Schedules Z7Alarms with the system AlarmManager; an alarm replaces any scheduled one with the
 * same id.
 */
public interface Z7AlarmManager
{
    /**
     * @param receiver the Z7AlarmManagerReceiver subclass that the alarm is delivered to
     * @return true when an alarm with the same id was replaced
     */
    boolean schedule(Z7Alarm alarm, Class<?> receiver);

    /** @return true when the alarm was scheduled */
    boolean cancel(Z7Alarm alarm);

    boolean isScheduled(Z7Alarm alarm);

    /** @return true when any alarm was scheduled */
    boolean clearAlarms();
}
