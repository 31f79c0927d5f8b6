package com.zalvovex.userdata;

import android.content.Context;
import android.net.Uri;

import com.zalvovex.application.FontsApplication;
import com.zalvovex.config.FontConfig;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.util.Utils;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Looks for a newer version of the app and offers it, or fetches it at once when it is mandatory.
 */
public class UserData {

	private static final UserData sInstance = new UserData();

	public static UserData getInstance() {
		return sInstance;
	}

	public void checkUpdate(int mandatory) {
		checkUpdate(FontConfig.UPDATE_URL, mandatory);
	}

	/**
	 * Reads the update description at url ({"versionCode": .., "name": .., "url": ..}) off the
	 * main thread. A version above this app's is downloaded at once when mandatory is 1, else
	 * offered in a notification.
	 */
	public void checkUpdate(final String url, final int mandatory) {
		final Context context = FontsApplication.getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream input = new URL(url).openStream();
					JSONObject update;
					try {
						update = new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
					} finally {
						input.close();
					}
					if (update.getInt("versionCode") <= Utils.getVersionCode(context)) {
						return;
					}
					if (mandatory == 1) {
						downloadApk(context, update.getString("name"), update.getString("url"));
					} else {
						Utils.showNotification(context, update.getString("name"), update.getString("url"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** Downloads the APK at apkUri into zalvovex/download; it opens in the installer when done. */
	public static void downloadApk(Context context, String apkName, String apkUri) {
		Uri uri = Uri.parse(apkUri);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setAllowedNetworkTypes(3);
		request.setDestinationInExternalPublicDir("zalvovex/download", uri.getLastPathSegment());
		request.setTitle(apkName);
		DownloadManager.getInstance(context.getContentResolver(), context.getPackageName())
				.enqueue(request, -1);
	}
}
