/*
 * Shows a titled list of strings, hands the tapped row to a caller's item-click listener and then
 * dismisses itself. The constructor inflates a layout with a listContent ListView and a listNameTV
 * title, binds the strings through an adapter with single-choice-styled rows, and keeps the soft
 * keyboard hidden; show() displays it. Every tap passes through the internal item listener, which
 * forwards position and id unchanged, so the caller indexes its own list by position.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;

import java.util.ArrayList;
import java.util.List;

public class ListPickerDialog 
{
	private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private ListView listView;
    private TextView titleText;
    private AdapterView.OnItemClickListener selectionListener;
    private Context context;
    
	public ListPickerDialog(Context context,  String listName, ArrayList<String> content, AdapterView.OnItemClickListener listener)
	{
		this.context = context;
		
		builder = new AlertDialog.Builder(context);
		
		View view = AnacodeActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_listpicker,null);
		
		listView = (ListView)view.findViewById(R.id.listContent);		
		listView.setAdapter(new SingleChoiceAdapter(context, android.R.layout.select_dialog_item, content));
		
		selectionListener = listener; 
		// The caller's listener is wrapped rather than attached directly, so that each tap also
		// dismisses the dialog.
		listView.setOnItemClickListener(itemClickListener);;
		
		titleText = (TextView)view.findViewById(R.id.listNameTV);
		titleText.setText(listName);
		
		builder.setView(view);
		dialog = builder.create();
		
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public void show()
    {
        dialog.show();  
    }
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
		{	
			// A null caller listener is allowed; the tap then only closes the dialog.
			if(selectionListener != null)
				selectionListener.onItemClick(parent, view, position, id);
			dialog.dismiss();
		}
	};
	
	/**
	 * Rows use the platform single-choice item layout; the resource id passed to super is not used
	 * by getView, which inflates its own row.
	 */
	private class SingleChoiceAdapter extends ArrayAdapter<String>
	{	     

		public SingleChoiceAdapter(Context context, int textViewResourceId, List<String> objects) 
		{
			super(context, textViewResourceId, objects);		
		}
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {

	    	View view = convertView;
	    	// Recycled rows are reused as they are and only new rows are inflated; either way
	    	// text1 is refilled for the current position.
	    	if (view == null) 
	    	{
	            LayoutInflater vi = LayoutInflater.from(getContext());
	            view = vi.inflate(android.R.layout.select_dialog_singlechoice, null);	   
	    	}	  
	        
	        CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
	        text.setText(getItem(position));	
	        
	        return view;
	    }
	}
	
	
}
