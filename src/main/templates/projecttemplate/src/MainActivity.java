/*
 * Activity template that shows the hello string in a TextView built in code, not a layout;
 * placeholders need replacing before compiling.
 */
package %package%;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class %activityname% extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.hello);
		setContentView(text);
	}
}
