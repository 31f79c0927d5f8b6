/*
 * Handles push broadcasts whose action is "com.zalvovex". It parses the com.parse.Data extra as
 * JSON and acts on upgrade and update_xml actions only when the payload's targeting filters match
 * this device. onReceive stores the parsed payload in mObject, and showPushMessage reads its
 * operator, locale, language, channel, mandatory, url and show fields from there. A filter that is
 * absent or empty matches any device. A set filter must equal the SIM operator (or the subscriber
 * id), the app locale, the default language or the channel from application meta-data.
 */
package com.zalvovex.parsepush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvovex.application.FontsApplication;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.userdata.UserData;
import com.zalvovex.util.Utils;
import com.parse.ParseInstallation;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends BroadcastReceiver {
	/**
	 * Holds the payload parsed in onReceive; showPushMessage reads its fields from here, so
	 * onReceive must assign it first.
	 */
	private JSONObject mObject = null;

	public void showPushMessage(Context context, int what, JSONObject object) {
		try {
			String operators = "";
			String local = "";
			String language = "";
			String channel = "";
			// Missing keys keep these defaults: empty strings, which the filters below treat as
			// matching any device, mandatory 0 and showBuyFonts false.
			int mandatory = 0;
			String url = "";
			boolean showBuyFonts = false;
			if (mObject != null) {
				if (mObject.has(PushInfo.PUSH_UPGRADE_ACTION_OPERATORS)) {
					operators = mObject
							.getString(PushInfo.PUSH_UPGRADE_ACTION_OPERATORS);
				}

				if (mObject.has(PushInfo.PUSH_UPGRADE_ACTION_LOCAL)) {
					local = mObject.getString(PushInfo.PUSH_UPGRADE_ACTION_LOCAL);
				}

				if (mObject.has(PushInfo.PUSH_UPGRADE_ACTION_LANGUAGE)) {
					language = mObject.getString(PushInfo.PUSH_UPGRADE_ACTION_LANGUAGE);
				}
				
				if (mObject.has(PushInfo.PUSH_UPGRADE_ACTION_CHANNEL)) {
					channel = mObject.getString(PushInfo.PUSH_UPGRADE_ACTION_CHANNEL);
				}
				
				if (mObject.has(PushInfo.PUSH_UPGRADE_ACTION_MANDATORY)) {
					mandatory = mObject.getInt(PushInfo.PUSH_UPGRADE_ACTION_MANDATORY);
				}
				
				// An empty url sends both actions down their no-url branches in the switch below.
				if (mObject.has(PushInfo.PUSH_UPDATE_XML_URL)) {
					url = mObject
							.getString(PushInfo.PUSH_UPDATE_XML_URL);
				}
				
				if (mObject.has(PushInfo.PUSH_SHOW_BUY_FONTS)) {
					showBuyFonts = mObject
							.getBoolean(PushInfo.PUSH_SHOW_BUY_FONTS);
				}
			}

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simOperator = tm.getSimOperator();
			// Falls back to the subscriber id when no SIM operator is reported, so an operators
			// filter is compared with whichever value is present.
			if (simOperator == null || simOperator.equals("")) {
				simOperator = tm.getSubscriberId();
			}
			// an empty filter matches every device
			boolean isOperatorsRight = false;
			if (operators != null && !"".equals(operators)) {
				if (operators.equals(simOperator)) {
					isOperatorsRight = true;
				}
			} else if ((operators == null || operators.equals(""))) {
				isOperatorsRight = true;
			}
			
			boolean isLocalRight = false;
			if (local != null && !"".equals(local)) {
				// Exact equality with the app locale, unlike the substring LIKE match used by the
				// font lists.
				if (local.equals(FontsApplication.getLocale())) {
					isLocalRight = true;
				}
			} else if ((local == null || local.equals(""))) {
				isLocalRight = true;
			}
			
			boolean isLanguageRight = false;
			if (language != null && !"".equals(language)) {
				// Compared with the device's default language code from Locale, for example "en",
				// not with the app locale.
				if (language.equals(Locale.getDefault().getLanguage())) {
					isLanguageRight = true;
				}
			} else if ((language == null || language.equals(""))) {
				isLanguageRight = true;
			}
			
			String umengChannel = "";
			try{
				// If the package lookup throws NameNotFoundException, the channel stays empty, and
				// then only pushes without a channel filter pass.
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
		        if (appInfo != null) {
		        	umengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
		        }
			}catch (PackageManager.NameNotFoundException e) {   
				e.printStackTrace();
			} 
			
			boolean isChannelRight = false;
			if (channel != null && !"".equals(channel)) {
				if (channel.equals(umengChannel)) {
					isChannelRight = true;
				}
			} else if ((channel == null || channel.equals(""))) {
				isChannelRight = true;
			}

			// All four filters must pass; otherwise the push is dropped without any action.
			if (isOperatorsRight && isLocalRight && isLanguageRight && isChannelRight) {
				switch (what) {
				case PushInfo.PUSH_UPGRADE:
					// A non-empty url goes to checkUpdate together with mandatory; otherwise the
					// overload taking only mandatory is used.
					if(url != null && !"".equals(url)){
						UserData.getInstance().checkUpdate(url,mandatory);
					}else{
						UserData.getInstance().checkUpdate(mandatory);
					}
					break;
				case PushInfo.PUSH_UPDATE_XML:
					if(url != null && !"".equals(url)){
						// A null creation date skips the load.
						Date createdAt = ParseInstallation.getCurrentInstallation().getCreatedAt();
						// only for installations older than 30 days
						if(createdAt != null && (System.currentTimeMillis() - createdAt.getTime()) > 30L*24*60*60*1000){
							DownloadManager.getInstance(
									context.getContentResolver(), context.getPackageName())
									.setOnlineData(context, url);
						}
					}else{
						// Without a url this push only sets the preference that
						// OnlineFontsFragment reads: 1 lists paid fonts, 0 hides them.
						Utils.setSharedPreferences(context, "showBuyFonts", showBuyFonts ? 1 : 0);
					}
					break;
				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("----------->>>>", "onReceive");
		if (context == null || intent == null) {
			return;
		}

		if (!"com.zalvovex".equals(intent.getAction())) {
			return;
		}

		try {
			// A parse failure or a missing zalvovex_action key throws JSONException, which is
			// caught below and ends handling.
			mObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));

			String action = mObject.getString("zalvovex_action");
			if (action == null || action.trim().equals("")) {
				return;
			}
			// The action is compared after trimming, so surrounding whitespace is tolerated; any
			// other action value is ignored.
			if (action.trim().equals(PushInfo.PUSH_UPGRADE_ACTION)) {
				showPushMessage(context, PushInfo.PUSH_UPGRADE, mObject);
			} else if (action.trim().equals(PushInfo.PUSH_UPDATE_XML_ACTION)) {
				showPushMessage(context, PushInfo.PUSH_UPDATE_XML, mObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
