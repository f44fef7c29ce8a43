/*
 * Stream helpers for closing, copying, reading a file as text and fetching over HTTP. download
 * combines them: it opens the connection, copies the body with transfer, and releases both streams
 * and the connection through safeClose and disconnect even when the fetch fails.
 */
package com.pelvitec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IOUtils {
	private static final Logger logger = Logger.getLogger(IOUtils.class);
	/**
	 * Used as both the connect timeout and the read timeout. A server that sends nothing for 30
	 * seconds fails the download instead of blocking it forever.
	 */
	private static final int DOWNLOAD_TIMEOUT_MILLIS = 30 * 1000;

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
		try {
			// Delegates to NetworkInterfaceUtils and turns its IOException into a logged null.
			return NetworkInterfaceUtils.readFileAsString(path);
		}
		catch (IOException e) {
			if (Logger.isWarn()) logger.warn("Failed to read " + path, e);
			return null;
		}
	}

	/**
	 * Fetches the URL into the file, or into the returned bytes when the file is null.
	 */
	public static byte[] download(URL url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MILLIS);
		connection.setReadTimeout(DOWNLOAD_TIMEOUT_MILLIS);
		InputStream in = null;
		OutputStream out = null;
		try {
			// Any status other than 200 is an error, including other 2xx codes such as 204.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			in = connection.getInputStream();
			out = file == null ? new ByteArrayOutputStream() : new FileOutputStream(file);
			transfer(in, out, new byte[8192]);
			// When a file is given the data is already on disk, so null is returned. Otherwise the
			// collected bytes are returned.
			return file == null ? ((ByteArrayOutputStream) out).toByteArray() : null;
		} finally {
			safeClose(in);
			safeClose(out);
			// Runs after both streams are closed and releases the connection on every path,
			// success or failure.
			connection.disconnect();
		}
	}
}
