/*
 * New constants must go at the end to keep existing ordinals.
 */
package com.pelvitec.crcs;

/**
 * What happened to an installed package. The engine receives the ordinal, so the order of the
 * constants is part of that protocol.
 */
public enum Action {
	UNKNOWN,
	ADDED,
	REMOVED,
	REPLACED
}
