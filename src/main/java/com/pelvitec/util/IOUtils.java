package com.pelvitec.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	private static final Logger logger = Logger.getLogger(IOUtils.class);

	/**
	 * Closes quietly; null is accepted and a failing close is only logged.
	 */
	public static void safeClose(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		}
		catch (IOException e) {
			if (Logger.isWarn()) logger.warn("Failed to close " + c, e);
		}
	}

	/**
	 * Copies the input to its end into the output through the given buffer. Neither stream is
	 * closed.
	 */
	public static void transfer(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.flush();
	}

	/**
	 * Reads the whole file as UTF-8 text. A missing or unreadable file gives null.
	 */
	public static String readTextFromFile(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			transfer(in, bytes, new byte[8192]);
			return bytes.toString("UTF-8");
		}
		catch (IOException e) {
			if (Logger.isWarn()) logger.warn("Failed to read " + path, e);
			return null;
		}
		finally {
			safeClose(in);
		}
	}
}
