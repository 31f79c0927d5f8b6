/*
 * Does its work on a new thread, then stops with this start id, so a later start that arrived
 * meanwhile keeps the service alive. checkFonts first has FontsManager check the local fonts
 * against a scan. It then walks the online fonts for the current locale and queues a hidden
 * download for each sample that has an address but no file.
 */
package com.zalvovex.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.zalvovex.application.FontsApplication;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.Utils;

import java.util.HashMap;

/**
 * Started with the extra FontsService once the font lists are loaded: checks the local fonts
 * against their files, then fetches the missing sample files of the online fonts.
 */
public class FontsService extends Service {

	private static final String SAMPLE_DIR = "zalvovex/download/.sample";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A start without the extra does nothing but return.
		if (intent != null && intent.hasExtra("FontsService")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					checkFonts();
					stopSelf(startId);
				}
			}).start();
		}
		// START_NOT_STICKY means the service is not restarted on its own after being killed.
		return START_NOT_STICKY;
	}

	private void checkFonts() {
		FontsManager fontsManager = FontsManager.getInstance();
		fontsManager.checkLocalFonts(this, fontsManager.getScanLocalFont(this));
		DownloadManager downloadManager = DownloadManager.getInstance(getContentResolver(),
				getPackageName());
		for (HashMap<String, Object> font : fontsManager.getOnlineFonts(this,
				FontsApplication.getLocale())) {
			FontInfo info = (FontInfo) font.get("fontInfo");
			if (info.fontSampleUrl == null || "".equals(info.fontSampleUrl)
					|| Utils.isFileExist(Utils.getFontSamplePath(FontConfig.SDCARD_PATH + SAMPLE_DIR,
							info.fontName))) {
				continue;
			}
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.fontSampleUrl));
			request.setAllowedNetworkTypes(3);
			// The destination is /sdcard/zalvovex/download/.sample/ followed by fontName. Since it
			// does not end with .tmp, DownloadManager.complete records the result as
			// font_sample_path of font info.id.
			request.setDestinationInExternalPublicDir(SAMPLE_DIR, info.fontName);
			request.setDescription("Download");
			// This stores visible=0, so queries limited to the downloads UI leave sample downloads
			// out.
			request.setShowRunningNotification(false);
			downloadManager.enqueue(request, info.id);
		}
	}
}
