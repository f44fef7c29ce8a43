/*
 * A plain holder pairing a package name with an AdState; both fields start null and nothing here
 * checks them.
 */
package com.pelvitec.asimov.ocengine.ad;

/**
 * Ad blocking setting of one app, by package name.
 */
public class AdCfg {
    private String name;
    private AdState state;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AdState getState() {
        return state;
    }

    public void setState(AdState state) {
        this.state = state;
    }
}
