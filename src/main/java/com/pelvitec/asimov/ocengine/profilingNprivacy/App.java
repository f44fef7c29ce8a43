package com.pelvitec.asimov.ocengine.profilingNprivacy;

/**
 * An app's profiling and privacy record as the native engine exchanges it (OCEngine.setApp,
 * getApp, getApps). No Java code reads or writes its content, so it holds none.
 */
public class App {
}
