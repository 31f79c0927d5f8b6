package com.zalvovex.application;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;

import java.util.Locale;

public class FontsApplication extends Application {

	private static FontsApplication sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// application id and client key come from the manifest's meta-data
		Parse.initialize(this);
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}

	public static FontsApplication getInstance() {
		return sInstance;
	}

	/**
	 * The current locale as Utils.LOCALE writes it: language, then _COUNTRY when there is one.
	 */
	public static String getLocale() {
		Locale locale = Locale.getDefault();
		if ("".equals(locale.getCountry())) {
			return locale.getLanguage();
		}
		return locale.getLanguage() + "_" + locale.getCountry();
	}
}
