/*
 * Shows fonts whose status is below 4 for the current locale in a grid, and starts loading the
 * font catalogue. onCreate builds the FontsService intent. onCreateView registers this fragment as
 * FontsManager's loading listener and asks DownloadManager for either the bundled or the online
 * catalogue, depending on the stored xml_version. onActivityCreated builds the adapter and starts
 * loader 0. When loadComplete arrives, a message delayed by one second starts FontsService;
 * onDestroy removes that message and stops the service.
 */
package com.zalvovex.fragment;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalvovex.R;
import com.zalvovex.activity.UseFontsActivity;
import com.zalvovex.adapter.GridFontsAdapter;
import com.zalvovex.application.FontsApplication;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.database.FontColumns;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.service.FontsService;
import com.zalvovex.util.Utils;

public class OnlineFontsFragment extends GridFragment implements
		AdapterView.OnItemClickListener, FontsManager.LoadingFontsListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Adds price and font_sample_url to the columns the local list uses; price drives the
	 * paid-font filter in onCreateLoader.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", "font_title",
		"font_name", "font_path",
		"total_bytes", "font_status",
		"price","font_url","font_sample_url"};
	
	/**
	 * Message code for the handler, also written into the service intent under the "FontsService"
	 * extra.
	 */
	private static final int STARTSERVICES = 0;
	private GridFontsAdapter mAdapter;
	private GridView mGridView;
	private FontsManager mFontsManager;
	private DownloadManager mDownloadManager;
	private Dialog mDialog;
	private Intent mIntent;
	/**
	 * Created on the thread that constructs the fragment, so the delayed service start runs there;
	 * it uses mIntent, which onCreate sets before the listener that triggers messages is
	 * registered.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STARTSERVICES:
				mIntent.putExtra("FontsService", STARTSERVICES);
				// The fragment may be detached during the one-second delay, so the start is
				// skipped when there is no activity.
				if (getActivity() != null) {
					getActivity().startService(mIntent);
				}
				break;
			default:
				break;
			}
		}
	};
	private String mLocale = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFontsManager = FontsManager.getInstance();
		mDownloadManager = DownloadManager.getInstance(
				getActivity().getContentResolver(), getActivity()
						.getPackageName());
		mLocale = FontsApplication.getLocale();
		// Registered before the catalogue load below starts, so that load can report back through
		// loadComplete.
		mFontsManager.setLoadingFontsListener(this);
		int version = Utils.getSharedPreferencesValue(getActivity(),
				"xml_version");
		// use the bundled list until an online version has been stored
		if (version <= 0) {
			loadLocalData();
		} else {
			loadOnlineData();
		}
		return inflater.inflate(R.layout.grid_fragment, container, false);
	}

	private void loadOnlineData() {
		// Returns nothing; the grid is filled only through the provider query in onCreateLoader.
		getDownloadManager().setOnlineData(getActivity(),
				"https://fonts-data.example/online.xml");
	}

	private void loadLocalData() {
		// Loads the catalogue packaged as the defalut_online raw resource.
		getDownloadManager()
				.setDefaultData(getActivity(), R.raw.defalut_online);
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		if (getActivity() != null) {
			mAdapter = new GridFontsAdapter(getActivity());
		}
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		}

		if (mGridView == null) {
			mGridView = getGridView();
		}

		if (getActivity() != null) {
			// The empty view is looked up through the activity's view hierarchy rather than
			// through this fragment's own view.
			mGridView.setEmptyView(getActivity().findViewById(R.id.empty_text));
		}

		if (mGridView != null) {
			mGridView.setOnItemClickListener(this);
		}

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (getActivity() != null) {
			FontInfo fontInfo = (FontInfo) view.getTag();
			Intent intent = new Intent(getActivity(), UseFontsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isOnline", true);
			bundle.putSerializable("tag", fontInfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once so the delayed start and the stopService in onDestroy target the same
		// component.
		mIntent = new Intent(getActivity(), FontsService.class);
	}

	public FontsManager getFontsManager() {
		return mFontsManager;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	@Override
	public void onDestroy() {
		// Removing the pending message first prevents a start from firing after the service has
		// been stopped.
		mHandler.removeMessages(STARTSERVICES);
		if (mIntent != null) {
			getActivity().stopService(mIntent);
		}
		super.onDestroy();
	}

	@Override
	public void loadComplete() {
		if(mDialog != null){
			mDialog.cancel();
		}
		// Each loadComplete queues its own delayed message, so two completions within a second
		// start the service twice.
		mHandler.sendEmptyMessageDelayed(STARTSERVICES, 1000);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = FontColumns.Impl.CONTENT_URI;
		String selection = null;
		String[] selectionArgs = null;
		
		// ParsePushReceiver writes this preference as 1 or 0.
		int showBuyFonts = Utils.getSharedPreferencesValue(getActivity(), "showBuyFonts");
		// hide paid fonts unless they have been enabled
		if(showBuyFonts == 0){
			// With showBuyFonts 0 and locale "en" the arguments are "4", "%en%" and "1", which
			// keeps rows with status below 4, a locale containing "en" and a price below 1.
			selection = "font_status < ? AND locale like ? AND price < ?";
			selectionArgs = new String[] {
					String.valueOf(4), "%"+mLocale+"%",
					String.valueOf(1) };
		}else{
			selection = "font_status < ? AND locale like ?";
			selectionArgs = new String[] {
					String.valueOf(4), "%"+mLocale+"%"};
		}
		return new CursorLoader(getActivity(), uri, PROJECTION, selection,
				selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Unlike the local list, the cursor goes to the adapter without a SortCursor wrapper.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
