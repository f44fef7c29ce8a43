/*
 * Installs a package by running the platform package manager with "install -r", which replaces an
 * existing installation. The file path is passed directly to the command.
 */
package com.pelvitec.asimov.update.installer.packageinstaller;

import android.net.Uri;

import com.pelvitec.asimov.update.logging.Logger;

/**
 * Implementation for {@link BinaryInstaller} using shell command
 * execution.
 */
class ShellBinaryInstaller implements BinaryInstaller {

    private static final Logger log = Logger.getLogger(ShellBinaryInstaller.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void installPackage(Uri original) {
	final String scheme = original.getScheme();
	final String path = original.getPath();
	// Any scheme other than file is rejected before the command runs.
	if (!scheme.equals("file")) {
	    throw new IllegalArgumentException("Only file: URI supported");
	}
	String args[] = { "/system/bin/pm", "install", "-r", path };
	Shell.exec(log, args);
    }
}
