/*
 * zipFile checks the source folder, opens one ZipOutputStream and hands it to the recursive add.
 * add walks the tree depth first and writes one entry for each regular file. Directories get no
 * entries of their own, so empty folders are left out. I/O errors are logged and never thrown to
 * the caller.
 */
package com.pelvitec.vpnui.util;

import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip archive for the diagnostics report.
 */
public class ZipFileHelper {

    private static final Logger logger = Logger.getLogger(ZipFileHelper.class);

    /**
     * Zips every file under srcDir into zipPath. With includeRootDir the entries start with the
     * folder's own name, otherwise they are relative to it. A missing folder writes nothing.
     */
    public static void zipFile(String srcDir, String zipPath, boolean includeRootDir) {
        File root = new File(srcDir);
        if (!root.isDirectory()) {
            logger.error("Nothing to zip at " + srcDir);
            return;
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipPath));
            // Example: srcDir /a/logs holding x.txt gives the entry logs/x.txt with
            // includeRootDir, and x.txt without it.
            add(out, root, includeRootDir ? root.getName() + "/" : "");
        } catch (IOException e) {
            logger.error("Failed to zip " + srcDir, e);
        } finally {
            // Runs on both paths; closing a ZipOutputStream writes the archive's central
            // directory.
            IOUtils.safeClose(out);
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when a folder can't be read, and that folder is then skipped
        // without an error.
        if (files == null) {
            return;
        }
        // One buffer per folder is reused for every file copied from it.
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
                // Each subfolder adds its name to the prefix, so entry names keep the tree's
                // layout with / separators.
                add(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            InputStream in = new FileInputStream(file);
            try {
                IOUtils.transfer(in, out, buffer);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }
}
