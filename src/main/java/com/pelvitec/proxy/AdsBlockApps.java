/*
 * A process-wide singleton caches the last list read from the file. loadAllowedApps always reads
 * the file again and replaces the cache. getVpnAllowedAppInDoze reuses the cache and reads the
 * file only when nothing has been loaded yet.
 */
package com.pelvitec.proxy;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad-blocked apps whose traffic the tunnel takes (VpnService.Builder.addAllowedApplication).
 * The engine keeps that list in the OC home as ads_blocked_app.cfg, one package name per line; the
 * proxy runs in its own process and reads it each time the tunnel is built.
 */
public class AdsBlockApps {

    private static final Logger log = Logger.getLogger(AdsBlockApps.class);

    private static final String ADS_BLOCK_APPS_FILE = "ads_blocked_app.cfg";

    private static final AdsBlockApps instance = new AdsBlockApps();

    /**
     * Null until the first load, and volatile so a list loaded on one thread is seen on another.
     * The list is replaced whole and never changed in place.
     */
    private volatile List<String> allowedApps = null;

    private AdsBlockApps() {
    }

    public static AdsBlockApps getInstance() {
        return instance;
    }

    /**
     * Reads the list again from the engine's file. A missing file is an empty list.
     */
    public List<String> loadAllowedApps() {
        List<String> apps = new ArrayList<String>();
        String text = IOUtils.readTextFromFile(Configuration.getOCHomePath() + File.separator + ADS_BLOCK_APPS_FILE);
        if (text != null) {
            // Trimming each line also removes the carriage return of CRLF files. Blank lines are
            // skipped and duplicates are kept, so "a\r\n\nb" gives [a, b].
            for (String line : text.split("\n")) {
                if (line.trim().length() > 0) {
                    apps.add(line.trim());
                }
            }
        }
        log.debug("loaded " + apps.size() + " ads blocked apps");
        // Published only after the list is complete, so readers never see a partly filled list.
        allowedApps = apps;
        return apps;
    }

    /**
     * In doze the list last loaded is used, without reading the file.
     */
    public List<String> getVpnAllowedAppInDoze() {
        List<String> apps = allowedApps;
        return apps != null ? apps : loadAllowedApps();
    }
}
