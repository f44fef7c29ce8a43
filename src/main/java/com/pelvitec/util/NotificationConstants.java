package com.pelvitec.util;

/**
 * String keys and values for notification handling, plus the id and tag of the app-install
 * notification. Android identifies a posted notification by its tag and id together.
 */
public class NotificationConstants {
	
	// Android Notification constants
	public static final String NOTIFICATION_ID 		= "NOTIFICATION_ID";
	public static final String NOTIFICATION_TAG 	= "NOTIFICATION_TAG";
	public static final String NOTIFICATION_TYPE 	= "NOTIFICATION_TYPE";
	public static final String TYPE_CONTENT 		= "TYPE_CONTENT";
	public static final String TYPE_SHOW 			= "TYPE_SHOW";
	public static final String TYPE_DISMISS 		= "TYPE_DISMISS";
	public static final String TYPE_DELETE 			= "TYPE_DELETE";

	// Notification IDs to use when setting notifications, these values are integers
	public static final int APP_INSTALL_ID			= 30162;

	// Notification TAGS to use when setting notifications
	public static final String APP_INSTALL_TAG		= "com.pelvitec.adclear.appinstall";
}
