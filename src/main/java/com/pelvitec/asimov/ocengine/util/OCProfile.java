/*
 * getProfile takes a snapshot of device, app and engine values at the moment of the call, and
 * toCSVString renders it as a single CSV row. The order of the arguments passed to the constructor
 * is the column order, so a reader of the report depends on it.
 */
package com.pelvitec.asimov.ocengine.util;

import android.os.Build;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineSetting;
import com.pelvitec.client.core.Z7Shared;

/**
 * The client profile sent in the daily UPC report: device, OS, app version, network and the
 * engine's main settings, as one CSV line.
 */
public class OCProfile {
    /**
     * Held in constructor order; toCSVString writes them out in that same order.
     */
    private final String[] values;

    private OCProfile(String... values) {
        this.values = values;
    }

    /**
     * The profile as it stands now. Fields: manufacturer, model, OS release, app version name and
     * code, network type, ad mode, HTTPS filtering on, number of apps with ads blocked.
     */
    public static OCProfile getProfile() {
        return new OCProfile(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                Z7Shared.getVersionName(), String.valueOf(Z7Shared.getVersionCode()),
                OCEngineSetting.getNetworkType(), String.valueOf(OCEngineSetting.getADMode()),
                String.valueOf(OCEngineSetting.sslInterceptEnabled()),
                String.valueOf(OCEngine.getAdBlockedApps().length));
    }

    /**
     * The values separated by commas; a value holding a comma or quote is quoted, with its quotes
     * doubled.
     */
    public String toCSVString() {
        StringBuilder csv = new StringBuilder();
        for (String value : values) {
            if (csv.length() > 0) {
                csv.append(',');
            }
            // A null value, such as an unset build field, becomes an empty column rather than the
            // text "null".
            String v = value == null ? "" : value;
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0) {
                // Example: a"b,c becomes "a""b,c". A value with neither a comma nor a quote is
                // written bare.
                v = '"' + v.replace("\"", "\"\"") + '"';
            }
            csv.append(v);
        }
        return csv.toString();
    }
}
