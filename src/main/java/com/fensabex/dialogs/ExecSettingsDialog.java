/*
 * Shows a dialog for editing a project's run settings: an output name, space-separated arguments
 * and whether the output is an executable or a library. The constructor builds the dialog, picks
 * the working directory and fills the fields from the config loaded for that directory; show()
 * then displays it. Pressing Ok writes the settings as JSON to a .anacode file in that directory,
 * then passes the same values to the ExecSubmitListener.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.droid.BuildHelper;
import com.fensabex.editor.FileUtils;
import com.fensabex.execution.AnacodeConfig;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecSettingsDialog {
	
	/**
	 * Saved to the config file as the strings "exec" and "lib", not by enum name.
	 */
	public enum ExecType{
		EXECUTABLE,LIBRARY
	}
	
	/**
	 * Called only after the .anacode file was written without an exception, with the arguments
	 * already split on single spaces.
	 */
	public interface ExecSubmitListener{
		public void onExecSubmitted(String name, String[] args, String workingPath, ExecType type);
	}
	
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	
	private EditText nameField;
	private EditText argsField;
	private View execTypeLayout;
	private TextView outputTitle;
	private RadioButton executableRadio;
	private RadioButton libraryRadio;
	
	private View dialogView;
	private ExecSubmitListener listener;
	private String workingPath;
	private boolean readOnly;
	
	// On "Ok" the settings are saved as JSON to .anacode in the working directory
	DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
              try {
	            	JSONObject config = new JSONObject();
	            	config.put("name", nameField.getText().toString());
	            	// Each space-separated argument is saved as a string, so "1 2" becomes ["1","2"].
	            	config.put("args", new JSONArray(Arrays.asList(TextUtils.split(argsField.getText().toString(), " "))));
	            	// Whenever the executable radio is not checked the type is saved as "lib",
	            	// even if neither radio is checked.
	            	config.put("type", executableRadio.isChecked() ? "exec" : "lib");
	            	
	            	FileUtils.writeTextFile(workingPath+"/.anacode", false, config.toString());
	            	
	            	// A null listener only skips the callback; the settings file has already been
	            	// written.
	            	if(listener != null)
	            		listener.onExecSubmitted(nameField.getText().toString(),TextUtils.split(argsField.getText().toString(), " "), workingPath, executableRadio.isChecked() ? ExecType.EXECUTABLE : ExecType.LIBRARY);
	            }catch(Exception e){
	            	// A failure in building the JSON or in writing the file lands here, so the
	            	// listener is not called and the error alert is shown instead.
	            	DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "There was an error while saving the run settings!");
	            }
                break;
	        default:
	          // Do nothing.
		      }
		      // Runs for both buttons, so Cancel only closes the dialog, while Ok closes it after
		      // saving or after the error alert.
		      ExecSettingsDialog.this.dialog.cancel(); 
				
		}
	}; 	
	
	
	public ExecSettingsDialog(Context context, String path, boolean readOnly, ExecSubmitListener listener){
			builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        dialogView =  inflater.inflate(R.layout.dialog_exec_settings, null);
	        
	        builder.setView(dialogView);
	        
	        execTypeLayout = dialogView.findViewById(R.id.execTypeLL);
	        outputTitle = (TextView)dialogView.findViewById(R.id.outputExecTV);
	        nameField = (EditText)dialogView.findViewById(R.id.outputExecET);
	        argsField = (EditText)dialogView.findViewById(R.id.outputExecArgsET);
	        
	        executableRadio = (RadioButton)dialogView.findViewById(R.id.executableRB);
	        libraryRadio = (RadioButton)dialogView.findViewById(R.id.libraryRb);
	        
	        this.listener = listener;
	        dialog = builder.create();
			
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", buttonListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", buttonListener);
			
			dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			this.readOnly = readOnly;
			
			// Read-only mode hides the name and type inputs and leaves only the arguments. On Ok
			// the hidden name field's text and the radio state are still saved, so whatever the
			// loaded config put there is kept.
			if(readOnly)
		    {
		    	outputTitle.setVisibility(View.GONE);
		    	execTypeLayout.setVisibility(View.GONE);
		    
		    	nameField.setVisibility(View.GONE);
		    }	
			
			File pathFile = new File(path);
			
			
			// Read-only mode uses the directory of the manifest that BuildHelper finds from the
			// path, and workingPath stays null if none is found. Otherwise the working directory
			// is the parent folder of the given file.
			if(readOnly)
			{
				BuildHelper.ManifestInfo info = BuildHelper.findManifest(pathFile);
				if(info != null)
					workingPath = info.directory;
			}else
				workingPath = pathFile.getParent();
			
			// When no config is returned, the fields keep their layout defaults.
			AnacodeConfig.Command cmd = AnacodeConfig.loadConfig(workingPath);
			
			if(cmd != null)
			{
				nameField.setText(cmd.getName());
				// Joining with single spaces undoes the split done on save, so saved args
				// ["1","2"] show as "1 2".
				argsField.setText(TextUtils.join(" ", cmd.getArgs()));
				
				if(cmd.getType() == ExecType.LIBRARY)
					libraryRadio.setChecked(true);
			}
	}
	
	public void show(){
		dialog.show();
	}
}
