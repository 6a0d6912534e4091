/*
 * Lets the user pick a bundled sample project from a list loaded out of a JSON asset, unpack it
 * into a chosen folder and hand its location back. The constructor reads the samples, builds the
 * list, title and path views and creates the dialog, which show() then displays. The path view's
 * tag holds the absolute target folder; it starts at external storage and the folder browser
 * replaces it. A list tap extracts that sample's archive there, optionally adds the support
 * library jars, calls the SamplePickListener, closes the dialog and logs an analytics event.
 */
package com.fensabex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.Explorer;
import com.fensabex.anacode.R;
import com.fensabex.editor.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamplesDialog {

	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private View view;

	private TextView titleView;
	private TextView pathView;
	private Button browseButton;
	private ListView listView;

	private Context context;
	private ArrayList<Sample> samples;
	private SamplePickListener callback;
	private boolean copyLibs;

	private class SampleAdapter extends ArrayAdapter<Sample> {

		public SampleAdapter(Context context, int textViewResourceId,
				List<Sample> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new sample_row is inflated only when the list has no old view
			// to reuse.
			if (convertView == null) {
				LayoutInflater vi = AnacodeActivity
						.getInstance().getLayoutInflater();
				convertView = vi.inflate(R.layout.sample_row, null);
			}
			Sample sample = getItem(position);

			TextView name = (TextView) convertView
					.findViewById(R.id.sampleNameTv);
			TextView description = (TextView) convertView
					.findViewById(R.id.sampleDescTv);

			name.setText(sample.getName());
			description.setText(sample.getDescription());

			return convertView;
		}

	}

	private class Sample {
		private String sampleDesc;
		private String sampleName;
		private String archiveName;
		private String mainFile;

		/**
		 * Reads the four keys; if one is missing, the JSONException is swallowed and that field
		 * and those after it stay null.
		 */
		public Sample(JSONObject sampleJson) {
			try {
				sampleName = sampleJson.getString("SampleName");
				sampleDesc = sampleJson.getString("SampleDesc");
				archiveName = sampleJson.getString("SampleArchiveName");
				mainFile = sampleJson.getString("SampleMainFile");
			} catch (JSONException e) {

			}
		}

		public String getName() {
			return sampleName;
		}

		public String getDescription() {
			return sampleDesc;
		}

		public String getMainFile() {
			return mainFile;
		}
	}

	View.OnClickListener browseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Bundle params = new Bundle();
			// The explorer is launched with folderDialog set; on RESULT_OK its "data" extra is
			// read as the chosen directory.
			params.putBoolean("data", false);
			params.putBoolean("folderDialog", true);

			AnacodeActivity.getInstance().launchActivity(Explorer.class, params,
					new AnacodeActivity.ActivityResultListener() {

						@Override
						public void onResult(int resultCode, Intent data) {

							if (resultCode == Activity.RESULT_OK) {

								File dir = new File(data.getExtras().getString(
										"data"));

								// The label shows only the folder name, e.g. "/projects" for
								// /sdcard/projects, while the tag keeps the full path used for
								// extraction.
								pathView.setText("/" + dir.getName());
								pathView.setTag(dir.getAbsolutePath());

							}
						}
					});

		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Sample sample = samples.get(position);
			// Checks the label text, while the destination itself is read from the tag below.
			if (pathView.getText().toString().isEmpty()) {
				DialogHelper
						.showAlert(context, "Error",
								"Please pick a folder where to extrct the sample");
				return;
			}

			String dest = (String) pathView.getTag();

			// An extraction or copy error is reported and the dialog stays open, so nothing is
			// opened from a sample that was not written.
			try {
				// The archive is read from the assets "samples" folder, and the project is
				// expected under dest/sampleName, the path used for the library copies and the
				// callback.
				FileUtils.extractAssetZip(context, "samples/"
						+ sample.archiveName, dest);
				if(copyLibs){
					// With copyLibs set, the plain jar goes into the project's libs folder and the
					// copy from support_lib_dex into bin/dexlibs.
					FileUtils.copyAsset(context, "android-support-v4.jar", dest+"/"+sample.sampleName+"/libs", true);
					FileUtils.copyAsset(context, "support_lib_dex/android-support-v4.jar", dest+"/"+sample.sampleName+"/bin/dexlibs", true);
				}

			} catch (Exception e) {
				DialogHelper.showAlert(context, "Error",
						"There was an error while extracting the sample: " + e.getMessage());
				return;
			}
			
			// The listener gets the sample's main file name and the project folder, e.g. dest
			// "/sdcard" and sample "Hello" give "/sdcard/Hello".
			callback.onSamplePicked(sample.getMainFile(), dest + "/" + sample.sampleName);
			dialog.cancel();
			
			// Analytics stuff here
			AnacodeActivity.getInstance().tracker
			.send(new HitBuilders.EventBuilder()
					.setCategory("Samples Dialog")
					.setAction(sample.getName())
					.setLabel("Sample extracted").build());
			
			
		}
	};

	/**
	 * sampleFile names an asset holding a JSON array of sample objects; title is shown at the top,
	 * and copySupportLib decides whether the support jars are copied after extraction.
	 */
	public SamplesDialog(Context context, String title, String sampleFile,
			boolean copySupportLib, SamplePickListener callback) {
		this.context = context;
		this.callback = callback;
		copyLibs=copySupportLib;
		loadSamples(sampleFile);
		builder = new AlertDialog.Builder(context);
		view = AnacodeActivity.getInstance().getLayoutInflater()
				.inflate(R.layout.dialog_samples, null);
		listView = (ListView) view.findViewById(R.id.sampleList);
		listView.setAdapter(new SampleAdapter(AnacodeActivity.getInstance(),
				R.layout.sample_row, samples));
		listView.setOnItemClickListener(itemClickListener);
		titleView = (TextView) view.findViewById(R.id.sampleDialogTitle);
		titleView.setText(title);
		browseButton = (Button) view.findViewById(R.id.browseBtn);
		browseButton.setOnClickListener(browseListener);
		pathView = (TextView) view.findViewById(R.id.pathTv);
		// Label and tag both start as the external storage root, so a tap before browsing extracts
		// there.
		pathView.setText(Environment.getExternalStorageDirectory().getPath());
		pathView.setTag(Environment.getExternalStorageDirectory().getPath());
		builder.setView(view);
		dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	public void show() {
		dialog.show();
	}

	/**
	 * A read or array parse error leaves samples as it was, while a failure inside the loop leaves
	 * the new list partly filled; either way the exception is swallowed.
	 */
	public void loadSamples(String sampleFile) {
		try {

			JSONArray samplesJson = new JSONArray(FileUtils.readAssetAsString(context, sampleFile));
			samples = new ArrayList<Sample>();
			for (int i = 0; i < samplesJson.length(); i++) {
				samples.add(new Sample(samplesJson.getJSONObject(i)));
			}

		} catch (Exception e) {}
	}

	public interface SamplePickListener {
		public void onSamplePicked(String mainFile, String destinationDir);
	}

}
