/*
 * Switches between the local and online font fragments with ActionBar tabs. onCreate adds both
 * fragments to the pager container in one transaction with the online one hidden, so only the
 * first tab's fragment shows at start. After that, each tab callback shows or hides the fragment
 * at the tab's position, inside the transaction the action bar supplies.
 */
package com.zalvovex.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zalvovex.R;
import com.zalvovex.fragment.LocalFontsFragment;
import com.zalvovex.fragment.OnlineFontsFragment;

/**
 * The launcher: the Local and Online tabs over fragment_pager's pager. Both fragments are made at
 * start; a tab shows its own and hides the other.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {

	/**
	 * Indexes must match tab positions: index 0 (local) goes with the first tab added and index 1
	 * (online) with the second. Reordering either one pairs tabs with the wrong fragments.
	 */
	private final Fragment[] mFragments = new Fragment[] { new LocalFontsFragment(),
			new OnlineFontsFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);
		getFragmentManager().beginTransaction().add(R.id.pager, mFragments[0])
				.add(R.id.pager, mFragments[1]).hide(mFragments[1]).commit();
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(R.string.local).setTabListener(this));
		bar.addTab(bar.newTab().setText(R.string.online).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.show(mFragments[tab.getPosition()]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.hide(mFragments[tab.getPosition()]);
	}

	/**
	 * Reselecting the tab that is already shown needs no change.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
