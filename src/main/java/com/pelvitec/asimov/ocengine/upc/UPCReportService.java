/*
 * Supplies the JobCheckService base with the action, the two key names and the scheduling
 * intervals for a periodic profile report. When the job runs, it asks the running engine service
 * to send a profile update, then starts this service again with ACTION_FINISHED. triggerReport
 * starts the service with ACTION_RUN to request a check.
 */
package com.pelvitec.asimov.ocengine.upc;

import android.content.Context;
import android.content.Intent;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.util.JobCheckService;

import java.util.concurrent.TimeUnit;

public class UPCReportService extends JobCheckService {

    public static final String ACTION_UPC_REPORT_TIMER = "com.pelvitec.asimov.ocengine.upc.REPORT_TIMER";

    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    private static final long SIX_HOURS_MILLIS = TimeUnit.HOURS.toMillis(6);

    public UPCReportService() {
        super("UPCReportService"); // required ctor
    }

    @Override
    protected String getCheckAction() {
        return ACTION_UPC_REPORT_TIMER;
    }

    @Override
    protected String getLastJobTimeKey() {
        return "last_upc_report_time";
    }

    @Override
    protected String getPendingKey() {
        return "upc_report_pending";
    }

    private static long minimalJobInterval = SIX_HOURS_MILLIS;

    private static long nextRunInterval = ONE_DAY_MILLIS;

    @Override
    protected long getNextRunTime(long lastCheckTime) {
        return lastCheckTime + nextRunInterval;
    }

    @Override
    protected long getMinimalJobInterval() {
        // Returns six hours, the minimum gap between job runs.
        return minimalJobInterval;
    }

    @Override
    protected void runJob() {
        // If the engine service is not running, no update is sent, but ACTION_FINISHED is still
        // sent below.
        if (OCEngine.get_ocEngineService() != null) {
            OCEngine.get_ocEngineService().sendProfileUpdate();
        }

        startService(new Intent(ACTION_FINISHED, null, this, UPCReportService.class));
    }

    /**
     * This method triggers service to run a report check procedure.
     *
     * @param context
     */
    public static void triggerReport(Context context) {
        context.startService(new Intent(ACTION_RUN, null, context, UPCReportService.class));
    }
}
