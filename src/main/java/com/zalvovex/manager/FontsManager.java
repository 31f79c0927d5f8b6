/*
 * Keeps a content-provider table of font records in step with the .ttf files found on the device,
 * and serves filtered font lists from that table. Scanning flows from scanLocalFonts (file names
 * per directory) to getScanLocalFont (one FontInfo per file, with price, status and title) and
 * then into insertSDCardFonts or checkLocalFonts, which insert new rows or update rows matched by
 * title, or by path for the default font. Reads are split on font_status: rows at 4 or above with
 * a non-empty path come back from getLocalFonts, and rows below 4 with an empty path come back
 * from getOnlineFonts, both filtered by locale. A single shared instance and one lock object
 * serialise most provider access, and the listener is told when insertSDCardFonts finishes.
 */
package com.zalvovex.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalvovex.R;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;
import com.zalvovex.database.FontColumns;
import com.zalvovex.util.ShellUtils;
import com.zalvovex.util.TTFParser;
import com.zalvovex.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Clients reach this class only through getInstance, because the constructor is private.
 */
public class FontsManager {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static FontsManager sInstance = new FontsManager();
	/**
	 * Only loadComplete invokes this listener. While it is null, finishing a scan notifies nobody.
	 */
	public LoadingFontsListener mLoadingFontsListener;
	/**
	 * Guards most provider reads and writes. Java monitors are reentrant, so checkLocalFonts can
	 * call queryFontExistForDatabase and updateFont while holding it without deadlocking.
	 * deleteFont, insertFont, insertSDCardFonts' own inserts and getLocalFontForDatabase run
	 * without it.
	 */
	private final Object mLock = new Object();
	/**
	 * Every reader looks columns up by name with getColumnIndex, so the index comments are
	 * informative only and reordering the array changes no result.
	 */
	public static final String[] PROJECTION = new String[] { "_id",// 0
			"font_title",// 1
			"font_name",// 2
			"locale",// 3
			"total_bytes",// 4
			"price",// 5
			"font_url",// 6
			"font_path",// 7
			"download_length",// 8
			"font_status",// 9
			"font_sample_name",// 10
			"font_sample_url",// 11
			"font_sample_path",// 12
	};

	private FontsManager() {
	}

	public static FontsManager getInstance() {
		return sInstance;
	}

	public interface LoadingFontsListener {
		public void loadComplete();
	}

