package com.zalvovex.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.zalvovex.application.FontsApplication;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;
import com.zalvovex.database.Downloads;
import com.zalvovex.database.FontColumns;
import com.zalvovex.util.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads files over HTTP into external storage, one record per download in the downloads
 * table, and loads the font lists of the catalogue into the fonts table.
 */
public class DownloadManager {

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	public static final int CONTROL_RUN = 0;
	public static final int CONTROL_PAUSED = 1;

	private static final String[] COLUMNS = new String[] { "_id", "status", "control",
			"total_size", "bytes_so_far", "_data" };

	/** How often a running transfer reports its progress and looks for pause or removal. */
	private static final long REPORT_MILLIS = 500;

	/** The ids of the downloads whose transfer runs now. */
	private static final Set<Long> sRunning = new HashSet<Long>();

	private final ContentResolver mResolver;

	private DownloadManager(ContentResolver resolver) {
		mResolver = resolver;
	}

	public static DownloadManager getInstance(ContentResolver resolver, String packageName) {
		return new DownloadManager(resolver);
	}

	public static class Query {
		private boolean mOnlyVisible;

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			mOnlyVisible = value;
			return this;
		}
	}

	public static class Request {
		private final Uri mUri;
		private String mDestination;
		private CharSequence mTitle;
		private CharSequence mDescription;
		private boolean mVisible = true;

		public Request(Uri uri) {
			mUri = uri;
		}

		/** The transfer takes whichever network is up, which is what callers ask for (3, both). */
		public Request setAllowedNetworkTypes(int flags) {
			return this;
		}

		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			mDestination = FontConfig.SDCARD_PATH + dirType + File.separator + subPath;
			return this;
		}

		public Request setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Request setDescription(CharSequence description) {
			mDescription = description;
			return this;
		}

		/** A download without a running notification stays out of the downloads UI too. */
		public Request setShowRunningNotification(boolean show) {
			mVisible = show;
			return this;
		}
	}

	/**
	 * Records the download for the font fontId (-1 for none) and starts its transfer.
	 */
	public long enqueue(Request request, int fontId) {
		ContentValues values = new ContentValues();
		values.put("font_id", fontId);
		values.put("uri", request.mUri.toString());
		values.put("title", request.mTitle == null ? null : request.mTitle.toString());
		values.put("description", request.mDescription == null ? null : request.mDescription.toString());
		values.put("_data", request.mDestination);
		values.put("visible", request.mVisible ? 1 : 0);
		values.put("status", STATUS_PENDING);
		values.put("control", CONTROL_RUN);
		values.put("total_size", -1);
		values.put("bytes_so_far", 0);
		long id = ContentUris.parseId(mResolver.insert(Downloads.CONTENT_URI, values));
		start(id);
		return id;
	}

	/** The downloads of the font fontId, the newest first. */
	public Cursor query(Query query, int fontId) {
		String selection = query.mOnlyVisible ? "font_id=? AND visible=1" : "font_id=?";
		return mResolver.query(Downloads.CONTENT_URI, COLUMNS, selection,
				new String[] { String.valueOf(fontId) }, "_id DESC");
	}

	public void pauseDownload(int fontId, long id) {
		setControl(fontId, id, CONTROL_PAUSED, STATUS_PAUSED);
	}

	public void resumeDownload(int fontId, long id) {
		if (setControl(fontId, id, CONTROL_RUN, STATUS_RUNNING) > 0) {
			start(id);
		}
	}

	private int setControl(int fontId, long id, int control, int status) {
		ContentValues values = new ContentValues();
		values.put("control", control);
		values.put("status", status);
		return mResolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), values,
				"font_id=?", new String[] { String.valueOf(fontId) });
	}

	/**
	 * The file that a transfer writes: the destination when it ends with .tmp, else the
	 * destination with .tmp added, so that no half file ever stands under a final name.
	 */
	private static File partFile(String destination) {
		return new File(destination.endsWith(".tmp") ? destination : destination + ".tmp");
	}

	/** Removes the download's record and its partial file; a running transfer stops. */
	public void markRowDeleted(int fontId, long id) {
		Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
		String[] args = new String[] { String.valueOf(fontId) };
		Cursor cursor = mResolver.query(row, new String[] { "_data" }, "font_id=?", args, null);
		if (cursor.moveToFirst()) {
			mResolver.delete(row, "font_id=?", args);
			partFile(cursor.getString(0)).delete();
		}
		cursor.close();
	}

	private void start(final long id) {
		synchronized (sRunning) {
			if (!sRunning.add(id)) {
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				transfer(id);
			}
		}).start();
	}

	private void transfer(long id) {
		Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
		Cursor cursor = mResolver.query(row, new String[] { "uri", "_data", "font_id" }, null,
				null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			synchronized (sRunning) {
				sRunning.remove(id);
			}
			return;
		}
		String url = cursor.getString(0);
		String destination = cursor.getString(1);
		File file = partFile(destination);
		int fontId = cursor.getInt(2);
		cursor.close();

		boolean success = false;
		try {
			if (!fetch(row, id, url, file)) {
				return;
			}
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (sRunning) {
			sRunning.remove(id);
		}
		ContentValues values = new ContentValues();
		values.put("status", success ? STATUS_SUCCESSFUL : STATUS_FAILED);
		mResolver.update(row, values, null, null);
		if (success) {
			complete(id, fontId, destination);
		}
	}

	/**
	 * Fetches url into file, going on after what the file already holds. Returns false when the
	 * download was paused or removed on the way.
	 */
	private boolean fetch(Uri row, long id, String url, File file) throws IOException {
		long done = file.length();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (done > 0) {
			connection.setRequestProperty("Range", "bytes=" + done + "-");
		}
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
			throw new IOException(url + ": HTTP " + code);
		}
		if (code == HttpURLConnection.HTTP_OK) {
			done = 0;
		}
		int length = connection.getContentLength();
		long total = length < 0 ? -1 : done + length;
		file.getParentFile().mkdirs();
		InputStream input = connection.getInputStream();
		OutputStream output = new FileOutputStream(file, done > 0);
		boolean wanted = true;
		try {
			report(row, STATUS_RUNNING, total, done);
			byte[] buffer = new byte[8192];
			long reported = System.currentTimeMillis();
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
				done += read;
				if (System.currentTimeMillis() - reported >= REPORT_MILLIS) {
					wanted = stillWanted(row, id, file);
					if (!wanted) {
						break;
					}
					report(row, STATUS_RUNNING, total, done);
					reported = System.currentTimeMillis();
				}
			}
		} finally {
			output.close();
			input.close();
		}
		if (wanted) {
			wanted = stillWanted(row, id, file);
		}
		report(row, wanted ? STATUS_RUNNING : STATUS_PAUSED, wanted ? done : total, done);
		return wanted;
	}

	private void report(Uri row, int status, long total, long done) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("total_size", total);
		values.put("bytes_so_far", done);
		mResolver.update(row, values, "control=?", new String[] { String.valueOf(
				status == STATUS_PAUSED ? CONTROL_PAUSED : CONTROL_RUN) });
	}

	/**
	 * Whether the transfer goes on: a paused download ends it, a removed one ends it and loses
	 * its file.
	 */
	private boolean stillWanted(Uri row, long id, File file) {
		synchronized (sRunning) {
			Cursor cursor = mResolver.query(row, new String[] { "control" }, null, null, null);
			boolean exists = cursor.moveToFirst();
			boolean wanted = exists && cursor.getInt(0) == CONTROL_RUN;
			cursor.close();
			if (!exists) {
				file.delete();
			}
			if (!wanted) {
				sRunning.remove(id);
			}
			return wanted;
		}
	}

	/**
	 * The finished file loses its .tmp. A font (asked for as name.tmp) becomes local, a sample is
	 * recorded with its font, an APK opens in the package installer.
	 */
	private void complete(long id, int fontId, String destination) {
		File file = partFile(destination);
		File done = new File(file.getPath().substring(0, file.getPath().length() - 4));
		file.renameTo(done);
		ContentValues values = new ContentValues();
		if (done.getName().endsWith(".apk")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(ContentUris.withAppendedId(Downloads.CONTENT_URI, id),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			FontsApplication.getInstance().startActivity(intent);
			return;
		} else if (destination.endsWith(".tmp")) {
			values.put("font_status", 4);
			values.put("font_path", done.getPath());
		} else {
			values.put("font_sample_path", done.getPath());
		}
		mResolver.update(ContentUris.withAppendedId(FontColumns.Impl.CONTENT_URI, fontId), values,
				null, null);
	}

	/** Stores the bundled font list, then scans the local fonts. */
	public void setDefaultData(Context context, int rawId) {
		loadFontList(context, null, rawId);
	}

	/**
	 * Stores the font list at url and its version as xml_version, then scans the local fonts. A
	 * list that can't be had or read changes nothing.
	 */
	public void setOnlineData(Context context, String url) {
		loadFontList(context, url, 0);
	}

	/** Off the main thread: stores the list at url, or else the raw resource rawId, then scans. */
	private void loadFontList(final Context context, final String url, final int rawId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream input = url == null ? context.getResources().openRawResource(rawId)
							: new URL(url).openStream();
					try {
						int version = storeFonts(context, input);
						if (url != null) {
							Utils.setSharedPreferences(context, "xml_version", version);
						}
					} finally {
						input.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				FontsManager.getInstance().insertSDCardFonts(context);
			}
		}).start();
	}

	/**
	 * Reads a whole font list, then stores its fonts whose titles are not in the table yet, as
	 * online fonts (status 1). Returns the list's version.
	 */
	private static int storeFonts(Context context, InputStream input) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, "UTF-8");
		int version = 0;
		List<FontInfo> fonts = new ArrayList<FontInfo>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
				.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("fonts".equals(parser.getName())) {
				version = Integer.parseInt(parser.getAttributeValue(null, "version"));
			} else if ("font".equals(parser.getName())) {
				FontInfo info = new FontInfo();
				info.fontTitle = parser.getAttributeValue(null, "title");
				info.fontName = parser.getAttributeValue(null, "name");
				info.totalBytes = Integer.parseInt(parser.getAttributeValue(null, "size"));
				info.price = Float.parseFloat(parser.getAttributeValue(null, "price"));
				info.locale = parser.getAttributeValue(null, "locale");
				info.fontUrl = parser.getAttributeValue(null, "url");
				info.fontSampleUrl = parser.getAttributeValue(null, "sample_url");
				info.fontPath = "";
				info.fontStatus = 1;
				fonts.add(info);
			}
		}
		FontsManager manager = FontsManager.getInstance();
		for (FontInfo info : fonts) {
			if (manager.queryFontExistForDatabase(context, info) == -1) {
				manager.insertFont(context, info);
			}
		}
		return version;
	}
}
