/*
 * Shows a modal, step-by-step tour read from a JSON asset, with an image and HTML text for each
 * step. The constructor inflates the layout, parses the asset's "steps" array into TourStep
 * entries, draws the first step and shows the dialog at once. After that, the shared stepIndex
 * moves under the Prev and Next buttons, and showStep redraws the views for it. On the last step
 * Next becomes the close action and the opt-out checkbox appears.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.editor.FileUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickTourDialog {

	private TextView prevButton;
	private TextView nextButton;
	private ImageView imageView;
	private TextView textView;
	private TextView titleView;
	private AlertDialog dialog;
	private View rootView;
	private Context context;
	private int stepIndex;
	private AlertDialog.Builder dialogBuilder;
	private ArrayList<TourStep> steps;
	private CheckBox dontShowCheckBox;
	
	/**
	 * Fires on any change of the box, checked or unchecked, and stores the current version code
	 * under "lastVersion"; nothing is written when the activity has no preferences.
	 */
	private CompoundButton.OnCheckedChangeListener dontShowListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			SharedPreferences prefs = AnacodeActivity.getInstance().getPrefs();
			if(prefs!=null){
				prefs.edit().putInt("lastVersion", AnacodeActivity.getInstance().getVersionCode()).commit();
			}
		}
	};
	
	private View.OnClickListener navClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.quickTourPrevBtn:
				// showStep hides Prev on step 0, and this check also keeps the index from going
				// below zero.
				if(stepIndex>0){
					showStep(--stepIndex);
				}
				break;
			case R.id.quickTourNextBtn:
				// On the last step the button reads GOT IT and closes the dialog instead of
				// advancing, so stepIndex never passes steps.size()-1.
				if(stepIndex==steps.size()-1){
					dismiss();
				}else{
					showStep(++stepIndex);
				}
				break;
			}
		}
	};
	
	/**
	 * whatsNew only picks the header text; filePath names an asset holding an object with a
	 * "steps" array whose entries each carry "image" and "text" strings.
	 */
	public QuickTourDialog(Context context,String filePath,boolean whatsNew) {
		this.context=context;
		stepIndex=0;
		dialogBuilder=new AlertDialog.Builder(context);
		LayoutInflater li=(LayoutInflater)AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView=li.inflate(R.layout.quicktour_layout, null);
		prevButton=(TextView)rootView.findViewById(R.id.quickTourPrevBtn);
		nextButton=(TextView)rootView.findViewById(R.id.quickTourNextBtn);
		imageView=(ImageView)rootView.findViewById(R.id.quickTourIV);
		textView=(TextView)rootView.findViewById(R.id.quickTourTV);
		titleView=(TextView)rootView.findViewById(R.id.quicktour_hederTV);
		dontShowCheckBox=(CheckBox)rootView.findViewById(R.id.quicktour_dont_show_cbx);
		dontShowCheckBox.setOnCheckedChangeListener(dontShowListener);
		
		if(whatsNew){
			titleView.setText("WHAT'S NEW");
		}else{
			titleView.setText("WELCOME TO ANACODE");
		}
		
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		
		dialogBuilder.setView(rootView);
		
		// Any failure here, such as a missing asset, invalid JSON or a step without both keys,
		// ends the constructor with the dialog neither created nor shown.
		try {
			steps=new ArrayList<QuickTourDialog.TourStep>();
			JSONObject tourJson=new JSONObject(FileUtils.readAssetAsString(context, filePath));
			JSONArray stepsJson=tourJson.getJSONArray("steps");
			for(int i=0;i<stepsJson.length();i++){
				JSONObject step=stepsJson.getJSONObject(i);
				steps.add(new TourStep(step.getString("image"), step.getString("text")));
			}
			showStep(stepIndex);
			dialog=dialogBuilder.create();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Back presses do not close it; the tour ends through GOT IT or a call to dismiss().
			dialog.setCancelable(false);
			dialog.show();
			
		} catch (Exception e) {}
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	private void showStep(int idx){
		// The image string is a drawable resource name looked up at runtime; an unknown name gives
		// identifier 0.
		imageView.setImageResource(context.getResources().getIdentifier(steps.get(idx).imageName, "drawable", context.getPackageName()));
		textView.setText(Html.fromHtml(steps.get(idx).text));
		nextButton.setText(idx==steps.size()-1?"GOT IT":"NEXT");
		dontShowCheckBox.setVisibility(idx==steps.size()-1?TextView.VISIBLE:TextView.GONE);
		prevButton.setVisibility(idx==0?TextView.GONE:TextView.VISIBLE);
	}
	
	
	private static class TourStep{
		public String imageName;
		public String text;
		
		public TourStep(String image,String text) {
			imageName=image;
			this.text=text;
		}
		
	}
}
