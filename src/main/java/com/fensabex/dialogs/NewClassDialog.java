/*
 * Asks for a class name and a target folder, checks the input and leaves the actual creation to a
 * subclass through createClass. The real Ok handler is attached after show(), so a failed check or
 * a creation that has not called back leaves the dialog open. Only a callback from createClass
 * with a nonzero which notifies the OnClassCreatedListener with the name and the path read from
 * pathText's tag, then dismisses. Validation warnings and any exception thrown while handling Ok
 * are reported through DialogHelper alerts.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.anacode.R;

public abstract class NewClassDialog extends FolderPickerDialog
{
    private EditText nameEdit;

    private OnClassCreatedListener classListener;
    
    public NewClassDialog(AnacodeBaseActivity activity, String folder, OnClassCreatedListener listener)
    {
    	// false makes the dialog non-cancelable, so only the buttons close it.
    	super(activity, R.layout.dialog_new_class, folder, false);
        
        // The real handler is attached in show() so that the dialog stays open on invalid input
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", cancelClickListener);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        nameEdit = (EditText)view.findViewById(R.id.classNameEt);
        
        classListener = listener;
    }
    
    public void show()
    {
        
        dialog.show();
        // Must follow show(), since getButton returns the button only once the dialog has been
        // shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(okClickListener);   
    }
    
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface arg0, int arg1) 
        {
            dialog.cancel();
        }
    };
    
    View.OnClickListener okClickListener = new View.OnClickListener()
    {		
		@Override
		public void onClick(View v)
		{			
			try
			{
				if(validateInput())
				{
					final String folderPath = (String)pathText.getTag();
					final String className = nameEdit.getText().toString();
					createClass(folderPath, className, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// A which of 0 keeps the dialog open and skips the listener; any other
							// value reports the class and closes the dialog.
							if(which != 0)
							{
								if(classListener != null)
									classListener.onClassCreated(className, folderPath);
								NewClassDialog.this.dialog.dismiss();
							}
						}
					});
				}
			}
			catch(Exception e)
			{
				// Exceptions from validation or createClass are logged and shown.
				Log.d("Anacode", String.valueOf(e));
				DialogHelper.showAlert(activity, "Error", "There was an error while creating the class!");
			}
		}
	};
	
    
    public static interface OnClassCreatedListener
    {
    	public void onClassCreated(String className, String folderPath);
    }
    
    /**
     * Checks run in order: folder tag present and nonempty, name nonempty, name without spaces.
     * The first failure shows its warning and returns false; "My Class" fails the third check.
     */
    public boolean validateInput()
    {
    	String folderPath = (String)pathText.getTag();
		String className = nameEdit.getText().toString();
    	if(folderPath==null || folderPath.isEmpty())
		{
			DialogHelper.showAlert(activity, "Warning", "Please select class folder.");
			return false;
		}
		else if(className.isEmpty())
		{
			DialogHelper.showAlert(activity, "Warning", "Please provide class name.");
			return false;
		}
		else if(className.contains(" "))
		{
			DialogHelper.showAlert(activity, "Warning", " A class name cannot contain spaces.");
			return false;
		}
		else
			return true;
    }
    
    public abstract void createClass(String folderPath, String className, DialogInterface.OnClickListener listener);
   
}
