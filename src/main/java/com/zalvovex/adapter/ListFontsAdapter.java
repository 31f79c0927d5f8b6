/*
 * Binds each font row to a list item with a use button, highlights the font currently in use and
 * draws the name in the font itself. Pressing use goes through useFont. A font on external storage
 * needs enough free data storage. A missing file resets its database row and removes its download
 * record. A file that passes the MD5 check opens DialogActivity with the FontInfo, and the font is
 * applied there.
 */
package com.zalvovex.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovex.R;
import com.zalvovex.activity.DialogActivity;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.Utils;

public class ListFontsAdapter extends SimpleCursorAdapter {

	private Context mContext;
	private FontsManager mFontsManager;

    private DownloadManager mDownloadManager;

	public ListFontsAdapter(Context context) {
		super(context, R.layout.simple_list_item, null,
				new String[] { "font_title" },
				new int[] { R.id.title }, 0);
		mContext = context;
		mFontsManager = FontsManager.getInstance();

        // The download manager is scoped to this app's package and is used only to clear a font's
        // download record when its file is gone.
        mDownloadManager = DownloadManager.getInstance(mContext.getContentResolver(), mContext.getPackageName());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// bound first, so that the default font's label below is not overwritten by its title
		super.bindView(view, context, cursor);
		TextView name = view.findViewById(R.id.name);
		TextView title = view.findViewById(R.id.title);
		View layout = view.findViewById(R.id.layout);
		final Button button = view.findViewById(R.id.button);

		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String fontName = cursor.getString(cursor
				.getColumnIndex("font_name"));
		String fontTitle = cursor.getString(cursor
				.getColumnIndex("font_title"));
		String path = cursor.getString(cursor
				.getColumnIndex("font_path"));
		String url = cursor.getString(cursor
				.getColumnIndex("font_url"));
		int total = cursor.getInt(cursor
				.getColumnIndex("total_bytes"));
		int status = cursor.getInt(cursor
				.getColumnIndex("font_status"));

		// The font in use gets the pressed style and a disabled button, so it can't be applied
		// again; every other row resets all of these properties because list views are recycled.
		if (fontName.equals(Utils.getCurrentUsingFont())) {
			name.setTextColor(Color.WHITE);
			title.setTextColor(Color.LTGRAY);
			button.setBackgroundResource(R.drawable.btn_used_pressed);
			button.setTextColor(Color.parseColor("#3ca0df"));
			button.setText(R.string.useing);
			button.setEnabled(false);
			layout.setBackgroundResource(R.drawable.local_listbg_pressed);
		} else {
			name.setTextColor(Color.BLACK);
			title.setTextColor(Color.parseColor("#3ca0df"));
			button.setBackgroundResource(R.drawable.btn_used_normal);
			button.setTextColor(Color.BLACK);
			button.setText(R.string.list_view_use);
			button.setEnabled(true);
			layout.setBackgroundResource(R.drawable.item_font_normal);
		}

		if (path.equals("/system/fonts/DroidSansFallback.ttf")) {
			title.setText(R.string.default_font);
		}

		final FontInfo info = new FontInfo();
		info.id = id;
		info.fontName = fontName;
		info.fontTitle = fontTitle;
		info.fontPath = path;
		info.totalBytes = total;
		info.fontStatus = status;
		info.fontUrl = url;

		view.setTag(info);

		// A path that can't be loaded leaves the name in whatever typeface the recycled view
		// already had, and only prints the error.
		try {
			name.setTypeface(Typeface.createFromFile(path));
		} catch (Exception e) {
			e.printStackTrace();
		}

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the button for 1000 ms keeps quick repeated taps from starting useFont
				// several times.
				button.setEnabled(false);
				useFont(info);

				button.postDelayed(new Runnable() {

					@Override
					public void run() {
						button.setEnabled(true);
					}
				}, 1000);
			}
		});
	}

	private void useFont(FontInfo info) {
		// A null path does nothing, not even show a toast.
		if (info.fontPath != null) {
			if (info.fontPath.contains(FontConfig.SDCARD_PATH)) {
				long myData = Utils.checkDataStorage();
				// Integer division drops the remainder: 5,767,168 bytes (5.5 MB) gives 5, and if
				// checkDataStorage() returns 18, then 18 - 5 = 13 is under 15 and the font is
				// refused.
				int totalBytes = info.totalBytes / 1024 / 1024;
				if (myData - totalBytes < 15) {
					Toast.makeText(mContext, R.string.data_is_full,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			if (!Utils.isFileExist(info.fontPath)) {
				Toast.makeText(mContext, R.string.not_exist,
						Toast.LENGTH_SHORT).show();

				ContentValues values = new ContentValues();
				values.put("font_path", "");
				// Clearing the path and setting font_status to 1 makes the row show that the file
				// is gone.
				values.put("font_status", 1);
				mFontsManager.updateFont(mContext, values, info.id);

                DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
                Cursor cursor = mDownloadManager.query(baseQuery,
                        info.id);
                if (null != cursor) {
                    // Only the first matching download row is marked deleted.
                    if (cursor.moveToNext()) {
                        long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        mDownloadManager.markRowDeleted(info.id, id);
                    }
                    cursor.close();
                }
				info.fontStatus = 1;

			} else {
				// An existing file whose MD5 doesn't match shows a toast and opens no dialog.
				if (!Utils.compareMD5(info)) {
					Toast.makeText(mContext, R.string.file_isnot_exsits,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(mContext, DialogActivity.class);
					Bundle extras = new Bundle();
					extras.putSerializable("info", info);
					intent.putExtras(extras);
					mContext.startActivity(intent);
				}
			}
		}
	}

}
