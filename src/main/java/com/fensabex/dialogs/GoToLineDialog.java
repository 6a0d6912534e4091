/*
 * Asks for a line number and moves the editor to that line. Each call to show() inflates a new
 * layout and creates a new dialog from the builder made in the constructor. Both buttons share one
 * listener, which jumps on GO and then closes the dialog.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;

public class GoToLineDialog {
	
	AlertDialog dialog;
	View dialogView;
	AlertDialog.Builder builder;
	EditText lineInput;
	
	public GoToLineDialog()
	{
		builder = new AlertDialog.Builder(AnacodeActivity.getInstance());
	
	}
	
	public void show(DialogInterface.OnClickListener acceptListener, DialogInterface.OnClickListener cancelListener){
		
		LayoutInflater inflater = (LayoutInflater) AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new layout is inflated on every call, so the input starts empty each time.
        dialogView =  inflater.inflate(R.layout.dialog_goto, null);
        
        builder.setView(dialogView);
        
        lineInput = (EditText)dialogView.findViewById(R.id.lineNumber);
        
        dialog = builder.create();
		
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "GO", clickListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", clickListener);
        
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
       
        dialog.show();
	}
	
	// The entered line number is 1-based; the editor receives it 0-based
	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	              try{
	            	  // Empty or non-numeric text throws NumberFormatException, which is caught
	            	  // below to show the error alert; the dialog still closes afterwards.
	            	  Integer lineNumber = Integer.valueOf(lineInput.getText().toString());
	            	  
	            	  AnacodeActivity.getInstance().goToLine(lineNumber<=0 ? 0 : lineNumber-1);
	            	  
	              }catch(NumberFormatException e){
	            	  DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "Wrong line number format!");
	              }
	              break;
	        default:
		      }
		      // Runs for both buttons, so Cancel only closes the dialog.
		      GoToLineDialog.this.dialog.cancel();
			
		}
	};
}
