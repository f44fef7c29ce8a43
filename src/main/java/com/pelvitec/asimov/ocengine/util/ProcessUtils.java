/*
 * Helpers the native engine calls. One maps a kernel thread id to a Java thread by matching thread
 * names and logs that thread's stack. The other checks whether a uid has a running process,
 * through the ActivityManager of Z7Shared.context, so that context must already be set.
 */
package com.pelvitec.asimov.ocengine.util;

import android.app.ActivityManager;
import android.content.Context;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * Process and thread queries the native engine makes.
 */
public class ProcessUtils {
    private static final Logger logger = Logger.getLogger(ProcessUtils.class);

    /**
     * Logs the Java stack of the thread with the given kernel thread id. The thread is found by
     * its name, which the kernel keeps (cut to 15 characters) in /proc/self/task/[tid]/comm.
     */
    public static void logThreadStack(String tid) {
        // A null result is treated as meaning there is no such thread.
        String comm = IOUtils.readTextFromFile("/proc/self/task/" + tid + "/comm");
        if (comm == null) {
            logger.warn("No thread " + tid);
            return;
        }
        // The comm file ends with a newline, which must be removed before the prefix match.
        comm = comm.trim();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // A prefix match is needed because comm holds at most 15 characters: a thread named
            // "OkHttp Dispatcher Worker" shows up as "OkHttp Dispatch". The first match wins, so
            // threads sharing a 15-character prefix cannot be told apart. An empty comm never
            // matches.
            if (!comm.isEmpty() && entry.getKey().getName().startsWith(comm)) {
                StringBuilder stack = new StringBuilder("Stack of thread " + tid + " (" + entry.getKey().getName() + "):");
                for (StackTraceElement element : entry.getValue()) {
                    stack.append("\n    at ").append(element);
                }
                logger.error(stack.toString());
                return;
            }
        }
        logger.warn("Thread " + tid + " (" + comm + ") is not a Java thread");
    }

    /**
     * True when a running process, among those the system lets this app see, belongs to the uid.
     */
    public static boolean isProcessActiveForUserId(int uid) {
        ActivityManager am = (ActivityManager) Z7Shared.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list is treated the same as no matching process.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.uid == uid) {
                    return true;
                }
            }
        }
        return false;
    }
}
