package com.fensabex.anacode;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Renders the HTML handed over in the "data" extra, with its scripts enabled.
 */
public class PreviewActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        WebView view = new WebView (this);
        view.getSettings ().setJavaScriptEnabled (true);
        setContentView (view);
        // With a null base URL, relative links in the HTML resolve to no file or site. The string
        // is taken as UTF-8 HTML.
        view.loadDataWithBaseURL (null, getIntent ().getStringExtra ("data"), "text/html", "UTF-8", null);
    }
}
