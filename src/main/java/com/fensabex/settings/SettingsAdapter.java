/*
 * Binds one level of JSON settings items to rows and turns taps on them into edits. Each item
 * carries "type", "name" and usually "value". getView reads these to fill a row, and onItemClick
 * picks an editor by "type". Every editor ends in store, which writes the new value into that same
 * JSONObject, saves the settings and redraws the rows. FTP servers are added and removed as whole
 * submenus, and the parent menu is shown again afterwards.
 */
package com.fensabex.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.Explorer;
import com.fensabex.anacode.R;
import com.fensabex.dialogs.ColorPickerDialog;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.dialogs.IntegerPickerDialog;
import com.fensabex.dialogs.KeystoreDialog;
import com.fensabex.dialogs.ShortcutDialog;
import com.fensabex.dialogs.TextPickerDialog;
import com.fensabex.jni.NHelper;
import com.fensabex.settings.AppSettings.KeyBinding;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of one settings level: a label and the current value of each item. A tap opens what
 * the item's "type" needs (a submenu, a picker dialog, Explorer, the keystore dialog) and every
 * change is stored through AppSettings.save(). A long tap on an FTP server asks to remove it.
 */
public class SettingsAdapter extends ArrayAdapter<JSONObject> implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private int rowLayout;

	public SettingsAdapter(Context context, int rowLayout,
			ArrayList<JSONObject> items) {
		// getMenuItems gives null for a level it cannot read: it is shown empty.
		super(context, rowLayout, items != null ? items
				: new ArrayList<JSONObject>());
		// The row layout must contain settingNameTv, settingValueTv and settingValueCbx, because
		// getView looks all three up on every row.
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(
				getContext()).inflate(rowLayout, parent, false);
		TextView label = (TextView) row.findViewById(R.id.settingNameTv);
		TextView value = (TextView) row.findViewById(R.id.settingValueTv);
		CheckBox check = (CheckBox) row.findViewById(R.id.settingValueCbx);

		JSONObject item = getItem(position);
		label.setText(item.optString("name"));
		// Recycled rows still carry the text, colour and checkbox of their last item, so all three
		// are reset before the type-specific branch.
		value.setText("");
		value.setBackgroundColor(Color.TRANSPARENT);
		check.setVisibility(View.GONE);

		String type = item.optString("type");
		if (type.equals("boolean")) {
			// the row takes the taps
			check.setChecked(item.optBoolean("value"));
			check.setClickable(false);
			check.setVisibility(View.VISIBLE);
		} else if (type.equals("color")) {
			// a swatch of the colour
			value.setText("      ");
			// parseColor throws on text it cannot read. Values written by this adapter have the
			// form "#AARRGGBB", for example "#FF3366CC".
			value.setBackgroundColor(Color.parseColor(item.optString("value")));
		} else if (type.equals("menu")) {
			value.setText(">");
		} else if (type.equals("shortcut")) {
			value.setText(ShortcutDialog.toDisplayString(new KeyBinding(item
					.optString("value"))));
		} else if (type.equals("integer") || type.equals("file")
				|| (type.equals("text") && !isPassword(item))) {
			// Password text rows fall through every branch and show nothing. Other text, integers
			// and file paths show the stored value as it is.
			value.setText(item.optString("value"));
		}
		return row;
	}

	private static boolean isPassword(JSONObject item) {
		// Matches on the label, ignoring case, so both "Password" and "Keystore password" count.
		return item.optString("name").toLowerCase().contains("password");
	}

	private AppSettings settings() {
		return AnacodeActivity.getInstance().getSettings();
	}

	/**
	 * notifyDataSetChanged runs even when put fails, so the rows always show what the item now
	 * holds.
	 */
	private void store(JSONObject item, Object value) {
		try {
			item.put("value", value);
			settings().save();
		} catch (JSONException e) {
			DialogHelper.showAlert(getContext(), "Error", e.getMessage());
		}
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final JSONObject item = getItem(position);
		String type = item.optString("type");
		String label = item.optString("name");
		try {
			if (type.equals("menu")) {
				SettingsActivity.getInstance().showSubmenu(
						item.getJSONObject("items"));
			} else if (type.equals("boolean")) {
				// getBoolean throws JSONException for a missing value, and that reaches the alert
				// at the end of onItemClick.
				store(item, !item.getBoolean("value"));
			} else if (type.equals("integer")) {
				new IntegerPickerDialog(getContext(), label,
						item.getInt("value"),
						new IntegerPickerDialog.OnValueSelectedListener() {
							public void onValueSelected(int value) {
								store(item, value);
							}
						}).show();
			} else if (type.equals("color")) {
				new ColorPickerDialog(getContext(), Color.parseColor(item
						.getString("value")),
						new ColorPickerDialog.ColorPickerListener() {
							public void onOk(ColorPickerDialog dialog, int color) {
								// %08X keeps the alpha byte, so opaque red 0xFFFF0000 is stored as
								// "#FFFF0000", which parseColor reads back unchanged.
								store(item, String.format("#%08X", color));
							}

							public void onCancel(ColorPickerDialog dialog) {
							}
						}).show();
			} else if (type.equals("text")) {
				// A password comes back encrypted from the dialog and is kept so.
				boolean password = isPassword(item);
				new TextPickerDialog(getContext(), label,
						password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
								: InputType.TYPE_CLASS_TEXT, password ? ""
								: item.getString("value"),
						new TextPickerDialog.ValueCallback() {
							public void onValueEntered(String value, Object tag) {
								store(item, value);
							}
						}).show();
			} else if (type.equals("shortcut")) {
				final String current = item.getString("value");
				new ShortcutDialog(getContext(), current,
						new ShortcutDialog.OnShortcutListener() {
							public boolean accept(KeyBinding binding) {
								// 8 hex digits of key code, then the modifiers, in lower case like
								// settings.json: isKeyFree compares the strings
								String hex = String.format("%08x%x",
										binding.keyCode, binding.modifiers);
								if (!hex.equals(current)
										&& !settings().isKeyFree(hex))
									return false;
								store(item, hex);
								return true;
							}
						}).show();
			} else if (type.equals("file")) {
				// The extras select Explorer's open mode. Because the activity is started for a
				// result, a tapped file comes back in the "data" extra instead of being opened.
				Bundle params = new Bundle();
				params.putBoolean("data", false);
				params.putBoolean("folderDialog", false);
				// An empty value gives null, so Explorer starts at the external storage root.
				params.putString("currentFolder", folderOf(item.getString("value")));
				SettingsActivity.getInstance().launchActivity(Explorer.class,
						params, new AnacodeActivity.ActivityResultListener() {
							public void onResult(int resultCode, Intent data) {
								// Only RESULT_OK is read. Any other result leaves the item
								// unchanged.
								if (resultCode == SettingsActivity.RESULT_OK)
									store(item, data.getExtras().getString("data"));
							}
						});
			} else if (type.equals("keystorescreatebtn")) {
				createKeystore();
			} else if (type.equals("addbutton")) {
				addFtpServer();
			}
		} catch (JSONException e) {
			DialogHelper.showAlert(getContext(), "Error", e.getMessage());
		}
	}

	private static String folderOf(String path) {
		// A bare name such as "key.jks" has no parent, and this also yields null.
		return path.isEmpty() ? null : new File(path).getParent();
	}

	private void createKeystore() throws JSONException {
		// The keystore item holds "file" and "password" children inside its "items".
		final JSONObject keystore = settings().getItem("keystore")
				.getJSONObject("items");
		new KeystoreDialog(SettingsActivity.getInstance(), folderOf(keystore
				.getJSONObject("file").getString("value")),
				new KeystoreDialog.OnKeystoreCreatedListener() {
					public void onKeystoreCreated(String keystoreFileName,
							String targetFolder, String keystorePassword) {
						try {
							// The password is written without a save of its own. The store call
							// just below saves the whole settings, so the password and the path
							// are written together.
							keystore.getJSONObject("password").put("value",
									NHelper.encrypt(keystorePassword));
							store(keystore.getJSONObject("file"), targetFolder
									+ "/" + keystoreFileName);
						} catch (JSONException e) {
							DialogHelper.showAlert(getContext(), "Error",
									e.getMessage());
						}
					}
				}).show();
	}

	private void addFtpServer() {
		new TextPickerDialog(getContext(), "Server name",
				InputType.TYPE_CLASS_TEXT, "",
				new TextPickerDialog.ValueCallback() {
					public void onValueEntered(String name, Object tag) {
						// A blank name closes the dialog without adding a server.
						if (name.trim().isEmpty())
							return;
						try {
							JSONObject items = new JSONObject();
							// Each new server gets five entries: empty host, user and password,
							// directory "/", and binary transfer on.
							items.put("host", entry("text", "Host", 1, ""));
							items.put("user", entry("text", "User", 2, ""));
							items.put("password", entry("text", "Password", 3, ""));
							items.put("directory", entry("text", "Directory", 4, "/"));
							items.put("binary", entry("boolean", "Binary transfer", 5, true));
							JSONObject server = new JSONObject();
							server.put("type", "menu");
							server.put("name", name.trim());
							server.put("items", items);

							// putItem returns the ftp container, and its items are shown again so
							// the new server appears.
							JSONObject ftp = settings().putItem("ftp", server);
							settings().save();
							SettingsActivity.getInstance().showParentMenu(
									ftp.getJSONObject("items"));
						} catch (JSONException e) {
							DialogHelper.showAlert(getContext(), "Error",
									e.getMessage());
						}
					}
				}).show();
	}

	private static JSONObject entry(String type, String name, int order,
			Object value) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("type", type);
		entry.put("name", name);
		entry.put("sortorder", order);
		entry.put("value", value);
		return entry;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final JSONObject item = getItem(position);
		// only an FTP server entry has a "host"
		if (!item.optString("type").equals("menu")
				|| item.optJSONObject("items") == null
				|| !item.optJSONObject("items").has("host"))
			return false;

		DialogHelper.showYesNoDialog(getContext(), "Info", "Remove the server "
				+ item.optString("name") + "?",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// removeItem returns the container that held the server, and that
							// container is shown again after the save.
							JSONObject parent = settings().removeItem(item);
							settings().save();
							SettingsActivity.getInstance().showParentMenu(parent);
						} catch (JSONException e) {
							DialogHelper.showAlert(getContext(), "Error",
									e.getMessage());
						}
					}
				}, null);
		return true;
	}
}
