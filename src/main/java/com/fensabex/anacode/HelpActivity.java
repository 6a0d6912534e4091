package com.fensabex.anacode;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page from the assets (its "Run" section tells how to build Android projects).
 */
public class HelpActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        WebView view = new WebView (this);
        setContentView (view);
        view.loadUrl ("file:///android_asset/help/index.html");
    }
}
