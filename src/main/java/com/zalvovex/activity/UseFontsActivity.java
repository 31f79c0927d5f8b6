/*
 * Shows the details of one font. It reads a FontInfo from the launching intent or from saved
 * state, fills in the title, size, price and version, and previews the typeface. It offers one
 * main button whose label picks the action: download, buy or apply. Downloads go through
 * DownloadManager, keyed by the font id. A content observer on the downloads table, registered
 * from onStart to onStop, drives progress and completion through FontHandler messages. Applying or
 * deleting a font updates the font database through FontsManager; applying also broadcasts an
 * update and then ends the process.
 */
package com.zalvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovex.R;
import com.zalvovex.application.FontsApplication;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;
import com.zalvovex.database.Downloads;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.TTFParser;
import com.zalvovex.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UseFontsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Request code given to startActivityForResult in pay and matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_PAY = 0x01;
	private TextView mContent;
	private Button mButton;
	private View mDownloadView;
	private View mDelete;
	private ImageView mDownloadButton;
	private ImageView mDownloadCloseButton;
	private ProgressBar mDownloadProgressBar;
	private TextView mProgress;
	private TextView mTitle;
	private TextView mFontSize;
	private TextView mFontPrice;
	private TextView mFontVersion;
	private FontsManager mFontsManager;
	private DownloadManager mDownloadManager;
	private FontInfo mFontInfo;
	/**
	 * The same instance must be registered in onStart and unregistered in onStop, so it is created
	 * once here.
	 */
	private MyContentObserver mContentObserver = new MyContentObserver();
	/**
	 * When true, the font is treated as remote: the button offers buy or download, and the preview
	 * uses the sample file instead of fontPath.
	 */
	private boolean mIsOnline = false;
	/**
	 * Locale passed to getLocalFonts when the apply threads look for fonts that still carry status
	 * 5.
	 */
	protected String mLocale= "";
	/**
	 * Created at construction, so it binds to the main looper. Message 1 marks the font in use and
	 * exits, 2 means the download finished, and 3 means it is in progress.
	 */
	private FontHandler mHandler = new FontHandler();
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onResume reads intent extras only while mFontInfo is null, so a value restored from
		// "info" takes precedence over the intent.
		if(mFontInfo != null){
			outState.putSerializable("info", mFontInfo);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mFontInfo = (FontInfo) savedInstanceState.getSerializable("info");
		if(mFontInfo != null){
			// Saved state holds no isOnline flag, so it is derived from the status. For example,
			// status 3 counts as online, while 4 and 5 count as local.
			mIsOnline = mFontInfo.fontStatus < 4;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_font);
		mFontsManager = FontsManager.getInstance();
		mDownloadManager = DownloadManager.getInstance(getContentResolver(),getPackageName());
		mButton = findViewById(R.id.download);
		mTitle = findViewById(R.id.title);
		mContent = findViewById(R.id.content);
		mDownloadView = findViewById(R.id.downloadview);
		mFontSize = findViewById(R.id.font_size);
		mFontPrice = findViewById(R.id.font_price);
		mDownloadProgressBar = findViewById(R.id.progress_bar);
		mDownloadButton = findViewById(R.id.download_button);
		mDownloadCloseButton = findViewById(R.id.download_close_button);
		mProgress = findViewById(R.id.progress);
		mFontVersion = findViewById(R.id.font_version);
		mDelete = findViewById(R.id.delete);
		mLocale = FontsApplication.getLocale();
		// The receiver is registered here and unregistered in onDestroy, so it listens for the
		// whole lifetime of the activity, not just while it is visible.
		IntentFilter filter = new IntentFilter();  
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  
		registerReceiver(mReceiver, filter); 
	}
	
	/**
	 * If fontName splits on "-" into exactly three parts, the version is the middle part without
	 * its first character, e.g. "a-v1.2-b" gives "1.2". Otherwise it is read from the font file by
	 * TTFParser. If parsing throws IOException, "" is returned.
	 */
	private String getVersion(){
		String version = "";
		String[] arrays = mFontInfo.fontName.split("-");
		if(arrays.length == 3){
			version = arrays[1].substring(1, arrays[1].length());
		}else{
			TTFParser parser = new TTFParser();
			try {
				parser.parse(mFontInfo.fontPath);
				version = parser.getVersion();
				version = version.trim();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return version;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onRestoreInstanceState, so extras only fill mFontInfo when it
		// is still empty. Everything below requires mFontInfo to be non-null.
		Intent intent = getIntent();
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null && mFontInfo == null){
				mIsOnline = extras.getBoolean("isOnline");
				mFontInfo = (FontInfo) extras.getSerializable("tag");
			}
		}
		// download writes status 3 when it enqueues, so a font in that state shows the progress
		// view instead of the main button.
		if(mFontInfo != null && mFontInfo.fontStatus == 3){
			mButton.setVisibility(View.GONE);
			mDownloadView.setVisibility(View.VISIBLE);
			mDelete.setVisibility(View.GONE);
		}
		// For an online font the label is buy when price > 0, otherwise download. It is left alone
		// at status 3 because the button is hidden then. onClick later chooses its action from
		// this label.
		if(mIsOnline){
			mDelete.setVisibility(View.GONE);
			if(mFontInfo.fontStatus != 3){
				if(mFontInfo.price > 0){
					mButton.setText(R.string.buy);
				}else{
					mButton.setText(R.string.download);
				}
			}
			setOnlineTypeface();
		}else{
			// A local font is labelled as in use when its name matches Utils.getCurrentUsingFont.
			// The delete view stays visible only for paths containing "sdcard".
			if(mFontInfo.fontName.equals(Utils.getCurrentUsingFont())){
				mButton.setText(R.string.useing);
				setLocalTypeface();
				if(!mFontInfo.fontPath.contains("sdcard")){
					mDelete.setVisibility(View.GONE);
				}
			}else{
				mButton.setText(R.string.use);
				setLocalTypeface();
				if(!mFontInfo.fontPath.contains("sdcard")){
					mDelete.setVisibility(View.GONE);
				}
			}
		}
		
		// The system fallback path gets the default-font title. The same path makes onClick reset
		// to the system font rather than copy a file.
		if(mFontInfo.fontPath.equals("/system/fonts/DroidSansFallback.ttf")){
			mTitle.setText(getResources().getString(R.string.default_font));
		}else{
			mTitle.setText(mFontInfo.fontTitle);
		}
		// The size is shown in MiB with two decimals, e.g. 3145728 bytes gives "3.00M".
		DecimalFormat df = new DecimalFormat("##0.00"); 
		String size = getResources().getText(R.string.font_size)+ " " +df.format(mFontInfo.totalBytes / 1024.0 / 1024.0)+"M";
		mFontSize.setText(size);
		if(mFontInfo.price == 0){
			mFontPrice.setText(R.string.free);
		}else{
			mFontPrice.setText(getResources().getText(R.string.price) + " " + mFontInfo.price);
		}
		mFontVersion.setText(getResources().getText(R.string.font_version) + getVersion());
		mButton.setOnClickListener(this);
		mDownloadButton.setOnClickListener(this);
		mDownloadCloseButton.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		// Restores the toggle icon from the download row: control CONTROL_RUN shows detail_play,
		// and anything else shows detail_pause.
		DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		Cursor cursor = mDownloadManager.query(baseQuery, mFontInfo.id);
		if(cursor != null){
			if(cursor.moveToFirst()){
				final int control = cursor.getInt(cursor.getColumnIndex("control"));
				changedDownloadButton(control == DownloadManager.CONTROL_RUN);
			}
			cursor.close();
		}
		// Refreshes the progress once now, so the view is current without waiting for the
		// observer's first change.
		handleDownloadsChanged();
	}
	
	@Override
	protected void onStart() {
		// With notifyForDescendants set to true, a change to any row under Downloads.CONTENT_URI
		// calls handleDownloadsChanged while the activity is started.
		getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true,mContentObserver);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		 getContentResolver().unregisterContentObserver(mContentObserver);
		 super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Reads the first download row for this font and ignores it when it has no path, when the path
	 * contains "sample", or when the total size is negative. At 100% it disables cancel, posts
	 * message 2 after 2 seconds, and cuts the last extension off the path, e.g.
	 * "/sdcard/x/a.b.tmp" becomes "/sdcard/x/a.b". Below 100% it posts 3.
	 */
	private void handleDownloadsChanged() {
		DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		Cursor cursor = mDownloadManager.query(baseQuery, mFontInfo.id);
		if(cursor == null){
			return;
		}
		final int totalBytesColumnId = cursor.getColumnIndexOrThrow("total_size");
		final int currentBytesColumnId = cursor.getColumnIndexOrThrow("bytes_so_far");
		final int dataColumnId = cursor.getColumnIndexOrThrow("_data");
		if (cursor.moveToFirst()) {
			long totalBytes = cursor.getLong(totalBytesColumnId);
			long currentBytes = cursor.getLong(currentBytesColumnId);
			final String path = cursor.getString(dataColumnId);
			if(path == null){
				cursor.close();
				return;
			}
			if(path.contains("sample")){
				cursor.close();
				return;
			}
			if (totalBytes < 0){
				cursor.close();
				return;
			}
			final int progress = getProgressValue(totalBytes, currentBytes);
			mDownloadProgressBar.setProgress(progress);
			mProgress.setText(progress + "%");
			if(progress >= 100){
				mDownloadCloseButton.setEnabled(false);
				mHandler.sendEmptyMessageDelayed(2, 2000);
				 mFontInfo.fontPath = path.substring(0, path.lastIndexOf("."));
			}else{
				mHandler.sendEmptyMessage(3);
			}
		}
		cursor.close();
	}
	
	 /**
	  * Integer percentage, e.g. 512 of 2048 bytes gives 25. A total of -1 yields 0.
	  */
	 public int getProgressValue(long totalBytes, long currentBytes) {
	        if (totalBytes == -1) {
	            return 0;
	        }
	        return (int) (currentBytes * 100 / totalBytes);
	    }

	/**
	 * If the file cannot be loaded, the error is printed and the previous typeface stays in place.
	 */
	private void setLocalTypeface(){
		try {
			mContent.setTypeface(Typeface.createFromFile(mFontInfo.fontPath));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setOnlineTypeface(){
		try {
			// Remote fonts are previewed from a sample file under download/.sample, found by font
			// name through Utils.getFontSamplePath.
			String path = Utils.getFontSamplePath(FontConfig.SDCARD_PATH+"zalvovex/download/.sample",mFontInfo.fontName);
			mContent.setTypeface(Typeface.createFromFile(path));
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.download:
				// The action is picked by comparing the button text with string resources. For
				// "use", only the fallback path or a path ending in ".ttf" does anything.
				if(mButton.getText().equals(getResources().getText(R.string.download))){
					download();
				}else if(mButton.getText().equals(getResources().getText(R.string.use))){
					if(mFontInfo.fontPath.equals("/system/fonts/DroidSansFallback.ttf")){
						useFont(true);
					}else{
						if(mFontInfo.fontPath.endsWith(".ttf")){
							useFont(false);
						}
					}
				}else if(mButton.getText().equals(getResources().getText(R.string.buy))){	
					buyEvent(UseFontsActivity.this,mFontInfo.price);
				}
				break;
			case R.id.download_button:
				// Toggles the download. Paused with pause control resumes it and shows the play
				// icon. Running with run control pauses it and shows the pause icon. Other
				// combinations change nothing.
				if(!Utils.isNetworkAvailable(UseFontsActivity.this)){
					Toast.makeText(UseFontsActivity.this, R.string.check_network, Toast.LENGTH_LONG).show();
					return;
				}
				DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
				Cursor cursor = mDownloadManager.query(baseQuery, mFontInfo.id);
				if(cursor != null){
					if(cursor.moveToFirst()){
						final int control = cursor.getInt(cursor.getColumnIndex("control"));
						final int status = cursor.getInt(cursor.getColumnIndex("status"));
						final int downloadId = cursor.getInt(cursor.getColumnIndex("_id"));
						if(status == DownloadManager.STATUS_PAUSED && control == DownloadManager.CONTROL_PAUSED){
							mDownloadManager.resumeDownload(mFontInfo.id,downloadId);
							changedDownloadButton(true);
						}else if(status == DownloadManager.STATUS_RUNNING && control == DownloadManager.CONTROL_RUN){
							mDownloadManager.pauseDownload(mFontInfo.id,downloadId);
							changedDownloadButton(false);
						}
					}
					cursor.close();
				}
				break;
			case R.id.download_close_button:
				// The icon is reset first. The UI returns to the main button only if a download
				// row exists to delete. Writing status 1 keeps onResume from showing the progress
				// view again.
				changedDownloadButton(true);
				DownloadManager.Query baseQuery1 = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
				Cursor cursor1 = mDownloadManager.query(baseQuery1, mFontInfo.id);
				if(cursor1 != null){
					if(cursor1.moveToFirst()){
						final int downloadId = cursor1.getInt(cursor1.getColumnIndex("_id"));
						mDownloadManager.markRowDeleted(mFontInfo.id,downloadId);
						ContentValues values = new ContentValues();
						values.put("font_status",1);
						mFontsManager.updateFont(UseFontsActivity.this, values, mFontInfo.id);
						mButton.setVisibility(View.VISIBLE);
						mDownloadView.setVisibility(View.GONE);
						mProgress.setText("0%");
						mDownloadProgressBar.setProgress(0);
					}
					cursor1.close();
				}
				break;
			case R.id.delete:
				deleteFont();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Asks for confirmation. On OK, if the file exists, it is deleted. The record is removed
	 * entirely when fontUrl is null or empty; otherwise it is kept with status 1 and an empty
	 * path. Any download row is marked deleted. The activity finishes on OK even when the file was
	 * absent.
	 */
	private void deleteFont(){
		final String path = mFontInfo.fontPath;
		new AlertDialog.Builder(UseFontsActivity.this)
		.setTitle(R.string.delete_title).setMessage(R.string.delete_massage)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Utils.isFileExist(path)){
					File file = new File(path);
					file.delete();
					ContentValues values = new ContentValues();
					values.put("font_status", 1);
					values.put("font_path", "");
					if(mFontInfo.fontUrl == null){
						mFontsManager.deleteFont(UseFontsActivity.this, mFontInfo.id);
					}else if(mFontInfo.fontUrl.equals("")){
						mFontsManager.deleteFont(UseFontsActivity.this, mFontInfo.id);
					}else{
						mFontsManager.updateFont(UseFontsActivity.this, values, mFontInfo.id);
					}
					DownloadManager.Query baseQuery1 = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
					Cursor cursor1 = mDownloadManager.query(baseQuery1, mFontInfo.id);
					if(cursor1 != null){
						if(cursor1.moveToFirst()){
							final int downloadId = cursor1.getInt(cursor1.getColumnIndex("_id"));
							mDownloadManager.markRowDeleted(mFontInfo.id,downloadId);
						}
						cursor1.close();
					}
				}
				finish();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create().show();
	}
	
	/**
	 * true shows the detail_play drawable and false shows detail_pause.
	 */
	private void changedDownloadButton(boolean play){
		if(play){
			mDownloadButton.setImageResource(R.drawable.detail_play);
		}else{
			mDownloadButton.setImageResource(R.drawable.detail_pause);
		}
	}
	
	/**
	 * Checks run in order. A null path returns silently. Paths under SDCARD_PATH need
	 * checkDataStorage() minus the font size in whole MiB to be at least 15; e.g. 40 minus 30
	 * gives 10, which is refused. A missing file resets the record. An MD5 mismatch refuses. Only
	 * then is the confirmation shown.
	 */
	private void useFont(final boolean isSystemFont){ 
		if(mFontInfo.fontPath == null){
			return;
		}
		if(mFontInfo.fontPath.contains(FontConfig.SDCARD_PATH)){
			if(Utils.checkDataStorage() - mFontInfo.totalBytes / 1024 / 1024 < 15){
				Toast.makeText(UseFontsActivity.this, R.string.data_is_full,Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if(!Utils.isFileExist(mFontInfo.fontPath)){
			Toast.makeText(UseFontsActivity.this, R.string.not_exist, Toast.LENGTH_SHORT).show();
			// The database and the in-memory copy are both set back to status 1 with no path, and
			// any download row is marked deleted, so the font again offers download.
			ContentValues values = new ContentValues();
			values.put("font_path","");
			values.put("font_status",1);
			mFontsManager.updateFont(this, values, mFontInfo.id);
			DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
			Cursor cursor = mDownloadManager.query(baseQuery, mFontInfo.id);
			if(cursor != null){
				// A fresh cursor starts before the first row, so moveToNext here reaches the first
				// row, just as moveToFirst would.
				if(cursor.moveToNext()){
					long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					mDownloadManager.markRowDeleted(mFontInfo.id,id);
				}
				cursor.close();
			}
			mFontInfo.fontStatus = 1;
			return;
		}
		if(!Utils.compareMD5(mFontInfo)){
			Toast.makeText(UseFontsActivity.this, R.string.file_isnot_exsits, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(UseFontsActivity.this)
		.setTitle(R.string.use_font_title).setMessage(R.string.use_font_massage)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isSystemFont){
					resetSystemFont();
				}else{
					runUseFont();
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	/**
	 * Runs off the main thread because it calls Utils.resetSystemFont and then waits a second. The
	 * catch covers only the sleep, so the database work continues even if the wait is interrupted.
	 */
	private void resetSystemFont(){
		new Thread(new Runnable() {
			public void run() {
				try {
					Utils.resetSystemFont();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The fallback font is looked up by file name only, with a null title.
				int id = mFontsManager.queryFontExistForDatabase(UseFontsActivity.this,
						"DroidSansFallback.ttf",null);
				ArrayList<HashMap<String, Object>> datas = mFontsManager.getLocalFonts(
						UseFontsActivity.this, mLocale);
				// Every listed font at status 5 is set to 4 before the target is set to 5, so the
				// target ends as the only listed font with 5.
				for (HashMap<String, Object> hashMap : datas) {
					FontInfo tmpInfo = (FontInfo)hashMap.get("fontInfo");
					if(tmpInfo.fontStatus == 5){
						ContentValues values = new ContentValues();
						values.put("font_status",
								4);
						mFontsManager.updateFont(UseFontsActivity.this, values,
								tmpInfo.id);
					}
				}
				ContentValues values = new ContentValues();
				values.put("font_status", 5);
				mFontsManager.updateFont(UseFontsActivity.this, values, id);
				Intent intent_update = new Intent(
						"com.zalvovex.broadcast.UPDATE_FONTS");
				sendBroadcast(intent_update);
				mFontInfo.fontStatus = 5;
				// Message 1 updates the label on the main thread and then exits the process.
				mHandler.sendEmptyMessage(1);
			}
		}).start();
	}
	
	private void runUseFont(){
		new Thread(new Runnable() {
			public void run() {
				// The same bookkeeping as resetSystemFont runs only when Utils.alterSystemFont
				// reports success. On failure, resetSystemFont starts its own thread.
				if(Utils.alterSystemFont(mFontInfo.fontPath, mFontInfo.fontName)){
					int id = mFontsManager.queryFontExistForDatabase(UseFontsActivity.this,mFontInfo.fontName,mFontInfo.fontTitle);
					ArrayList<HashMap<String, Object>> datas = mFontsManager.getLocalFonts(UseFontsActivity.this,mLocale);
					for(HashMap<String, Object> hashMap:datas){
						FontInfo tmpInfo = (FontInfo)hashMap.get("fontInfo");
						if(tmpInfo.fontStatus == 5){
							ContentValues values = new ContentValues();
							values.put("font_status", 4);
							mFontsManager.updateFont(UseFontsActivity.this, values, tmpInfo.id);
						}
					}
					ContentValues values = new ContentValues();
					values.put("font_status", 5);
					mFontsManager.updateFont(UseFontsActivity.this, values, id);
					Intent intent_update = new Intent("com.zalvovex.broadcast.UPDATE_FONTS");
					sendBroadcast(intent_update);
					mFontInfo.fontStatus = 5;
					mHandler.sendEmptyMessage(1);
					// These kills are called on this worker thread after message 1 has been posted
					// to the main thread.
					Utils.killLauncher(UseFontsActivity.this);
					Utils.killThirdApp(UseFontsActivity.this);
				}else{
					resetSystemFont();
				}
			}
		}).start();
	}
	
	/**
	 * Needs network and Utils.checkExternalStorageState. It swaps in the progress view, enqueues
	 * the file as fontName + ".tmp" under download/fonts, and records status 3 with an empty path,
	 * so reopening the screen shows progress.
	 */
	private void download(){
		if(!Utils.isNetworkAvailable(UseFontsActivity.this)){
			Toast.makeText(UseFontsActivity.this, R.string.check_network, Toast.LENGTH_LONG).show();
			return;
		}
		if(Utils.checkExternalStorageState()){
			mButton.setVisibility(View.GONE);
			mDownloadView.setVisibility(View.VISIBLE);
			final Uri uri = Uri.parse(mFontInfo.fontUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(3);
			String path = "zalvovex/download/fonts";
			final File file = new File(FontConfig.SDCARD_PATH+path);
			// The directory is created beforehand so the destination set below has a parent
			// folder.
			if(!file.exists()){
				if(!file.isDirectory()){
					file.mkdirs();
				}
			}
			File font = new File(FontConfig.SDCARD_PATH+path+"/"+mFontInfo.fontName+".tmp");
			// A leftover file with the same name from an earlier attempt is removed before
			// enqueueing.
			if(font.exists()){
				font.delete();
			}
			request.setDestinationInExternalPublicDir(path,mFontInfo.fontName+".tmp");
			request.setTitle(mFontInfo.fontTitle);
			mDownloadManager.enqueue(request, mFontInfo.id);
			ContentValues values = new ContentValues();
			values.put("font_path", "");
			values.put("font_status", 3);
			mFontsManager.updateFont(UseFontsActivity.this, values, mFontInfo.id);
		}else{
			Toast.makeText(UseFontsActivity.this, R.string.sdcard_is_mounted, Toast.LENGTH_LONG).show();
		}
	}
	
	private class MyContentObserver extends ContentObserver {
	    public MyContentObserver() {
	            // The Handler is built while the activity is constructed, so onChange is delivered
	            // on the main thread and may touch views.
	            super(new Handler());
	    }
	    @Override
	    public void onChange(boolean selfChange) {
	    	handleDownloadsChanged();
	    }
	}
	
	private class FontHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 3:
					// The views are swapped only while the button is visible, so repeated progress
					// messages after the first change nothing.
					if(mButton.getVisibility() == View.VISIBLE){
						mButton.setVisibility(View.GONE);
						mDownloadView.setVisibility(View.VISIBLE);
						mDelete.setVisibility(View.GONE);
					}
					break;
				case 2:
					mButton.setVisibility(View.VISIBLE);
					mDownloadView.setVisibility(View.GONE);
					// The delete view comes back only when the downloaded font is not the one
					// currently in use.
					if(mFontInfo.fontName.equals(Utils.getCurrentUsingFont())){
						mButton.setText(R.string.useing);
					}else{
						mButton.setText(R.string.use);
						mDelete.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					mButton.setText(R.string.useing);
					// The process ends right after the label is set.
					System.exit(0);
					break;
			}
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
			 NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);   
			 NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
			 // When neither mobile nor Wi-Fi is connected, only the icon changes to pause; the
			 // download row itself is not touched.
			 if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
				 changedDownloadButton(false);
			}
		}
	};
	
	/**Pay*/
	public static void buyEvent(Context context,float amount) {
		// buyEvent only forwards to pay.
		pay(context, amount);
	}
	/**
	 * Launches an activity by class name inside this app's package, with fixed extras, the amount
	 * as text (e.g. 2.5f gives "2.5") and today's date as yyyy-MM-dd. context must be an Activity.
	 * Any exception, including a missing activity or a failed cast, shows the pay_no_support
	 * toast.
	 */
	public static void pay(Context context,float amount) {
		try {
			SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
			String dateChange = formatDate.format(new Date());
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), "com.ehoo.paysdk.MainActivity");
			Bundle bundle = new Bundle();
			bundle.putString("appKey", "1001");
			bundle.putString("amount", String.valueOf(amount));
			bundle.putString("chargePoint", "01");
			bundle.putString("feetype", "0");
			bundle.putString("orderdate", dateChange);	
			intent.putExtras(bundle);
			((Activity)context).startActivityForResult(intent, REQUEST_CODE_PAY);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.pay_no_support), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// "0000" shows pay_ok, stores status 2 and price 0, then starts download. "1111" shows
		// pay_error. Any other code, or a missing result, does nothing.
		if(requestCode == REQUEST_CODE_PAY && data != null && data.getExtras() != null){
			String result = data.getExtras().getString("resultCode");
			if(result != null){
				if(result.equals("0000")){
					Toast.makeText(UseFontsActivity.this, getString(R.string.pay_ok), Toast.LENGTH_SHORT).show();
					ContentValues values = new ContentValues();
					values.put("font_status",2);
					values.put("price",0);
					mFontsManager.updateFont(UseFontsActivity.this, values, mFontInfo.id);
					download();
				}else if(result.equals("1111")){
					Toast.makeText(UseFontsActivity.this, getString(R.string.pay_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
