/*
 * Sample activity that shows the main layout and counts taps on one button, rewriting its label on
 * each tap.
 */
package com.example.hello;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class HelloActivity extends Activity {
    private int taps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final Button button = (Button) findViewById(R.id.tapButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The count is an activity field starting at zero, so the first tap shows "Tapped
                // 1 times".
                taps++;
                button.setText("Tapped " + taps + " times");
            }
        });
    }
}
