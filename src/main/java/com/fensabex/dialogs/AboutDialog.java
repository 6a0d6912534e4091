/*
 * Builds the About dialog once, in the constructor, from about_layout. It shows the app version
 * and a web link that responds to taps, and it wires two buttons that leave the app: one opens the
 * store listing and one opens a social profile. Every platform call goes through the
 * AnacodeActivity singleton, so that activity must already exist before an instance is made. show
 * only displays the dialog that was already built.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;

public class AboutDialog {
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private View contentView;
	
	private Context context;
	
	private Button followButton;
	private Button rateButton;
	private TextView versionNameText;
	private TextView webLinkText;

	public AboutDialog(Context context) {
		this.context = context;
		
		builder = new AlertDialog.Builder(context);
		// The inflater comes from the singleton activity rather than from the passed context; the
		// passed context is used only for the builder.
		contentView = ((LayoutInflater) AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.about_layout, null);
		builder.setView(contentView);
		
		followButton = (Button) contentView.findViewById(R.id.followBtn);
		followButton.setOnClickListener(twitterClickListener);
		
		rateButton = (Button) contentView.findViewById(R.id.rateBtn);
		rateButton.setOnClickListener(rateClickListener);
		
		versionNameText = (TextView) contentView.findViewById(R.id.versionNameTV);
		
		webLinkText = (TextView) contentView.findViewById(R.id.webLinkTV);
		// LinkMovementMethod lets links in this text respond to taps.
		webLinkText.setMovementMethod(LinkMovementMethod.getInstance());
		
		try
		{
			// If the package lookup throws, the catch shows a fixed version string instead.
			PackageInfo packageInfo = AnacodeActivity.getInstance().getPackageManager().getPackageInfo(AnacodeActivity.getInstance().getPackageName(), 0);
			versionNameText.setText(packageInfo.versionName);
		}
		catch(Exception ex) { versionNameText.setText("1.3.0.0"); }
		dialog = builder.create();
		// Keeps the soft keyboard hidden while the dialog is up.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	public void show() { dialog.show(); }
	
	View.OnClickListener rateClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// The market: scheme is tried first; when no installed app handles it,
			// ActivityNotFoundException sends the user to the web store page instead.
			Uri uri = Uri.parse("market://details?id=" + AnacodeActivity.getInstance().getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
			    AnacodeActivity.getInstance().startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
			    AnacodeActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW,
			            Uri.parse("http://play.google.com/store/apps/details?id=" + AnacodeActivity.getInstance().getPackageName())));
			}
			SharedPreferences.Editor editor = AnacodeActivity.getInstance().getPrefs().edit();
			// Once the user has gone to rate, the saved lastRateDialogShownTime is overwritten
			// with -1.
			editor.putLong("lastRateDialogShownTime", -1);
			editor.commit();
			
			AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
           .setCategory("Menu")
           .setAction("rate")
           .setLabel("Menu rate clicked")
           .build());
		}
	};
	
	View.OnClickListener twitterClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			try
			{
				Intent intent;
				// Any exception while opening the profile in an installed app, such as no app
				// handling the twitter: scheme, falls back to the web profile page.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="
						+ "exampledev"));
				AnacodeActivity.getInstance().startActivity(intent);
			}
			catch(Exception ex)
			{
				AnacodeActivity.getInstance().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/exampledev")));
			}
		}
	};
}
