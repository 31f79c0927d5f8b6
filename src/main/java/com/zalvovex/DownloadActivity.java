/*
 * Shows the push_download_dialog titled with the app name from the starting intent and acts on its
 * two buttons. Either button closes the activity, and only OK first passes that name and the
 * intent's address to UserData.downloadApk, which queues the APK download.
 */
package com.zalvovex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvovex.parsepush.PushInfo;
import com.zalvovex.userdata.UserData;

/**
 * Offers the app version that a notification announced: OK downloads its APK, Cancel closes.
 */
public class DownloadActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_download_dialog);
		((TextView) findViewById(R.id.push_download_title)).setText(getIntent().getStringExtra(
				PushInfo.PUSH_APP_NAME));
		findViewById(R.id.push_download_btn_ok).setOnClickListener(this);
		findViewById(R.id.push_download_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.push_download_btn_ok) {
			UserData.downloadApk(this, getIntent().getStringExtra(PushInfo.PUSH_APP_NAME),
					getIntent().getStringExtra(PushInfo.PUSH_APP_URI));
		}
		// This runs after either button, so the dialog never stays open once a choice is made.
		finish();
	}
}
