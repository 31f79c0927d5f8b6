package com.zalvovex.database;

import android.net.Uri;

public final class Downloads {

	/** The download records of DownloadManager. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + FontsProvider.AUTHORITY + "/downloads");
}
