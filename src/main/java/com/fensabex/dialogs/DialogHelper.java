package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;

/*
 * Class which provides methods that help to create Dialogs in AnaIDE
 * 
 * */
public class DialogHelper {
	
	//Shared instance of ProgressDialog.
	private static ProgressDialog progressDialog;
	
	public static String facebookUrl ="https://www.facebook.com/exampleapp"; 
	public static String facebookPage="exampleapp";
	
	/*
	 * Method called to show general Yes/No Dialog.
	 * Parameters
	 * 	title - title of Dialog
	 *  message - message to user
	 *  positiveListener - OnClickListener for "Yes" button
	 *  negativeListener - OnClickListener for "No" button
	 * */
	public static void showYesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener){
		showCustomDialog(context,title, message, "Yes", "No", positiveListener, negativeListener);
	}
	
	/*
	 * Method called to show a two-button Dialog with custom button labels.
	 * Parameters
	 * 	title - title of Dialog
	 *  message - message to user
	 *  yesString - label of the positive button
	 *  noString - label of the negative button
	 *  positiveListener - OnClickListener for the positive button
	 *  negativeListener - OnClickListener for the negative button
	 * */
	public static void showCustomDialog(Context context, String title, String message, String yesString, String noString, 
										DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener){

		// Built through create() so that buttons are attached with setButton instead of through
		// the Builder.
		AlertDialog dialog = new AlertDialog.Builder(context).create();

		dialog.setTitle(title);
		dialog.setMessage(message);
		// Not cancelable, so the dialog closes only through one of the two buttons and one
		// listener always runs.
		dialog.setCancelable(false);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, yesString, positiveListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, noString, negativeListener);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);

		dialog.show();
	}

	
	/*
	 * Shows Info Dialog with an "OK" button and no click listener.
	 * 
	 * */
	public static void showAlert(Context context, String title, String message){
		// A null listener still shows the OK button; clicking it just closes the dialog.
		showInfoDialog(context, title, message, null);
	}

	/* 
	 * Shows single custom Info Dialog.
	 * 
	 * */
	public static void showInfoDialog(Context context, String title, String message, DialogInterface.OnClickListener clickListener){

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the view is handed to the dialog through setView.
		View layout = inflater.inflate(R.layout.dialog_alert, null);
		
		TextView titleTV = (TextView)layout.findViewById(R.id.alertTitleTV);
		TextView messaheTV = (TextView)layout.findViewById(R.id.alertMessageTV);
		
		titleTV.setText(title);
		messaheTV.setText(message);
		
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		
		dialog.setView(layout);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", clickListener);
		dialog.setCancelable(false);
		
		dialog.show();
	}
	
	/* 
	 * Shows rate dialog once the "minimumRateDelay" preference (default 48 hours) has passed
	 * since installation or since the last "Later" click. 
	 * 
	 * */
	public static void showRateDialog(){
		
		try{
			// Stored value 0 means nothing has been recorded yet, and -1 means the user already
			// chose Rate, so the dialog never shows again.
			long lastShowTime = AnacodeActivity.getInstance().getPrefs().getLong("lastRateDialogShownTime", 0);
			// The default is 48 hours in milliseconds: 48*60*60*1000 = 172,800,000.
			long minimumDelay = AnacodeActivity.getInstance().getPrefs().getLong("minimumRateDelay", 48*60*60*1000);
			
			// If no time has been stored yet, the install time is used, so the first prompt comes
			// 48 hours after installation.
			if(lastShowTime == 0){
				lastShowTime = AnacodeActivity.getInstance().getPackageManager().getPackageInfo(AnacodeActivity.getInstance().getPackageName(), 0).firstInstallTime;
			}
			
			if(lastShowTime != -1){
				long timeDiff = System.currentTimeMillis()-lastShowTime;
				
				Log.d("Dots", "timeDiff: " + timeDiff);
				
				// A negative difference means the clock is now earlier than the stored time, and
				// the dialog shows rather than waiting indefinitely.
				if(timeDiff > minimumDelay ||  timeDiff < 0 ){
					
					showCustomDialog(AnacodeActivity.getInstance(), "Rate", "Do you like the app? Please rate it :)", "Rate", "Later", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 Uri uri = Uri.parse("market://details?id=" + AnacodeActivity.getInstance().getPackageName());
							    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							    // Opens the market: URI first and falls back to the web store page
							    // when no app handles it.
							    try {
							    	AnacodeActivity.getInstance().startActivity(goToMarket);
							    } catch (ActivityNotFoundException e) {
							       AnacodeActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW,
							    		   Uri.parse("http://play.google.com/store/apps/details?id=" +  AnacodeActivity.getInstance().getPackageName())));
							    }
							    
							    SharedPreferences.Editor editor = AnacodeActivity.getInstance().getPrefs().edit();
							    // Stores -1, so later calls skip the dialog permanently.
							    editor.putLong("lastRateDialogShownTime", -1);
							    editor.commit();
							    
							    AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
				                .setCategory("RateDialog")
				                .setAction("rate")
				                .setLabel("Rate dialog, rate click")
				                .build());
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							SharedPreferences.Editor editor = AnacodeActivity.getInstance().getPrefs().edit();
							// Later restarts the wait from now, using the same minimumDelay.
							editor.putLong("lastRateDialogShownTime", System.currentTimeMillis());
							editor.commit();
							
							AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
			                .setCategory("RateDialog")
			                .setAction("later")
			                .setLabel("Rate dialog, later click")
			                .build());
						}
					});
				}
			}
		}catch(Exception e){
			Log.d("Dots", "Exception: " + e.getMessage());
		}
	}
	
	
	/*
	 * Saves long value to Application's SharedPreferences.
	 * 
	 * */
	private static void saveLongPref(String key, long value){
		SharedPreferences.Editor editor = AnacodeActivity.getInstance().getPrefs().edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	/*
	 * Saves boolean value to Application's SharedPreferences.
	 * 
	 * */
	private static void saveBooleanPref(String key, boolean value){
		SharedPreferences.Editor editor = AnacodeActivity.getInstance().getPrefs().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/*
	 * 
	 * Shows social media dialog which contains buttons to the fan page on facebook and twitter.
	 * It is shown under timing rules like the Rate dialog, using the "minimumSocialMediaDelay" preference.
	 * Returns true if the dialog was shown.
	 * 
	 * */
	public static boolean showSocialMediaDialog(final Context context){
	
		try{
			// Uses the same sentinels as the rate dialog: 0 falls back to the install time and -1
			// stops the dialog permanently.
			long lastShowTime = AnacodeActivity.getInstance().getPrefs().getLong("lastSocialMediaDialogShownTime", 0);
			// The default delay is 24 hours, which is 86,400,000 ms.
			final long minimumDelay = AnacodeActivity.getInstance().getPrefs().getLong("minimumSocialMediaDelay", 24*60*60*1000);
			
			if(lastShowTime == 0){
				lastShowTime = AnacodeActivity.getInstance().getPackageManager().getPackageInfo(AnacodeActivity.getInstance().getPackageName(), 0).firstInstallTime;
			}
			
			if(lastShowTime != -1){
				long timeDiff = System.currentTimeMillis()-lastShowTime;
				
				if(timeDiff > minimumDelay || timeDiff < 0){
					
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dialog_social_media, null);
					
					Button likeBtn = (Button)layout.findViewById(R.id.social_media_likeBtn);
					Button followBtn = (Button)layout.findViewById(R.id.social_media_followBtn);
					final CheckBox dontShowCbx = (CheckBox)layout.findViewById(R.id.social_media_dont_show_cbx);
					
					// The "don't show" checkbox appears only after the user has clicked Like or
					// Follow in an earlier showing.
					if(AnacodeActivity.getInstance().getPrefs().getBoolean("socialMediaButtonClicked", false)){
						dontShowCbx.setVisibility(View.VISIBLE);
					}
					
					if(AnacodeActivity.getInstance().getTracker() != null){
						AnacodeActivity.getInstance().getTracker().send(new HitBuilders.EventBuilder()
		                .setCategory("Promotion")
		                .setAction("social media dialog")
		                .setLabel("Social media dialog shown.")
		                .build());
					}
					
					final AlertDialog dialog = new AlertDialog.Builder(context).create();
					
					dialog.setView(layout);
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							// When "don't show" is checked, the -1 that the checkbox listener
							// stored is kept and is not overwritten with a timestamp.
							if(!dontShowCbx.isChecked()){
								saveLongPref("lastSocialMediaDialogShownTime", System.currentTimeMillis());
								
								// The delay is raised to 48 hours only while it is still the
								// 24-hour default, so this happens once.
								if(minimumDelay == 24*60*60*1000){
									saveLongPref("minimumSocialMediaDelay", 48*60*60*1000);
								}
							}
						}
					});
					// Not cancelable, so the dialog closes only through Cancel, Like or Follow.
					dialog.setCancelable(false);
					
					dialog.show();
					
					// Listeners are attached after show(). They act on buttons inside the custom
					// layout, not on dialog buttons, so they must dismiss the dialog themselves.
					followBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
	
							try{
								saveBooleanPref("socialMediaButtonClicked", true);
								// The preferences are saved before the intent starts, so the click
								// counts even if the Twitter app is missing and the catch opens
								// the browser instead. A checked "don't show" keeps its -1.
								if(!dontShowCbx.isChecked())
									saveLongPref("lastSocialMediaDialogShownTime", System.currentTimeMillis());
								
								if(minimumDelay == 24*60*60*1000){
									saveLongPref("minimumSocialMediaDelay", 48*60*60*1000);
								}
								
						        // get the Twitter app if possible
								Intent socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=examplestudio"));
								AnacodeActivity.getInstance().startActivity(socialIntent);
								
								if(AnacodeActivity.getInstance().getTracker() != null){
									AnacodeActivity.getInstance().getTracker().send(new HitBuilders.EventBuilder()
									.setCategory("Promotion")
	                				.setAction("twitter follow")
	                				.setLabel("Twitter follow button clicked.")
	                				.build());
								}
							}catch(Exception e){
						        // no Twitter app, revert to browser
								AnacodeActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, 
										Uri.parse("https://twitter.com/#!/examplestudio")));
							}
							dialog.dismiss();
						}
					});
					
					likeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Exceptions here are swallowed, so if no activity can open the link
							// the dialog simply closes.
							try{
								saveBooleanPref("socialMediaButtonClicked", true);
								if(!dontShowCbx.isChecked())
									saveLongPref("lastSocialMediaDialogShownTime", System.currentTimeMillis());
								
								if(minimumDelay == 24*60*60*1000){
									saveLongPref("minimumSocialMediaDelay", 48*60*60*1000);
								}
								
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(getFacebookLink(context)));
								context.startActivity(intent);
										
								if(AnacodeActivity.getInstance().getTracker() != null){
									AnacodeActivity.getInstance().getTracker().send(new HitBuilders.EventBuilder()
									.setCategory("Promotion")
	                				.setAction("facebook like")
	                				.setLabel("Facebook like button clicked.")
	                				.build());
								}
							}catch(Exception e){
								
							}
							dialog.dismiss();
						}
					});
					
					//don't show dialog again if checked
					dontShowCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
							SharedPreferences.Editor editor = AnacodeActivity.getInstance().getPrefs().edit();
							// Any change of the checkbox, whether checking or unchecking, stores
							// -1.
							editor.putLong("lastSocialMediaDialogShownTime", -1);
							editor.commit();
						}
					});
					// Returns true only when the dialog was actually shown. Skipping because of
					// timing, the -1 flag or an exception returns false.
					return true;
				}
			}
		}catch(Exception e){
			Log.d("Dots", "Exception: " + e.getMessage());
		}
		return false;
	}
	
	/*
	 * Return Facebook app URL if installed. 
	 * Otherwise returned URL points to facebook fan page. 
	 * 
	 * */
	public static String getFacebookLink(Context context){
		
		PackageManager pm = context.getPackageManager();
		String uri;
		
		try {
		    //check the version of the Facebook app and use the fb://facewebmodal/f? link for newer versions
		    
		    PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);

		    if(info.versionCode >= 3002850){
		    	uri = "fb://facewebmodal/f?href="+facebookUrl;
		    }else{
		    	uri = "fb://page/" + facebookPage;
		    }
		} catch (PackageManager.NameNotFoundException e) {
		    // With no Facebook app installed, the plain web URL is returned.
		    uri = facebookUrl;
		}
		
		return uri;
	}
	
	/*
	 * Shows progress dialog.
	 * 
	 * */
	public static void showProgressDialog(Context context, int style, String title, boolean isMovingBack, int max){
		// Each call replaces the shared instance, so hideProgressDialog affects only the most
		// recent one.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(max);
		progressDialog.setProgressStyle(style);
		progressDialog.setCancelable(isMovingBack);
		progressDialog.setTitle(title);
		progressDialog.show();
	}
	
	/*
	 * Dismisses single instance of progress dialog 
	 * 
	 * */
	public static void hideProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
}
