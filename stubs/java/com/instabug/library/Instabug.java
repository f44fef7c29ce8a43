package com.instabug.library;

import android.net.Uri;
import android.util.Log;

import com.instabug.library.invocation.InstabugInvocationMode;
import com.instabug.library.user.UserEventParam;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Instabug bug-report and chat service (its served artifact is an empty shell;
 * a support service is not rebuilt): it keeps the files attached to the next report and writes
 * invocations and user events to the device log.
 */
public class Instabug {
    private static final String TAG = "Instabug";
    private static final Map<String, Uri> attachments = new LinkedHashMap<>();

    public static synchronized void addFileAttachment(Uri file, String name) {
        attachments.put(name, file);
    }

    public static synchronized void clearFileAttachment() {
        attachments.clear();
    }

    public static synchronized void invoke(InstabugInvocationMode mode) {
        Log.i(TAG, "invoke " + mode + " with attachments " + attachments.keySet());
    }

    public static void logUserEvent(String name, UserEventParam... params) {
        Log.i(TAG, "event " + name + " " + Arrays.toString(params));
    }
}
