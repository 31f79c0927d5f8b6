/*
 * Backs both tables with one SQLite database, fonts.db, at version 1. Each query, insert, delete,
 * update and openFile first maps its URI to a match code. The table follows from code / 2, and an
 * odd code means a single row is named. Row URIs put an _id condition ahead of the caller's
 * selection and the id ahead of its arguments. Writes notify the table URI and query cursors watch
 * that same URI, so a change to any row refreshes cursors over the whole table.
 */
package com.zalvovex.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the fonts table (FontColumns.Impl.CONTENT_URI) and the downloads table
 * (Downloads.CONTENT_URI), each as a whole or one row by its id, and tells the observers of a
 * table when it changes.
 */
public class FontsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.zalvovex.provider";

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String[] TABLES = { "fonts", "downloads" };

	static {
		for (int i = 0; i < TABLES.length; i++) {
			// Codes come out as fonts 0, fonts/# 1, downloads 2 and downloads/# 3. rowSelection
			// and rowArgs rely on row codes being odd, and openFile relies on downloads rows being
			// 3.
			sMatcher.addURI(AUTHORITY, TABLES[i], i * 2);
			sMatcher.addURI(AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
		}
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "fonts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE fonts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " font_title TEXT, font_name TEXT, locale TEXT, total_bytes INTEGER,"
						+ " price REAL, font_url TEXT, font_path TEXT, download_length INTEGER,"
						+ " font_status INTEGER, font_sample_name TEXT, font_sample_url TEXT,"
						+ " font_sample_path TEXT)");
				db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " font_id INTEGER, uri TEXT, title TEXT, description TEXT, _data TEXT,"
						+ " visible INTEGER, status INTEGER, control INTEGER,"
						+ " total_size INTEGER, bytes_so_far INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int match = sMatcher.match(uri);
		// UriMatcher gives NO_MATCH (-1) for unknown URIs. Without this check, -1 / 2 is 0 in
		// Java, and an unknown URI would reach the fonts table.
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static Uri tableUri(int match) {
		// Always gives the table URI, even for a row code, so notifications and cursor watches
		// share one URI per table.
		return Uri.parse("content://" + AUTHORITY + "/" + TABLES[match / 2]);
	}

	/** Narrows the selection to the row that a row URI names. */
	private static String rowSelection(int match, String selection) {
		if (match % 2 == 0) {
			return selection;
		}
		// For code 3 and selection "font_id=?", the result is "_id=? AND (font_id=?)". The
		// parentheses keep an OR in the caller's selection from escaping the id condition.
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] rowArgs(Uri uri, int match, String[] selectionArgs) {
		if (match % 2 == 0) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private void notifyChange(int match) {
		getContext().getContentResolver().notifyChange(tableUri(match), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = match(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLES[match / 2]);
		Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection,
				rowSelection(match, selection), rowArgs(uri, match, selectionArgs), null, null, sortOrder);
		// Watching the table URI rather than the queried URI lets a row cursor hear changes made
		// through the table URI as well.
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(match));
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		// A row URI inserts into its table too, and its id is not used. The returned URI carries
		// the new id, which DownloadManager.enqueue parses.
		long id = mHelper.getWritableDatabase().insert(TABLES[match / 2], null, values);
		notifyChange(match);
		return ContentUris.withAppendedId(tableUri(match), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().delete(TABLES[match / 2],
				rowSelection(match, selection), rowArgs(uri, match, selectionArgs));
		// Observers are notified even when no row matched.
		notifyChange(match);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().update(TABLES[match / 2], values,
				rowSelection(match, selection), rowArgs(uri, match, selectionArgs));
		notifyChange(match);
		return count;
	}

	/** Opens a finished download's file, so that the package installer can read an APK. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only downloads rows (code 3) have files, and their path comes from the _data column.
		if (match(uri) != 3) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			// _data holds the destination without .tmp, which is the path complete renames the
			// finished file to, so only a finished download opens here.
			return ParcelFileDescriptor.open(new File(cursor.getString(0)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			cursor.close();
		}
	}
}
