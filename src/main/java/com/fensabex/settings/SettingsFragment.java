package com.fensabex.settings;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;

/**
 * One level of the settings tree: a list whose rows and clicks belong to its SettingsAdapter.
 */
public class SettingsFragment extends ListFragment {
	/**
	 * Set through setAdapter; if that runs after onViewCreated, the list gets no click listeners.
	 */
	private SettingsAdapter adapter;

	public void setAdapter(SettingsAdapter adapter) {
		this.adapter = adapter;
		setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter takes clicks and long clicks as well as rows, so both follow the adapter set
		// before this.
		getListView().setOnItemClickListener(adapter);
		getListView().setOnItemLongClickListener(adapter);
	}
}
