/*
 * Throttles a subclass's periodic job through two Prefs values and one AlarmManager alarm. Each
 * intent is handled on the IntentService worker thread. A run request or an alarm goes through
 * check, which either calls runJob or sets the alarm for the due time. Only the subclass's
 * FINISHED intent records completion and sets the next alarm. The alarm's PendingIntent is built
 * the same way every time, so each new schedule replaces the previous one.
 */
package com.pelvitec.util;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.client.core.Prefs;

/**
 * Runs a periodic job at most once per minimal interval. A subclass names its preference keys,
 * its timer action and its schedule, and sends FINISHED to itself when runJob's work is done.
 * <ul>
 * <li>RUN asks for a run now: the request is kept as pending and served as soon as the minimal
 * interval since the last run has passed.</li>
 * <li>The check action comes from the alarm: the job runs when a request is pending or its next
 * run time has come, within the same limit.</li>
 * <li>FINISHED stores the run time, clears the pending request and sets the alarm for the next
 * run.</li>
 * </ul>
 */
public abstract class JobCheckService extends IntentService {
	private static final Logger logger = Logger.getLogger(JobCheckService.class);

	public static final String ACTION_RUN = "com.pelvitec.asimov.job.RUN";
	public static final String ACTION_FINISHED = "com.pelvitec.asimov.job.FINISHED";

	public JobCheckService(String name) {
		super(name);
	}

	/** The action of the timer intent this service receives. */
	protected abstract String getCheckAction();

	/** Prefs key of the time the job last finished. */
	protected abstract String getLastJobTimeKey();

	/** Prefs key of the flag telling that a requested run has not been served yet. */
	protected abstract String getPendingKey();

	protected abstract long getNextRunTime(long lastJobTime);

	protected abstract long getMinimalJobInterval();

	protected abstract void runJob();

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent matches neither branch below and does nothing beyond this log line.
		String action = intent == null ? null : intent.getAction();
		if (Logger.isDebug()) logger.debug(getClass().getSimpleName() + " got " + action);

		if (ACTION_FINISHED.equals(action)) {
			long now = System.currentTimeMillis();
			// The completion time is stored, not the start time, so the minimal interval counts
			// from when the work ended.
			Prefs.putLong(getLastJobTimeKey(), now);
			Prefs.putBoolean(getPendingKey(), false);
			scheduleCheck(getNextRunTime(now));
		}
		else if (ACTION_RUN.equals(action) || getCheckAction().equals(action)) {
			// The pending flag is written before check runs, so a request that comes too early is
			// kept until the alarm fires.
			if (ACTION_RUN.equals(action)) Prefs.putBoolean(getPendingKey(), true);
			check();
		}
	}

	private void check() {
		long now = System.currentTimeMillis();
		long last = Prefs.getLong(getLastJobTimeKey(), 0);
		boolean pending = Prefs.getBoolean(getPendingKey(), false);
		long earliest = last + getMinimalJobInterval();
		// A pending request waits only for the minimal interval; without one, the later of that
		// limit and the subclass's schedule applies. With last 1000, interval 600 and next run
		// time 5000, pending gives due 1600 and not pending gives 5000.
		long due = pending ? earliest : Math.max(earliest, getNextRunTime(last));

		if (now >= due) {
			if (Logger.isInfo()) logger.info(getClass().getSimpleName() + " running job");
			// No alarm is set on this path; the next alarm comes from the FINISHED intent that the
			// subclass sends.
			runJob();
		}
		else {
			scheduleCheck(due);
		}
	}

	private void scheduleCheck(long time) {
		if (Logger.isDebug()) logger.debug(getClass().getSimpleName() + " next check at " + time);
		Intent intent = new Intent(getCheckAction(), null, this, getClass());
		PendingIntent operation = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so a check that falls due while the device sleeps fires at
		// its next wake-up.
		am.set(AlarmManager.RTC, time, operation);
	}
}
