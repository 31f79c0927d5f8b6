/*
 * Shared int codes and JSON key and action strings for push handling. ParsePushReceiver compares
 * the zalvovex_action value with the action strings, maps them to the PUSH_UPGRADE and
 * PUSH_UPDATE_XML codes it passes to showPushMessage, and reads payload fields by these keys.
 */
package com.zalvovex.parsepush;

public class PushInfo {
	/* push app */
	public static final int PUSH_APP = 0x0104;
	public static final String PUSH_APP_ACTION_NAME = "zalvovex_push_app";
	public static final String PUSH_APP_NAME = "zalvovex_push_app_name";
	public static final String PUSH_APP_SIZE = "zalvovex_push_app_size";
	public static final String PUSH_APP_URI = "zalvovex_push_app_uri";

	/* upgrade */
	public static final int PUSH_UPGRADE = 0x0105;
	
	/* update xml */
	public static final int PUSH_UPDATE_XML = 0x0106;

	/* upgrade action */
	public static final String PUSH_UPGRADE_ACTION = "upgrade";
	
	public static final String PUSH_UPGRADE_ACTION_OPERATORS = "operators";

	public static final String PUSH_UPGRADE_ACTION_LOCAL = "local";
	
	public static final String PUSH_UPGRADE_ACTION_LANGUAGE = "language";
	
	public static final String PUSH_UPGRADE_ACTION_CHANNEL = "channel";
	
	public static final String PUSH_UPGRADE_ACTION_MANDATORY = "mandatory";
	
	public static final String PUSH_UPGRADE_ACTION_URL = "url";

	public static final String PUSH_UPGRADE_ACTION_ID = "id";
	
	/* update xml action */
	public static final String PUSH_UPDATE_XML_ACTION = "update_xml";
	
	/**
	 * Same key as PUSH_UPGRADE_ACTION_URL, so both actions read their url from one field.
	 */
	public static final String PUSH_UPDATE_XML_URL = "url";
	
	public static final String PUSH_SHOW_BUY_FONTS = "show";
}
