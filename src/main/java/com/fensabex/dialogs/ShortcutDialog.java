/*
 * Lets the user press a key combination in a text field, shows it as readable text and offers it
 * to a listener on Ok. The constructor parses the starting shortcut string into binding and
 * displays it, and every key-down replaces binding and the text. On Ok, the listener's accept
 * returning true cancels the dialog, while false shows an alert; Cancel always cancels.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.settings.AppSettings.KeyBinding;

public class ShortcutDialog
{
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private View view;
 
	private EditText shortcutEdit; 
	private OnShortcutListener listener;
	private KeyBinding binding;
	private Context context;
	
	public ShortcutDialog(Context context, String shortcut, OnShortcutListener listener)
	{
		this.context = context;
		binding= new KeyBinding(shortcut);
		
		builder = new AlertDialog.Builder(context);
		LayoutInflater li = (LayoutInflater) AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.dialog_shortcut, null);
		builder.setView(view);		
		
		shortcutEdit = (EditText)view.findViewById(R.id.shortcutValueEt);
		
		shortcutEdit.setText(toDisplayString(new KeyBinding(shortcut)));
		shortcutEdit.setOnKeyListener(keyListener);
		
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
	 * Builds text such as "CTRL+SHIFT+S" from modifier bits and the key's character, or its name
	 * from keyName when the character is a control character or space.
	 */
	public static String toDisplayString(KeyBinding binding)
	{
		String out="";
		// The synthetic event carries no meta state, so getUnicodeChar gives the unmodified
		// character, which is upper-cased below. For example, KEYCODE_S with CTRL and SHIFT gives
		// "CTRL+SHIFT+S".
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,binding.keyCode);
		
		// Modifiers are appended in the fixed order CTRL, SHIFT, ALT, FN, whatever order they were
		// pressed in.
		if((binding.modifiers & KeyEvent.META_CTRL_ON) != 0)
			out+="+CTRL";
		if((binding.modifiers & KeyEvent.META_SHIFT_ON) != 0)
			out+="+SHIFT";
		if((binding.modifiers & KeyEvent.META_ALT_ON) != 0)
			out+="+ALT";
		if((binding.modifiers & 0x10000) != 0)
			out+="+FN"; 
		
		// Control keys and space map to chars up to ' ' and fall back to keyName; digits and
		// punctuation show their own character.
		if(Character.toUpperCase((char)event.getUnicodeChar())<= ' ')
    	{
			out+="+"+keyName(binding.keyCode);
    	}
		else
		{
			out+="+"+Character.toUpperCase((char)event.getUnicodeChar());
		}
		// Each part starts with '+', so the leading one is dropped: "+TAB" becomes "TAB".
		if(out.charAt(0) == '+')
			out=out.substring(1);
		else if(out.charAt(out.length()-1) == '+')
		{
			if(out.length()>2)
				out=out.substring(0, out.length()-2);
		}
		
		
		return out;
	}
	
	/**
	 * Names the non-printing keys. Any other code yields an empty name, so CTRL with an unlisted
	 * key shows as "CTRL+".
	 */
	private static String keyName(int keyCode)
	{
		String name="";
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_CAPS_LOCK:
			name="CAPS_LOCK";
		break;
		case KeyEvent.KEYCODE_ESCAPE:
			name="ESCAPE";
		break;
		case KeyEvent.KEYCODE_TAB:
			name="TAB";
		break;
		case KeyEvent.KEYCODE_ENTER:
			name="ENTER";
		break;
		case KeyEvent.KEYCODE_DPAD_UP:
			name="DPAD_UP";
		break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			name="DPAD_DOWN";
		break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			name="DPAD_LEFT";
		break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			name="DPAD_RIGHT";
		break;
		case KeyEvent.KEYCODE_DEL:
			name="DEL";
		break;
		case KeyEvent.KEYCODE_BACK:
			name="BACK";
		break;
		case KeyEvent.KEYCODE_PAGE_UP:
			name="PGUP";
		break;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			name="PGDOWN";
		break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			name="HOME";
		break;
		case KeyEvent.KEYCODE_MOVE_END:
			name="END";
		break;
		case KeyEvent.KEYCODE_INSERT:
			name="INSERT";
		break;
		case KeyEvent.KEYCODE_SPACE:
			name="SPACE";
		break;
		
		}
		return name;
	}
	
	/**
	 * Returning true consumes every key event, so keys never edit the field as text. Only key-down
	 * updates binding, together with the meta state held at that moment.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() 
	{
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				binding = new KeyBinding(keyCode, event.getMetaState());
				shortcutEdit.setText(toDisplayString(binding));
			}
			return true;
			
		}
	};
	
	DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface arg0, int which)
		{
			switch(which)
			{
				case AlertDialog.BUTTON_POSITIVE:
				{
					
					// With a null listener, Ok neither cancels nor alerts.
					if(listener != null)
					{
						if(listener.accept(binding))
							dialog.cancel();
						else
							DialogHelper.showAlert(context, "Error", "Shortcut already taken. Please choose a different one.");
					}
				
				}
				break;
				case AlertDialog.BUTTON_NEGATIVE:
					dialog.cancel();
				break;
			}
			
		}
	};
	
	
	/**
	 * accept returns false to reject a binding, which triggers the "already taken" alert.
	 */
	public static interface OnShortcutListener
	{
		public boolean accept(KeyBinding binding);
	}
}
