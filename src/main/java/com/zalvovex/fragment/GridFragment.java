package com.zalvovex.fragment;

import android.app.Fragment;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zalvovex.R;

/**
 * A fragment whose view (grid_fragment) holds a grid, used as ListFragment uses its list.
 */
public class GridFragment extends Fragment {

	public void setListAdapter(ListAdapter adapter) {
		getGridView().setAdapter(adapter);
	}

	public GridView getGridView() {
		return getView().findViewById(R.id.gridView);
	}
}
