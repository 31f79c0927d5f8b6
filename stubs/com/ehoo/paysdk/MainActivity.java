/*
 * Stand-in for the pay SDK's screen (com.ehoo.paysdk.MainActivity), a billing service that is not
 * served. It takes the order as the app sends it and answers every one unpaid ("1111").
 */
package com.ehoo.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent answer = new Intent();
		answer.putExtra("resultCode", "1111");
		setResult(RESULT_OK, answer);
		finish();
	}
}
