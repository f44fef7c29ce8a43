/*
 * Installs a package file by running the package manager through su. It first looks for an su
 * binary in the directories listed in PATH. If one is found it uses plain "su" and lets the shell
 * resolve it; otherwise it probes a fixed list of absolute locations. Only file: URIs are
 * accepted, and when no su exists a RuntimeException is thrown before any command runs.
 */
package com.pelvitec.asimov.update.installer.packageinstaller;

import android.net.Uri;

import com.pelvitec.asimov.update.logging.Logger;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

class SuUsingInstaller implements BinaryInstaller {
    static final private Logger LOGGER=Logger.getLogger(SuUsingInstaller.class);

    public static final String ENV_PATH = "PATH";

    public static final String SU = "su";

    public static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/usr/bin/su",
        "/usr/xbin/su"};

    @Override
    public void installPackage(Uri packageUri) {
        String scheme= packageUri.getScheme();
        String path= packageUri.getPath();

        // getScheme() returns null for a relative URI, and this call then throws
        // NullPointerException instead.
        if (!scheme.equals("file")) {
            throw new IllegalArgumentException("Only file: URI supported");
        }

        String suPath;

        if (hasSUInPath()) {
            suPath="su";
        } else {
            if (Logger.isInfo()) {
               LOGGER.info("No su found in PATH");
            }
            suPath=getNonPathSU();
        }

        if (suPath==null) {
            throw new RuntimeException("No SU installed on device");
        }

        // The path is single-quoted so the shell run by su treats it as one literal argument
        String quotedPath = "'" + String.valueOf(path).replace("'", "'\\''") + "'";
        // su -c takes the whole command as one string, and -r replaces an installed package.
        // Example: the path /sdcard/a'b.apk becomes '/sdcard/a'\''b.apk'.
        String[] command = {suPath,"-c", "/system/bin/pm install -r "+quotedPath};
        Shell.exec(LOGGER, command);
    }

    public boolean hasSUInPath() {

        Map<String, String> env= System.getenv();
        if (env==null) {
            return false;
        }

        String pathVar=env.get(ENV_PATH);
        if (pathVar==null) {
            return false;
        }

        // Each PATH entry is trimmed and joined to "su", with a separator added only when it is
        // missing. For example, /system/bin/ and /system/bin both give /system/bin/su.
        StringTokenizer tokenizer= new StringTokenizer(pathVar, File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            String path= tokenizer.nextToken().trim();
            String suFile;
            if (path.endsWith(File.separator)) {
                suFile= path+SU;
            } else {
                suFile=path+File.separator+SU;
            }
            File file= new File(suFile);
            if (file.exists()) {
                if (Logger.isInfo()) {
                    LOGGER.info("su found at "+suFile);
                }

                return true;
            }
        }

        return false;
    }

    private static String getNonPathSU() {
        // The order of SU_PATHS sets the priority, and the first existing file wins. A null return
        // means none exists.
        for (String path : SU_PATHS) {
            try {
                File file= new File(path);
                if (file.exists()) {
                    if (Logger.isInfo()) {
                        LOGGER.info("su found at "+path);
                    }
                    return path;
                }
            } catch(Exception ex) {
                // inaccessible location, try the next one
            }
        }
        return null;
    }
}
