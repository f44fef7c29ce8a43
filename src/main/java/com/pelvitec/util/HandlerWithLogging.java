/*
 * Base for message handlers bound to a given Looper. Subclasses turn message codes into names for
 * the log and supply the real handling. Messages are handled one at a time on that Looper's
 * thread.
 */
package com.pelvitec.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that logs each message by name before handing it to doHandle. Posted runnables run
 * as with a plain Handler and are not logged.
 */
public abstract class HandlerWithLogging extends Handler {

	private final Logger logger;

	public HandlerWithLogging(Looper looper, Logger logger) {
		super(looper);
		this.logger = logger;
	}

	protected abstract String whatToString(int what);

	protected abstract void doHandle(Message msg);

	/**
	 * Returns this instance, for callers that need a plain Handler.
	 */
	public Handler getHandler() {
		return this;
	}

	@Override
	public void handleMessage(Message msg) {
		if (Logger.isDebug()) logger.debug("handling " + whatToString(msg.what));
		doHandle(msg);
	}
}
