/*
 * Carries no arguments, so an implementer must fetch any service state it needs again itself.
 */
package com.pelvitec.util;

/**
 * Told when the engine service is connected again after a restart.
 */
public interface OCServiceConnectionListener {
	void onConnected();
}
