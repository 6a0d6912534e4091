/*
 * Shows the settings JSON tree as nested list screens. onCreate takes the live tree from the main
 * activity's AppSettings and turns its child nodes into a sorted row list with getMenuItems. It
 * shows that list in a SettingsFragment inside settingsContainer. showSubmenu and showParentMenu
 * build the same kind of fragment for another node and swap it in with slide animations. The last
 * constructed instance is kept in a static field for getInstance, and launchActivity keeps one
 * result callback that onActivityResult forwards to.
 */
package com.fensabex.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeActivity.ActivityResultListener;
import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.anacode.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AnacodeBaseActivity {
	SettingsFragment fragment;
	private static SettingsActivity instance;
	private ActivityResultListener resultCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main_fragment);

		// This is AppSettings' own tree object, not a copy.
		JSONObject settings = AnacodeActivity.getInstance().getSettings()
				.getSettings();
		fragment = new SettingsFragment();
		SettingsAdapter adapter = new SettingsAdapter(this,
				R.layout.settings_listview_row, getMenuItems(settings));

		fragment.setAdapter(adapter);

		this.getFragmentManager().beginTransaction()
				.replace(R.id.settingsContainer, fragment).commit();

	}

	/**
	 * Each construction overwrites the static instance.
	 */
	public SettingsActivity() {
		instance = this;
	}

	@SuppressLint("ResourceType")
	public void showSubmenu(JSONObject item) {
		fragment = new SettingsFragment();
		SettingsAdapter adapter = new SettingsAdapter(this,
				R.layout.settings_listview_row, getMenuItems(item));

		fragment.setAdapter(adapter);

		// Added to the back stack so the back key returns to the previous level.
		this.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_right_left,
						R.anim.slide_left_right, R.anim.slide_right_left,
						R.anim.slide_left_right)
				.replace(R.id.settingsContainer, fragment).addToBackStack(null)
				.commit();
	}

	@SuppressLint("ResourceType")
	public void showParentMenu(JSONObject item) {
		SettingsFragment parentFragment = new SettingsFragment();
		parentFragment.setAdapter(new SettingsAdapter(this,
				R.layout.settings_listview_row, getMenuItems(item)));

		// The current entry is popped before the parent list replaces it, and the new transaction
		// is itself added to the back stack.
		this.getFragmentManager().popBackStack();

		this.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_right_left,
						R.anim.slide_left_right, R.anim.slide_right_left,
						R.anim.slide_left_right).addToBackStack(null)
				.replace(R.id.settingsContainer, parentFragment).commit();
	}

	/**
	 * Returns the child objects whose type is one of the listed row types, sorted by sortorder
	 * ascending, with a missing sortorder counted as 0. Children without a type are skipped. An
	 * unknown type throws and is caught, so the whole result becomes null. Example: orders 2,
	 * none, 1 yield none, 1, 2; ties keep names() order because the sort is stable.
	 */
	public ArrayList<JSONObject> getMenuItems(JSONObject settings) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray names = settings.names();
			for (int i = 0; i < names.length(); i++) {
				if (settings.get(names.get(i) + "") instanceof JSONObject) {
					JSONObject obj = settings.getJSONObject(names.get(i) + "");
					if (obj.has("type")) {
						String type = obj.getString("type");
						if (type.equals("menu") || type.equals("integer")
								|| type.equals("color")
								|| type.equals("boolean")
								|| type.equals("text")
								|| type.equals("addbutton")
								|| type.equals("shortcut")
								|| type.equals("file")
								|| type.equals("keystorescreatebtn"))
							list.add(obj);
						else if (type.equals("array")) {
							// arrays are known but not listed as menu items
						} else
							throw new JSONException(
									"Unknow type for menu item: "
											+ obj.getString("name"));
					}
				}
			}
			Collections.sort(list, new Comparator() {
				public int compare(Object a, Object b) {
					JSONObject jsonA = (JSONObject) a;
					JSONObject jsonB = (JSONObject) b;
					return compareSortOrder(jsonA, jsonB);
				}

				public int compareSortOrder(JSONObject a, JSONObject b) {
					try {
						int orderA = 0;
						int orderB = 0;
						if (a.has("sortorder"))
							orderA = a.getInt("sortorder");
						if (b.has("sortorder"))
							orderB = b.getInt("sortorder");
						return orderA - orderB;
					} catch (Exception e) {
						return 0;
					}
				}
			});

		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	@Override
	public void launchActivity(Class<?> clazz, Bundle params, ActivityResultListener callback) {
		Intent i = new Intent();
		i.setClass(this, clazz);
		i.putExtras(params);
		// Only one callback is held: a later launch replaces it, and it is not cleared after use.
		resultCallback = callback;
		// The request code is fixed at 1 and is not checked when the result arrives.
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCallback != null)
			resultCallback.onResult(resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static SettingsActivity getInstance() {
		return instance;
	}
}
