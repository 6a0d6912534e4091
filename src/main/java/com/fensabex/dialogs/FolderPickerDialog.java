/*
 * Lets the user choose a folder through the Explorer activity and keeps the choice in a path
 * label, as a base for folder-based dialogs. The constructor inflates the given layout, which must
 * contain a browseBtn button and a pathTv text view, wires the browse button and builds the dialog
 * without showing it. The label shows only the folder's name while its tag holds the full path, so
 * subclasses read the chosen path from pathText's tag. A folder picked in Explorer replaces the
 * choice only when the subclass's isAcceptable returns true.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.anacode.Explorer;
import com.fensabex.anacode.R;

import java.io.File;

public abstract class FolderPickerDialog 
{
    protected AnacodeBaseActivity activity;
    protected TextView pathText;
    protected View view;
    protected AlertDialog dialog;
    private AlertDialog.Builder builder;
    private Button browseButton;
    private String currentFolder;
    
    /**
     * cancelable goes straight to the builder, so it decides whether back or an outside touch can
     * close the dialog.
     */
    public FolderPickerDialog(AnacodeBaseActivity activity, int layoutId, String folder, boolean cancelable)
    {
        this.activity = activity;
        builder = new AlertDialog.Builder(activity);
        LayoutInflater li = (LayoutInflater) this.activity.getSystemService(AnacodeActivity.LAYOUT_INFLATER_SERVICE);
        view = li.inflate(layoutId, null);
        builder.setView(view);        
        builder.setCancelable(cancelable);
        
        browseButton = (Button)view.findViewById(R.id.browseBtn);
        browseButton.setOnClickListener(browseClickListener);
        
        pathText = (TextView)view.findViewById(R.id.pathTv);       
        
        // The given folder is the starting choice: shown by name, its path in the tag.
        currentFolder = folder;
        if(folder != null)
        {
            pathText.setText(new File(folder).getName());
            pathText.setTag(folder);
        }
        
        
        dialog = builder.create();
    }
    
    /**
     * Filter applied to every folder Explorer returns; returning false leaves the previous name
     * and tag in place.
     */
    public abstract boolean isAcceptable(File selected);
    
    View.OnClickListener browseClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			Bundle params = new Bundle();
		    
		    params.putBoolean("data", false);
		    params.putBoolean("folderDialog", true);
		    // The folder given to the constructor, or null when there was none.
		    params.putString("currentFolder", currentFolder);
		    // The listener runs later, when Explorer finishes; any result code other than
		    // RESULT_OK leaves the label untouched.
		    activity.launchActivity(Explorer.class, params, new AnacodeActivity.ActivityResultListener()
			{
				
				@Override
				public void onResult(int resultCode, Intent result)
				{
					if(resultCode == activity.RESULT_OK)
					{
						File picked = new File(result.getExtras().getString("data"));
						
						if(isAcceptable(picked))
						{
							pathText.setText(picked.getName());
							// The tag keeps the absolute path, while the text shows only the last
							// path element, e.g. "/sdcard/src/app" is shown as "app".
							pathText.setTag(picked.getAbsolutePath());
						}
					}
					
				}
			});
		}
	};

    
}
