/*
 * Groups the project's checked exceptions as nested static classes. Callers must catch or declare
 * EngineNotReady, which carries only a message.
 */
package com.pelvitec.util;

/**
 * Checked exceptions shared by the service managers and their callers.
 */
public class Exceptions {

	/**
	 * The engine service is bound but its native engine has not reported a completed start.
	 */
	public static class EngineNotReady extends Exception {
		private static final long serialVersionUID = 1L;

		public EngineNotReady(String message) {
			super(message);
		}
	}
}
