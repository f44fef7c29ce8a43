/*
 * Installs a package file by running /system/bin/pm install -r directly, without su. Only file:
 * URIs are accepted.
 */
package com.pelvitec.asimov.update.installer.packageinstaller;

import android.net.Uri;

import com.pelvitec.asimov.update.logging.Logger;

class SystemBinPmUsingInstaller implements BinaryInstaller {
    static final private Logger LOGGER=Logger.getLogger(SystemBinPmUsingInstaller.class);

    @Override
    public void installPackage(Uri packageUri) {
        String scheme= packageUri.getScheme();
        String path= packageUri.getPath();

        if (!scheme.equals("file")) {
            throw new IllegalArgumentException("Only file: URI supported");
        }

        String[] command = {"/system/bin/pm","install", "-r", path};
        Shell.exec(LOGGER, command);
    }
}
