package com.zalvovex.config;

public class FontConfig {

	/** External storage; ends with a slash so that relative folders can follow it. */
	public static final String SDCARD_PATH = "/sdcard/";

	/** Where the default and default-fallback links live, and where SD-card fonts are copied. */
	public static final String LOCAL_DATA_FONTS = "/data/fonts";

	public static final String LOCAL_SYSTEM_FREE = "/system/fonts/free";

	public static final String LOCAL_DATA_FREE = "/data/fonts/free";

	public static final String LOCAL_SYSTEM_PAY = "/system/fonts/pay";

	public static final String LOCAL_DATA_PAY = "/data/fonts/pay";

	/** The update description that UserData.checkUpdate reads when a push gives no address. */
	public static final String UPDATE_URL = "https://fonts-data.example/update.json";
}
