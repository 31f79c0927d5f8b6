/*
 * Lists the fonts in the fonts content provider whose status is at least 4 and whose locale column
 * contains the current locale or "All". onCreateView fetches the shared managers and the locale.
 * onActivityCreated then builds the adapter, wires item clicks and starts loader 0, whose rows are
 * wrapped in a SortCursor before they reach the adapter. A tapped row's FontInfo, taken from the
 * row view's tag, is passed to UseFontsActivity with isOnline set to false.
 */
package com.zalvovex.fragment;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvovex.R;
import com.zalvovex.activity.UseFontsActivity;
import com.zalvovex.adapter.ListFontsAdapter;
import com.zalvovex.application.FontsApplication;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.database.FontColumns;
import com.zalvovex.database.SortCursor;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;

public class LocalFontsFragment extends ListFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Columns requested from the provider; the cursor handed to the adapter carries only these, so
	 * any column the adapter reads must appear here.
	 */
	private static final String[] PROJECTION = new String[] { "_id",
		"font_title", "font_name",
		"font_path", "total_bytes",
		"font_status", "font_url" };
	
	private ListFontsAdapter mAdapter;
	private ListView mListView;
	private FontsManager mFontsManager;
	private DownloadManager mDownloadManager;
	/**
	 * Locale used in the LIKE pattern; if it stayed empty the pattern would be "%%", which matches
	 * any non-null locale.
	 */
	private String mLocale = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mFontsManager = FontsManager.getInstance();
		if (getActivity() != null) {
			mDownloadManager = DownloadManager.getInstance(getActivity()
					.getContentResolver(), getActivity().getPackageName());
		}
		// Read here, before onActivityCreated creates the loader, so the query sees the current
		// locale.
		mLocale = FontsApplication.getLocale();
		return inflater.inflate(R.layout.list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		if (getActivity() != null) {
			mAdapter = new ListFontsAdapter(getActivity());
		}
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		}

		if (mListView == null) {
			mListView = getListView();
		}

		if (mListView != null) {
			mListView.setOnItemClickListener(this);
		}

		// Loader id 0 lets initLoader reconnect to an existing loader for this fragment instead of
		// starting a new query.
		getLoaderManager().initLoader(0, null, this);
	}

	public FontsManager getFontsManager() {
		return mFontsManager;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on the adapter having stored the row's FontInfo as the view tag; position and id
		// are not used.
		FontInfo fontInfo = (FontInfo) view.getTag();
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), UseFontsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isOnline", false);
			bundle.putSerializable("tag", fontInfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = FontColumns.Impl.CONTENT_URI;
		// downloaded fonts for the current locale or for all locales
		String selection = "font_status >= ? AND (locale like ? OR locale like ?)";
		// With locale "en" the arguments become "4", "%en%" and "%All%", so a row with status 4
		// and a locale column containing "en" anywhere is listed.
		String[] selectionArgs = new String[] { String.valueOf(4), "%"+mLocale+"%", "%All%"};
		return new CursorLoader(getActivity(), uri, PROJECTION, selection,
				selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The query passes no sort order, so the adapter sees the row order SortCursor produces
		// rather than the provider's.
		SortCursor cursor = new SortCursor(data);
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor when the loader resets, so it stops reading the old data.
		mAdapter.swapCursor(null);
	}
}
