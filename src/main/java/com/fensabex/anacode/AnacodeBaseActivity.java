package com.fensabex.anacode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the app's activities. Starts another activity for a result and hands the result to the
 * listener given with the launch.
 */
public class AnacodeBaseActivity extends Activity
{
    /* the listener of the last launch, called from onActivityResult */
    protected AnacodeActivity.ActivityResultListener resultListener;

    /**
     * Only the last launch is tracked: a second launch before the first result comes replaces the
     * listener, and the newer one gets the result.
     */
    public void launchActivity (Class<?> clazz, Bundle params, AnacodeActivity.ActivityResultListener callback)
    {
        Intent intent = new Intent (this, clazz);
        intent.putExtras (params);
        resultListener = callback;

        // 10001 belongs to the billing flow, so another code is used here.
        startActivityForResult (intent, 1);
    }
}
