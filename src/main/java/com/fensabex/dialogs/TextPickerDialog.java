/*
 * Prompts for one line of text with a label and initial value and returns it through
 * ValueCallback, together with an optional caller tag. When the caller's input type includes the
 * password variation, a non-empty answer is passed through NHelper.encrypt before the callback
 * sees it.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.jni.NHelper;

public class TextPickerDialog {

	private AlertDialog.Builder builder;
	private View view;
	private EditText input;
	private AlertDialog dialog;
	private TextView valueLabel;
	private ValueCallback callback;
	private Object tag;
	private int inputType;

	DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (callback != null) {
					String res=input.getText().toString();
					// Tests the raw type given by the caller, not the one set on the field: 0x81
					// (class text plus password) gets plain text input from inputTypeFor yet still
					// passes this bit test and is encrypted.
					if((inputType&InputType.TYPE_TEXT_VARIATION_PASSWORD)==InputType.TYPE_TEXT_VARIATION_PASSWORD && !res.isEmpty()){
						res=NHelper.encrypt(res);
					}
					callback.onValueEntered(res,tag);
				}
				break;
			}
			// Both Ok and Cancel end here; only Ok calls the callback, and a null callback is
			// skipped.
			TextPickerDialog.this.dialog.cancel();

		}
	};

	public TextPickerDialog(Context context, String label, int inputType,
			String initialValue, ValueCallback callback) {
		builder = new AlertDialog.Builder(context);
		LayoutInflater li = (LayoutInflater) AnacodeActivity.getInstance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.dialog_textpicker, null);

		builder.setView(view);
		input = (EditText) view.findViewById(R.id.textValueEt);
		input.setInputType(inputTypeFor(inputType));
		input.setText(initialValue);
		valueLabel = (TextView) view.findViewById(R.id.textValTv);
		valueLabel.setText(label);
		this.callback = callback;
		dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", buttonListener);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", buttonListener);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		tag = null;
		this.inputType=inputType;
	}

	public TextPickerDialog(Context context, String label, int inputType,
			String initialValue, Object tag, ValueCallback callback) {
		this(context, label, inputType, initialValue, callback);
		// The tag is set after the chained constructor, which first resets it to null.
		this.tag = tag;
	}

	/**
	 * Only the bare password variation maps to a masked text field; every other value, including
	 * 0, becomes plain TYPE_CLASS_TEXT.
	 */
	private int inputTypeFor(int type){
		int typ=InputType.TYPE_CLASS_TEXT;
		switch(type){
		case InputType.TYPE_TEXT_VARIATION_PASSWORD:
			typ=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		}
		return typ;
	}
	
	public void show() {
		dialog.show();
	}

	public interface ValueCallback {
		public void onValueEntered(String value, Object tag);
	}

}
