/*
 * Block is the only constant, so an AdState is either Block or null.
 */
package com.pelvitec.asimov.ocengine.ad;

/**
 * Ad blocking state of an app.
 */
public enum AdState {
    Block
}
