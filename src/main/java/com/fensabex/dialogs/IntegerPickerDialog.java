/*
 * Shows a labelled number field with Ok and Cancel buttons and reports a positive integer to a
 * listener. The constructor fills the field with the initial value and keeps the soft keyboard
 * visible, and show() displays the dialog. One shared button listener parses the text only when Ok
 * is pressed.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;

public class IntegerPickerDialog
{
	private AlertDialog.Builder builder;
    private View view;
    private AlertDialog dialog;
    
    private  TextView labelText;
    private  EditText valueEdit;
    private OnValueSelectedListener listener;
    
	public IntegerPickerDialog(Context context, String label, int initialValue, OnValueSelectedListener listener)
	{
		builder = new AlertDialog.Builder(context);
		LayoutInflater li = (LayoutInflater) AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.dialog_integerpicker, null);
		builder.setView(view);		
		
		valueEdit = (EditText)view.findViewById(R.id.intValueEt);
		valueEdit.setText(Integer.toString(initialValue));
		
		labelText = (TextView)view.findViewById(R.id.intValTv);
		labelText.setText(label);
		
		this.listener = listener;
		
		dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", buttonClickListener);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", buttonClickListener);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	public void show()
	{
		dialog.show();
	}
	
	/**
	 * Shared by both buttons and told apart by which.
	 */
	DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface arg0, int which)
		{
			switch(which)
			{
				case AlertDialog.BUTTON_POSITIVE:
				{
					int number;
					try
					{
						// Text that does not parse as an int returns here, before the listener and
						// the explicit cancel below; "abc" or a value beyond the int range both
						// end this way.
						number = Integer.parseInt(valueEdit.getText().toString());
					}
					catch(NumberFormatException e)
					{
						return;
					}
					// Only values of one or more reach the listener: "12" is reported as 12, while
					// "0" or "-3" return without a report.
					if(number>0)
					{
						if(listener != null)
							listener.onValueSelected(number);
					}
					else
						return;
				}
				break;
				case AlertDialog.BUTTON_NEGATIVE:
				break;
			}
			dialog.cancel();
		}
	};
	
	public static interface OnValueSelectedListener
	{
		public void onValueSelected(int value);
	}
}
