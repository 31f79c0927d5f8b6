package com.zalvovex.database;

import android.net.Uri;

public final class FontColumns {

	public static final class Impl {
		/** The fonts table, with the columns of FontsManager.PROJECTION. */
		public static final Uri CONTENT_URI = Uri.parse("content://" + FontsProvider.AUTHORITY + "/fonts");
	}
}
