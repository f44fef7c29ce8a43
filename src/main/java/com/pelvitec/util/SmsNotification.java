package com.pelvitec.util;

/**
 * Element type of the engine service's SMS notification list. Nothing fills that list yet.
 */
public class SmsNotification {
}