	/**
	 * Always returns a new FontInfo. When no row has this id, its fields keep their defaults. The
	 * locale column is fetched but never copied into the result.
	 */
	public FontInfo getFontInfo(Context context, int id) {
		synchronized (mLock) {
			FontInfo fontInfo = new FontInfo();
			Cursor cursor = context.getContentResolver().query(
					FontColumns.Impl.CONTENT_URI, PROJECTION, "_id=" + id,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Only the first matching row is read.
					if (cursor.moveToNext()) {
						int fontId = cursor.getInt(cursor.getColumnIndex("_id"));
						String fontTitle = cursor.getString(cursor
								.getColumnIndex("font_title"));
						String fontName = cursor.getString(cursor
								.getColumnIndex("font_name"));
						int totalBytes = cursor.getInt(cursor
								.getColumnIndex("total_bytes"));
						int price = cursor.getInt(cursor.getColumnIndex("price"));
						String fontUrl = cursor.getString(cursor
								.getColumnIndex("font_url"));
						String fontPath = cursor.getString(cursor
								.getColumnIndex("font_path"));
						int downloadLength = cursor.getInt(cursor
								.getColumnIndex("download_length"));
						int fontStatus = cursor.getInt(cursor
								.getColumnIndex("font_status"));
						String fontSampleName = cursor.getString(cursor
								.getColumnIndex("font_sample_name"));
						String fontSampleUrl = cursor.getString(cursor
								.getColumnIndex("font_sample_url"));
						String fontSamplePath = cursor.getString(cursor
								.getColumnIndex("font_sample_path"));

						fontInfo.id = fontId;
						fontInfo.fontTitle = fontTitle;
						fontInfo.fontName = fontName;
						fontInfo.totalBytes = totalBytes;
						fontInfo.price = price;
						fontInfo.fontUrl = fontUrl;
						fontInfo.fontPath = fontPath;
						fontInfo.downloadLength = downloadLength;
						fontInfo.fontStatus = fontStatus;
						fontInfo.fontSampleName = fontSampleName;
						fontInfo.fontSampleUrl = fontSampleUrl;
						fontInfo.fontSamplePath = fontSamplePath;
					}
				}
			}
			// The cursor is closed whether or not a row was found.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			return fontInfo;
		}
	}

	public void setLoadingFontsListener(LoadingFontsListener loadingFontsListener) {
		mLoadingFontsListener = loadingFontsListener;
	}

	/**
	 * Runs three steps in order: scan the font directories, insert or refresh one row per scanned
	 * file, then store the download folder size and notify the listener. The lock is held only
	 * inside the lookup and update helpers, not around the whole loop.
	 */
	public void insertSDCardFonts(Context context) {

		ArrayList<FontInfo> sdcardFonts = getScanLocalFont(context);

		ContentValues values = null;
		int id = -1;
		for (FontInfo fontInfo : sdcardFonts) {
			// -1 means no row matched, by title or by path for the default font.
			id = queryFontExistForDatabase(context, fontInfo);
			if (id == -1) {
				values = new ContentValues();
				values.put("font_title", fontInfo.fontTitle);
				values.put("font_name", fontInfo.fontName);
				values.put("total_bytes", fontInfo.totalBytes);
				values.put("price", fontInfo.price);
				if (fontInfo.fontUrl != null) {
					values.put("font_url", fontInfo.fontUrl);
				}
				values.put("font_path", fontInfo.fontPath);
				values.put("download_length", fontInfo.downloadLength);
				values.put("font_status", fontInfo.fontStatus);
				values.put("font_sample_name", fontInfo.fontSampleName);
				if (fontInfo.fontSampleUrl != null) {
					values.put("font_sample_url", fontInfo.fontSampleUrl);
				}
				values.put("font_sample_path", fontInfo.fontSamplePath);
				// Locale fallback: a title made only of CJK ideographs, such as a two-character
				// Chinese name, becomes "zh_CN". Any other title leaves locale as it was, null or
				// empty, and that value is still written.
				if (fontInfo.locale != null && !"".equals(fontInfo.locale)) {
					values.put("locale", fontInfo.locale);
				} else {
					if (fontInfo.fontTitle != null && fontInfo.fontTitle.matches("[\\u4e00-\\u9fbf]+")) {
						fontInfo.locale = "zh_CN";
					}
					values.put("locale", fontInfo.locale);
				}
				context.getContentResolver().insert(FontColumns.Impl.CONTENT_URI, values);
			} else {
				// For a file that already has a row, only path, name and status are refreshed, so
				// the stored title, price and locale survive a rescan.
				values = new ContentValues();
				values.put("font_path", fontInfo.fontPath);
				values.put("font_name", fontInfo.fontName);
				values.put("font_status", fontInfo.fontStatus);
				updateFont(context, values, id);
			}
		}

		// Only direct entries of the download/fonts folder are summed, with no recursion. A total
		// of 0 is stored when the folder does not exist.
		String sdcardFontPath = FontConfig.SDCARD_PATH + "zalvovex/download/fonts";
		File file = new File(sdcardFontPath);
		long localSize = 0;
		if (file.isDirectory()) {
			File[] listFiles = file.listFiles();
			for (File localfile : listFiles) {
				localSize += localfile.length();
			}
		}
		Utils.setSharedPreferences(context, "local_size", localSize);
		// The listener runs synchronously on the calling thread, after the size has been saved.
		loadComplete();
	}

	public void loadComplete() {
		if (mLoadingFontsListener != null) {
			mLoadingFontsListener.loadComplete();
		}
	}

	/**
	 * The row is addressed by appending its id to CONTENT_URI, so no selection is passed.
	 */
	public void updateFont(Context context, ContentValues values, int id) {
		synchronized (mLock) {
			Uri fontUri = ContentUris.withAppendedId(FontColumns.Impl.CONTENT_URI, id);
			context.getContentResolver().update(fontUri, values, null, null);
		}
	}

	/**
	 * 根据ID删除字体到数据库
	 */
	public void deleteFont(Context context, int id) {
		// Unlike updateFont, this delete does not take mLock.
		Uri deleteUri = ContentUris.withAppendedId(FontColumns.Impl.CONTENT_URI, id);
		context.getContentResolver().delete(deleteUri, null, null);
	}

	/**
	 * 根据FontTitle查询数据库字体是否在
	 */
	public int queryFontExistForDatabase(Context context, FontInfo fontInfo) {
		synchronized (mLock) {
			int id = -1;
			// Rows are matched by title by default. The default system font is matched by path
			// instead, because getFontTitle gives it a title from a string resource rather than
			// from the file.
			String whereClause = "font_title=?";
			String[] selectionArgs = new String[] { fontInfo.fontTitle };
			// fontPath must not be null here. Every FontInfo built by getScanLocalFont sets it.
			if (fontInfo.fontPath.equals("/system/fonts/DroidSansFallback.ttf")) {
				whereClause = "font_path=?";
				selectionArgs = new String[] { fontInfo.fontPath };
			}
			Cursor cursor = context.getContentResolver().query(
					FontColumns.Impl.CONTENT_URI, PROJECTION, whereClause, selectionArgs, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// If several rows share the title, the first row the provider returns wins.
					if (cursor.moveToFirst()) {
						id = cursor.getInt(cursor.getColumnIndex("_id"));
					}
				}
				cursor.close();
			}
			return id;
		}
	}

	/**
	 * 根据FontName和FontTitle查询数据库字体是否在
	 */
	public int queryFontExistForDatabase(Context context, String fontName, String fontTitle) {
		// Matches on font_name, adding font_title only when a title is given. For example,
		// ("a.ttf", null) queries "font_name=?" with one argument, while ("a.ttf", "A") queries
		// "font_name=? AND font_title=?".
		synchronized (mLock) {
			int id = -1;
			String whereClause = "font_name=?";
			String[] selectionArgs = new String[] { fontName };
			if (null != fontTitle) {
				whereClause += (" AND " + "font_title=?");
				selectionArgs = new String[] { fontName, fontTitle };
			}
			Cursor cursor = context.getContentResolver().query(
					FontColumns.Impl.CONTENT_URI, PROJECTION, whereClause, selectionArgs, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						id = cursor.getInt(cursor.getColumnIndex("_id"));
					}
				}
				cursor.close();
			}
			return id;
		}
	}

	/**
	 * 
	 * 同步扫描到的字体与数据库记录
	 */
	public void checkLocalFonts(Context context, ArrayList<FontInfo> localFonts) {
		// Two passes under the lock. The first upserts each scanned font. The second revisits
		// every row with status 4 or above, and for any row whose file has vanished it resets the
		// row and marks its download record deleted.
		synchronized (mLock) {
			ContentValues values = null;
			int id = -1;
			for (FontInfo fontInfo : localFonts) {
				id = queryFontExistForDatabase(context, fontInfo);
				// Any id of 0 or below, including the -1 for no match, takes the insert branch.
				if (id > 0) {
					// 更新数据库已安装字体信息
					values = new ContentValues();
					values.put("font_title", fontInfo.fontTitle);
					values.put("font_name", fontInfo.fontName);
					values.put("total_bytes", fontInfo.totalBytes);
					values.put("price", fontInfo.price);
					if (fontInfo.fontUrl != null) {
						values.put("font_url", fontInfo.fontUrl);
					}
					// Null url, path and sample url are left out, so an update never blanks those
					// columns. The insert branch below writes them even when null.
					if (fontInfo.fontPath != null) {
						values.put("font_path", fontInfo.fontPath);
					}
					values.put("download_length", fontInfo.downloadLength);
					values.put("font_status", fontInfo.fontStatus);
					values.put("font_sample_name", fontInfo.fontSampleName);
					if (fontInfo.fontSampleUrl != null) {
						values.put("font_sample_url", fontInfo.fontSampleUrl);
					}
					values.put("font_sample_path", fontInfo.fontSamplePath);
					// Unlike insertSDCardFonts, locale is written only when it is set or derived
					// from a CJK title, so an existing locale column is otherwise kept.
					if (fontInfo.locale != null && !"".equals(fontInfo.locale)) {
						values.put("locale", fontInfo.locale);
					} else {
						if (fontInfo.fontTitle != null
								&& fontInfo.fontTitle.matches("[\\u4e00-\\u9fbf]+")) {
							fontInfo.locale = "zh_CN";
							values.put("locale", fontInfo.locale);
						}
					}

					// The update is skipped when some row already has the same title, path and
					// status. For example, rescanning "Foo" at the same path with status 4 writes
					// nothing, even if its price or size changed.
					String where = "font_title = ? AND font_path = ? AND font_status = ?";
					String[] args = { fontInfo.fontTitle, fontInfo.fontPath,
							String.valueOf(fontInfo.fontStatus) };
					Cursor c = context.getContentResolver().query(
							FontColumns.Impl.CONTENT_URI, PROJECTION, where, args, null);
					if (!c.moveToFirst()) {
						updateFont(context, values, id);
					}
					if (c != null) {
						c.close();
						c = null;
					}
				} else {
					// 添加扫描到的字体信息到数据库
					values = new ContentValues();
					values.put("font_title", fontInfo.fontTitle);
					values.put("font_name", fontInfo.fontName);
					values.put("total_bytes", fontInfo.totalBytes);
					values.put("price", fontInfo.price);
					values.put("font_url", fontInfo.fontUrl);
					values.put("font_path", fontInfo.fontPath);
					values.put("download_length", fontInfo.downloadLength);
					values.put("font_status", fontInfo.fontStatus);
					values.put("font_sample_name", fontInfo.fontSampleName);
					values.put("font_sample_url", fontInfo.fontSampleUrl);
					values.put("font_sample_path", fontInfo.fontSamplePath);
					if (fontInfo.locale != null && !"".equals(fontInfo.locale)) {
						values.put("locale", fontInfo.locale);
					} else {
						if (fontInfo.fontTitle != null
								&& fontInfo.fontTitle.matches("[\\u4e00-\\u9fbf]+")) {
							fontInfo.locale = "zh_CN";
							values.put("locale", fontInfo.locale);
						}
					}
					context.getContentResolver().insert(FontColumns.Impl.CONTENT_URI, values);
				}
			}

			// Re-read after the first pass, so rows inserted just above are checked too.
			ArrayList<FontInfo> localDatabaseFonts = getLocalFontForDatabase(context);
			for (FontInfo fontInfo : localDatabaseFonts) {
				if (!Utils.isFileExist(fontInfo.fontPath)) {
					// The row id is found again through the title, or path, match rather than
					// taken from fontInfo.id.
					id = queryFontExistForDatabase(context, fontInfo);
					if (id > 0) {
						values = new ContentValues();
						// Status 1 with an empty path moves the row out of getLocalFonts' set
						// (status 4 or above, non-empty path) and into the set getOnlineFonts
						// returns (status below 4, empty path).
						values.put("font_status", 1);
						values.put("font_path", "");
						updateFont(context, values, id);
						// 本地文件已不存在，删除对应的下载记录
						DownloadManager.Query query = new DownloadManager.Query()
								.setOnlyIncludeVisibleInDownloadsUi(true);
						DownloadManager downloadManager = DownloadManager.getInstance(
								context.getContentResolver(), context.getPackageName());
						// The download query is keyed by the font's row id. Only the first
						// returned download row's _id is passed to markRowDeleted.
						Cursor cur = downloadManager.query(query, fontInfo.id);

						if (cur != null) {
							if (cur.moveToNext()) {
								final int mappingId = cur.getInt(cur.getColumnIndex("_id"));

								downloadManager.markRowDeleted(fontInfo.id, mappingId);
							}
							cur.close();
							cur = null;
						}
					}
				}
			}
		}

	}

	/**
	 * 
	 * 读取已安装的字体信息
	 */
	public ArrayList<FontInfo> getLocalFontForDatabase(Context context) {
		// Returns every row with status 4 or above, including rows with an empty path, without
		// taking mLock. Locale is not read.
		ArrayList<FontInfo> groupFonts = new ArrayList<FontInfo>();
		FontInfo fontInfo = null;
		String whereClause = "font_status >= 4";
		Cursor cursor = context.getContentResolver().query(FontColumns.Impl.CONTENT_URI,
				PROJECTION, whereClause, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				fontInfo = new FontInfo();
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String fontTitle = cursor.getString(cursor
						.getColumnIndex("font_title"));
				String fontName = cursor.getString(cursor
						.getColumnIndex("font_name"));
				int totalBytes = cursor.getInt(cursor.getColumnIndex("total_bytes"));
				int price = cursor.getInt(cursor.getColumnIndex("price"));
				String fontUrl = cursor.getString(cursor.getColumnIndex("font_url"));
				String fontPath = cursor.getString(cursor
						.getColumnIndex("font_path"));
				int downloadLength = cursor.getInt(cursor
						.getColumnIndex("download_length"));
				int fontStatus = cursor
						.getInt(cursor.getColumnIndex("font_status"));
				String fontSampleName = cursor.getString(cursor
						.getColumnIndex("font_sample_name"));
				String fontSampleUrl = cursor.getString(cursor
						.getColumnIndex("font_sample_url"));
				String fontSamplePath = cursor.getString(cursor
						.getColumnIndex("font_sample_path"));

				fontInfo.id = id;
				fontInfo.fontTitle = fontTitle;
				fontInfo.fontName = fontName;
				fontInfo.totalBytes = totalBytes;
				fontInfo.price = price;
				fontInfo.fontUrl = fontUrl;
				fontInfo.fontPath = fontPath;
				fontInfo.downloadLength = downloadLength;
				fontInfo.fontStatus = fontStatus;
				fontInfo.fontSampleName = fontSampleName;
				fontInfo.fontSampleUrl = fontSampleUrl;
				fontInfo.fontSamplePath = fontSamplePath;

				groupFonts.add(fontInfo);
			}
			cursor.close();
			cursor = null;
		}
		return groupFonts;
	}

	/**
	 * 
	 * 获取目录内的ttf字体文件名
	 */
	private HashMap<String, ArrayList<String>> getFilesName(String dirPath) {
		// Returns null when checkDir yields no directory. It returns an empty map when listing
		// fails. Otherwise it returns one entry mapping dirPath to the .ttf file names directly
		// inside it.
		HashMap<String, ArrayList<String>> systemAllFont = null;
		File file = Utils.checkDir(dirPath);
		ArrayList<String> fonts = null;

		if (file != null) {

			// Any path containing "system" triggers a shell remount first. Permissions on the
			// directory and its files are then set through the shell before listing.
			if (dirPath.contains("system")) {
				ShellUtils.send("mount -o remount rw /system");
			}
			ShellUtils.send("chmod 755 " + dirPath + ";chmod 644 " + dirPath + "/*");

			systemAllFont = new HashMap<String, ArrayList<String>>();

			fonts = new ArrayList<String>();
			File[] fontsfiles = file.listFiles();
			if (fontsfiles != null) {
				File font = null;
				for (int j = 0; j < fontsfiles.length; j++) {
					font = fontsfiles[j];
					if (font.isFile()) {
						// The match is case-sensitive, so ".TTF" files are skipped, and
						// subdirectories are not searched.
						if (font.getName().endsWith(".ttf")) {
							fonts.add(fontsfiles[j].getName());
						}
					}
				}
				systemAllFont.put(dirPath, fonts);
			}
		}
		return systemAllFont;
	}

	/**
	 * A fixed entry, so the default system font is always part of the scan without listing
	 * /system/fonts.
	 */
	private HashMap<String, ArrayList<String>> getDefaultFont() {

		HashMap<String, ArrayList<String>> systemDefaultFont = new HashMap<String, ArrayList<String>>();
		ArrayList<String> fonts = new ArrayList<String>();
		fonts.add("DroidSansFallback.ttf");
		systemDefaultFont.put("/system/fonts", fonts);
		return systemDefaultFont;
	}

	/**
	 * 获取系统字体信息
	 */
	public ArrayList<FontInfo> getScanLocalFont(Context context) {
		// Builds one FontInfo per scanned file. Its price and status depend on the directory key,
		// its size and path come from the file, and its title comes from the font itself.
		FontInfo fontInfo = null;
		HashMap<String, ArrayList<String>> files = scanLocalFonts(); // 文件

		ArrayList<FontInfo> localfonts = new ArrayList<FontInfo>();
		Iterator<Map.Entry<String, ArrayList<String>>> iter = files.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<String>> entry = iter.next();
			String innerpath = entry.getKey();
			List<String> fontnames = entry.getValue();
			for (String fontname : fontnames) {
				fontInfo = new FontInfo();
				// Checks run in order and the first match wins. Any directory containing "pay"
				// gets price 2.00 and status 2, even if it also matches a later case. All other
				// cases give price 0 and status 4.
				if (innerpath.contains("pay")) {
					fontInfo.price = 2.00f;
					fontInfo.fontStatus = 2;
				} else if (innerpath.equals(FontConfig.SDCARD_PATH + "zalvovex/download")) {
					fontInfo.price = 0f;
					fontInfo.fontStatus = 4;
				} else if (innerpath.equals("/system/fonts") && fontname.equals("DroidSansFallback.ttf")) {
					fontInfo.price = 0f;
					fontInfo.fontStatus = 4;
					fontInfo.locale = "All";
				} else if (innerpath.contains("free")) {
					fontInfo.price = 0f;
					fontInfo.fontStatus = 4;
					fontInfo.locale = "zh_CN";
				} else {
					fontInfo.price = 0f;
					fontInfo.fontStatus = 4;
				}

				fontInfo.totalBytes = (int) new File(innerpath + File.separator + fontname)
						.length();
				fontInfo.fontPath = innerpath + File.separator + fontname;
				fontInfo.fontName = fontname;

				// 获取字体名称
				String fontTitle = getFontTitle(innerpath + File.separator + fontname, context);
				// When parsing fails, getFontTitle returns "", so the file name becomes the title.
				// A file "Foo.ttf" with an unreadable name table is titled "Foo.ttf".
				if (fontTitle == null || fontTitle.equals("")) {
					fontInfo.fontTitle = fontname;
				} else {
					fontInfo.fontTitle = fontTitle;
				}
				localfonts.add(fontInfo);
			}
		}
		return localfonts;
	}

	/**
	 * 读取本地字体名称
	 * 
	 * @param path
	 *            字体路径
	 * @return String 字体名称
	 */
	public static String getFontTitle(String path, Context context) {
		// The default system font is titled from a string resource. Other paths are parsed as TTF
		// files. An IOException is printed and turned into "", which getScanLocalFont then
		// replaces with the file name.
		String fontTitle;
		if (path.equals("/system/fonts/DroidSansFallback.ttf")) {
			fontTitle = context.getResources().getString(R.string.default_font);
		} else {
			TTFParser parser = new TTFParser(); // TTF 解析类
			try {
				parser.parse(path);
				fontTitle = parser.getFontName();
			} catch (IOException e) {
				e.printStackTrace();
				fontTitle = "";
			}
		}
		return fontTitle;
	}

	/**
	 * 扫描系统内的所所有字体文件
	 * 
	 * @return 字体文集集合
	 */

	public HashMap<String, ArrayList<String>> scanLocalFonts() {
		// Each source contributes at most one key, its directory path. putAll lets a later source
		// replace an earlier one with the same key, so the fixed default entry survives only if no
		// scanned directory has the key /system/fonts.
		HashMap<String, ArrayList<String>> defaultFont = this.getDefaultFont();
		HashMap<String, ArrayList<String>> files = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<String>> sdfiles = this.getFilesName(FontConfig.SDCARD_PATH
				+ "zalvovex/download/fonts");
		HashMap<String, ArrayList<String>> oldsdfiles = this.getFilesName(FontConfig.SDCARD_PATH
				+ "zalvovex/download");
		HashMap<String, ArrayList<String>> sysfreefiles = this.getFilesName(FontConfig.LOCAL_SYSTEM_FREE);
		HashMap<String, ArrayList<String>> datafreefiles = this.getFilesName(FontConfig.LOCAL_DATA_FREE);
		HashMap<String, ArrayList<String>> syspayfiles = this.getFilesName(FontConfig.LOCAL_SYSTEM_PAY);
		HashMap<String, ArrayList<String>> datapayfiles = this.getFilesName(FontConfig.LOCAL_DATA_PAY);

		// Sources are skipped when null (directory missing) or empty (listing failed).
		if (defaultFont != null && defaultFont.size() != 0) {
			files.putAll(defaultFont);
		}
		if (sdfiles != null && sdfiles.size() != 0) {
			files.putAll(sdfiles);
		}
		if (oldsdfiles != null && oldsdfiles.size() != 0) {
			files.putAll(oldsdfiles);
		}
		if (datafreefiles != null && datafreefiles.size() != 0) {
			files.putAll(datafreefiles);
		}
		if (sysfreefiles != null && sysfreefiles.size() != 0) {
			files.putAll(sysfreefiles);
		}
		if (syspayfiles != null && syspayfiles.size() != 0) {
			files.putAll(syspayfiles);
		}
		if (datapayfiles != null && datapayfiles.size() != 0) {
			files.putAll(datapayfiles);
		}
		return files;
	}

	/**
	 * 插入数据
	 */
	public void insertFont(Context context, FontInfo fontInfo) {
		// Writes every column, including nulls and the locale that the readers filter on. It runs
		// no duplicate check and does not take mLock.
		ContentValues values = new ContentValues();
		values.put("font_title", fontInfo.fontTitle);
		values.put("font_name", fontInfo.fontName);
		values.put("total_bytes", fontInfo.totalBytes);
		values.put("price", fontInfo.price);
		values.put("font_url", fontInfo.fontUrl);
		values.put("font_path", fontInfo.fontPath);
		values.put("download_length", fontInfo.downloadLength);
		values.put("font_status", fontInfo.fontStatus);
		values.put("font_sample_name", fontInfo.fontSampleName);
		values.put("font_sample_url", fontInfo.fontSampleUrl);
		values.put("font_sample_path", fontInfo.fontSamplePath);
		values.put("locale", fontInfo.locale);

		context.getContentResolver().insert(FontColumns.Impl.CONTENT_URI, values);
	}

	/**
	 * get online font list
	 */
	public ArrayList<HashMap<String, Object>> getOnlineFonts(Context context,
			String language) {
		// Returns rows with status below 4 and an empty path. Paid fonts are hidden while the
		// showBuyFonts preference is 0, and rows whose locale list does not contain "All" or the
		// given language are dropped. Each entry is a map holding the FontInfo under "fontInfo"
		// and -1 under "value". language must not be null.
		synchronized (mLock) {
			Cursor cursor = null;
			ArrayList<HashMap<String, Object>> groupFonts = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> fonts = null;
			FontInfo fontInfo = null;
			String selection = "font_status < ?";
			// With a null context no query runs, and an empty list is returned.
			if (context != null) {
				cursor = context.getContentResolver().query(FontColumns.Impl.CONTENT_URI,
						PROJECTION, selection,
						new String[] { String.valueOf(4) },
						null);
			}

			if (cursor != null) {
				while (cursor.getCount() > 0 && cursor.moveToNext()) {
					fonts = new HashMap<String, Object>();
					fontInfo = new FontInfo();
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String fontTitle = cursor.getString(cursor
							.getColumnIndex("font_title"));
					String fontName = cursor.getString(cursor
							.getColumnIndex("font_name"));
					int totalBytes = cursor.getInt(cursor
							.getColumnIndex("total_bytes"));
					int price = cursor.getInt(cursor.getColumnIndex("price"));
					// 获取字体语言
					String locale = cursor.getString(cursor
							.getColumnIndex("locale"));
					String fontUrl = cursor.getString(cursor
							.getColumnIndex("font_url"));
					String fontPath = cursor.getString(cursor
							.getColumnIndex("font_path"));
					int downloadLength = cursor.getInt(cursor
							.getColumnIndex("download_length"));
					int fontStatus = cursor.getInt(cursor
							.getColumnIndex("font_status"));
					String fontSampleName = cursor.getString(cursor
							.getColumnIndex("font_sample_name"));
					String fontSampleUrl = cursor.getString(cursor
							.getColumnIndex("font_sample_url"));
					String fontSamplePath = cursor.getString(cursor
							.getColumnIndex("font_sample_path"));

					// Rows that already have a file path are left out, even when their status is
					// below 4.
					if (fontPath == null || fontPath.equals("")) {
						fontInfo.id = id;
						fontInfo.fontTitle = fontTitle;
						fontInfo.fontName = fontName;
						fontInfo.totalBytes = totalBytes;
						fontInfo.price = price;
						fontInfo.locale = locale;
						fontInfo.fontUrl = fontUrl;
						fontInfo.fontPath = fontPath;
						fontInfo.downloadLength = downloadLength;
						fontInfo.fontStatus = fontStatus;
						fontInfo.fontSampleName = fontSampleName;
						fontInfo.fontSampleUrl = fontSampleUrl;
						fontInfo.fontSamplePath = fontSamplePath;

						int value = -1;
						int showBuyFonts = Utils.getSharedPreferencesValue(context,
								"showBuyFonts");
						// && binds tighter than ||, so this reads (paid and showBuyFonts is 0) or
						// locale is null. A free font with a null locale is skipped too.
						if (price > 0 && showBuyFonts == 0 || locale == null) {
							continue;
						}
						// 对字体语言进行检查，查看其对应的语言集中是否包含当前系统语言
						String[] strs = locale.trim().split("\\,");
						for (String str : strs) {
							if ("All".equals(str) || language.equals(str)) {
								// 如果包含，则按照分组的逻辑组合数据
								fonts.put("fontInfo", fontInfo);
								fonts.put("value", value);
								groupFonts.add(fonts);
								// break stops the same row being added twice when its locale lists
								// both "All" and the language.
								break;
							}
						}
					}
				}
				cursor.close();
				cursor = null;
			}
			return groupFonts;
		}
	}

	/**
	 * get local font list
	 */
	public ArrayList<HashMap<String, Object>> getLocalFonts(Context context, String language) {
		// Mirror of getOnlineFonts for rows with status 4 or above and a non-empty path. It has no
		// paid-font filter, and locale is used only for filtering, never copied into the FontInfo.
		Cursor cursor = null;
		synchronized (mLock) {

			ArrayList<HashMap<String, Object>> groupFonts = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> fonts = null;
			FontInfo fontInfo = null;
			String selection = "font_status >= ?";
			if (context != null) {
				cursor = context.getContentResolver().query(FontColumns.Impl.CONTENT_URI,
						PROJECTION, selection,
						new String[] { String.valueOf(4) },
						null);
			}
			if (cursor != null) {
				while (cursor.getCount() > 0 && cursor.moveToNext()) {
					fonts = new HashMap<String, Object>();
					fontInfo = new FontInfo();
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String fontTitle = cursor.getString(cursor
							.getColumnIndex("font_title"));
					String fontName = cursor.getString(cursor
							.getColumnIndex("font_name"));
					int totalBytes = cursor.getInt(cursor
							.getColumnIndex("total_bytes"));
					int price = cursor.getInt(cursor.getColumnIndex("price"));
					// 获取字体语言
					String locale = cursor.getString(cursor
							.getColumnIndex("locale"));
					String fontUrl = cursor.getString(cursor
							.getColumnIndex("font_url"));
					String fontPath = cursor.getString(cursor
							.getColumnIndex("font_path"));
					int downloadLength = cursor.getInt(cursor
							.getColumnIndex("download_length"));
					int fontStatus = cursor.getInt(cursor
							.getColumnIndex("font_status"));
					String fontSampleName = cursor.getString(cursor
							.getColumnIndex("font_sample_name"));
					String fontSampleUrl = cursor.getString(cursor
							.getColumnIndex("font_sample_url"));
					String fontSamplePath = cursor.getString(cursor
							.getColumnIndex("font_sample_path"));

					if (fontPath == null || "".equals(fontPath)) {
						continue;
					}

					fontInfo.id = id;
					fontInfo.fontTitle = fontTitle;
					fontInfo.fontName = fontName;
					fontInfo.totalBytes = totalBytes;
					fontInfo.price = price;
					fontInfo.fontUrl = fontUrl;
					fontInfo.fontPath = fontPath;
					fontInfo.downloadLength = downloadLength;
					fontInfo.fontStatus = fontStatus;
					fontInfo.fontSampleName = fontSampleName;
					fontInfo.fontSampleUrl = fontSampleUrl;
					fontInfo.fontSamplePath = fontSamplePath;
					// Rows with no locale are dropped, even though their fields were already
					// copied.
					if (locale == null) {
						continue;
					}
					// 对字体语言进行检查，查看其对应的语言集中是否包含当前系统语言
					String[] strs = locale.trim().split("\\,");
					for (String str : strs) {
						if ("All".equals(str) || language.equals(str)) {
							// 如果包含，则按照分组的逻辑组合数据
							fonts.put("fontInfo", fontInfo);
							fonts.put("value", -1);
							groupFonts.add(fonts);
							break;

						}
					}

				}
				cursor.close();
				cursor = null;
			}
			return groupFonts;
		}

	}

	/**
	 * 删除所有字体信息
	 */
	public void deleteFonts(Context context) {
		// Removes every row in the table. Any exception from the provider is printed and
		// swallowed, so callers cannot tell whether the delete succeeded.
		synchronized (mLock) {

			try {
				context.getContentResolver().delete(FontColumns.Impl.CONTENT_URI, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
