/*
 * Binds each font row of a cursor to a grid cell. It marks the font currently in use, stores a
 * FontInfo built from the row as the view's tag, and draws the cell in a typeface loaded from that
 * font's sample file. The sample is looked up by font name under the .sample folder on external
 * storage. When the sample is missing or fails to load, the cell falls back to the default
 * typeface.
 */
package com.zalvovex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.zalvovex.R;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.ui.FontGridItemView;
import com.zalvovex.util.Utils;

import java.io.File;

public class GridFontsAdapter extends SimpleCursorAdapter {

	private Context mContext;

	public GridFontsAdapter(Context context) {
		// The cursor starts out null and the flags are 0, so no auto-requery and no content
		// observer is registered; only font_title is mapped automatically, to grid_title.
		super(context, R.layout.simple_grid_item, null,
				new String[] { "font_title" },
				new int[] { R.id.grid_title }, 0);
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		FontGridItemView fontGridItemView = view
				.findViewById(R.id.view);

		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String fontName = cursor.getString(cursor
				.getColumnIndex("font_name"));
		String title = cursor.getString(cursor
				.getColumnIndex("font_title"));
		String path = cursor.getString(cursor
				.getColumnIndex("font_path"));
		int total = cursor.getInt(cursor
				.getColumnIndex("total_bytes"));
		int status = cursor.getInt(cursor
				.getColumnIndex("font_status"));
		int price = cursor.getInt(cursor
				.getColumnIndex("price"));
		String url = cursor.getString(cursor
				.getColumnIndex("font_url"));
		String sampleUrl = cursor.getString(cursor
				.getColumnIndex("font_sample_url"));

		if (fontName.equals(Utils.getCurrentUsingFont())) {
			fontGridItemView.setImageViewVisibility(View.VISIBLE);
		} else {
			fontGridItemView.setImageViewVisibility(View.GONE);
		}

		FontInfo info = new FontInfo();
		info.id = id;
		info.fontName = fontName;
		info.fontTitle = title;
		info.fontPath = path;
		info.totalBytes = total;
		info.fontStatus = status;
		info.price = price;
		info.fontUrl = url;

		// The tag carries the row's data to whatever handles clicks on the cell; font_sample_url
		// is read from the row but is not stored in it.
		view.setTag(info);

		String pathName = FontConfig.SDCARD_PATH + "zalvovex/download/.sample";
		String samplePath = Utils.getFontSamplePath(pathName, fontName);

		if (samplePath == null || samplePath.equals("")) {
			fontGridItemView.setTypeface(Typeface.DEFAULT);
		} else {
			try {
				fontGridItemView.setTypeface(Typeface.createFromFile(samplePath));
			} catch (Exception e) {
				Log.e("-------->>>>", "e = " + e.toString());
				// When loading fails and a network is available, an existing sample file is
				// deleted, and font_sample_url is downloaded again into the same folder under the
				// font name.
				if (Utils.isNetworkAvailable(mContext)) {
					File file = new File(samplePath);
					if (file.exists()) {
						file.delete();
						Uri uri = Uri.parse(sampleUrl);
						DownloadManager.Request request = new DownloadManager.Request(uri);
						request.setAllowedNetworkTypes(3);
						request.setDestinationInExternalPublicDir("zalvovex/download/.sample", info.fontName);
						request.setDescription("Download");
						request.setShowRunningNotification(false);
						DownloadManager.getInstance(mContext.getContentResolver(),
								mContext.getPackageName()).enqueue(request, id);
					}
				}
				fontGridItemView.setTypeface(Typeface.DEFAULT);
			}
		}

		super.bindView(view, context, cursor);
	}
}
