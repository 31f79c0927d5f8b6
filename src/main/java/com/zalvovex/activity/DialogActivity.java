/*
 * Asks the user to confirm applying a font that arrives as a serialized FontInfo under the "info"
 * extra, then applies it on a background thread. OK sends the system fallback path to a font reset
 * and any other path to an MD5 check followed by a font switch. Both success routes set the row's
 * font_status to 5, broadcast UPDATE_FONTS and end the whole process with System.exit(0). Cancel,
 * and any other way of closing the dialog, just finishes the activity.
 */
package com.zalvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalvovex.R;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.Utils;

public class DialogActivity extends Activity implements OnDismissListener {

	private FontInfo mFontInfo;
	private FontsManager mFontsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// mFontInfo stays null when the intent has no extras, and then OK only closes the
				// activity.
				mFontInfo = (FontInfo) extras.getSerializable("info");
			}
		}

		mFontsManager = FontsManager.getInstance();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.use_font_title);

		builder.setMessage(R.string.use_font_massage);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (mFontInfo != null) {
							
							if (mFontInfo.fontPath.equals("/system/fonts/DroidSansFallback.ttf")) {
								resetSystemFont(mFontInfo);
							} else {
								runUseFont(mFontInfo);
							}
						}

						// finish() runs as soon as the worker thread has started, so the font work
						// carries on in that thread after the activity has closed.
						finish();
					}
				});

		AlertDialog dialog = builder.create();
		// TYPE_SYSTEM_ALERT puts the dialog in a system alert window so that it shows above other
		// apps.
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	private void runUseFont(final FontInfo info) {
		// A failed MD5 check shows a toast and changes nothing.
		if (!Utils.compareMD5(info)) {
			Toast.makeText(DialogActivity.this, R.string.file_isnot_exsits,
					Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (Utils.alterSystemFont(info.fontPath, info.fontName)) {
						// The row is looked up by name and title rather than by info.id, and the
						// id found here is the row that updateFont changes.
						int id = mFontsManager.queryFontExistForDatabase(
								DialogActivity.this, info.fontName, info.fontTitle);
						ContentValues values = new ContentValues();
						values.put("font_status", 5);
						mFontsManager.updateFont(DialogActivity.this, values, id);

						Intent intent_update = new Intent(
								"com.zalvovex.broadcast.UPDATE_FONTS");
						sendBroadcast(intent_update);
						info.fontStatus = 5;
						Utils.killLauncher(DialogActivity.this);
						Utils.killThirdApp(DialogActivity.this);

						System.exit(0);
					} else {
						resetSystemFont(mFontInfo);
					}
				}
			}).start();
		}
	}

	private void resetSystemFont(final FontInfo info) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Utils.resetSystemFont();

				int id = mFontsManager.queryFontExistForDatabase(DialogActivity.this, "DroidSansFallback.ttf", null);
				ContentValues values = new ContentValues();
				values.put("font_status", 5);
				mFontsManager.updateFont(DialogActivity.this, values, id);

				Intent intent_update = new Intent("com.zalvovex.broadcast.UPDATE_FONTS");
				sendBroadcast(intent_update);
				info.fontStatus = 5;
				System.exit(0);
			}
		}).start();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

}
