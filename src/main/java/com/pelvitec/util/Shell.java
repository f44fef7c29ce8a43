/*
 * Runs an external program synchronously, with its error output merged into standard output. The
 * whole output is read with IOUtils.transfer before waiting for the exit. The stream is closed and
 * the process destroyed whatever happens.
 */
package com.pelvitec.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Runs a command line without a shell interpreter: the first element is the program, the others
 * its arguments.
 */
public class Shell {
	private static final Logger logger = Logger.getLogger(Shell.class);

	/**
	 * Waits for the command to end and returns everything it printed, standard error included.
	 * A command that cannot be started, such as a missing su, gives null.
	 */
	public static String execWithCompleteResult(List<String> command) {
		Process process = null;
		InputStream in = null;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Nothing is fed to the command, so one that asks for input gets end of file at once.
			process.getOutputStream().close();
			in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.transfer(in, out, new byte[4096]);
			// Output is read to its end before waitFor, so the child never stalls on a full pipe.
			// The exit code is only logged, so a failing command still returns its text.
			int exitCode = process.waitFor();
			if (Logger.isTrace()) logger.trace(command + " exited with " + exitCode);
			return out.toString("UTF-8");
		}
		catch (Exception e) {
			// A failure to start, an I/O error and an interruption all end here as null.
			if (Logger.isWarn()) logger.warn("Failed to run " + command, e);
			return null;
		}
		finally {
			IOUtils.safeClose(in);
			if (process != null) process.destroy();
		}
	}
}
