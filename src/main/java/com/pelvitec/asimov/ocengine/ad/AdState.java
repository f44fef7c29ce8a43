package com.pelvitec.asimov.ocengine.ad;

/**
 * Ad blocking state of an app. The ordinal is the state the engine's setAppAdBlocked returns.
 */
public enum AdState {
    Allow,
    Block
}
