/*
 * Main screen of a code editor: it keeps a list of open files, shows one of them in a syntax
 * editor, and switches the highlighter, keyboard help and menu items to match that file's
 * language. onCreate builds the highlighters, keyboards and panels, loads the saved file list and
 * picks a first file whose language is enabled. Every file switch runs saveEditorState, then
 * configureKeyboards, then loadFile, which ends in onFileChanged and startBackgroundParse. Edits
 * are saved into currentFile before it is reassigned, because every one of these steps reads that
 * field. In-app billing setup queries an inventory whose callback refreshes the HTML highlighter
 * and the editor. The menu handler sends work to the build, run, export and dialog helpers, and
 * most branches also send an analytics event.
 */
package com.fensabex.anacode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obdeza.build.CppBuildHelper;
import com.fensabex.execution.TerminalExecutor;
import com.fensabex.anacode.OpenFileManager.OpenFile;
import com.fensabex.anacode.OpenFileManager.OpenFileAdapter;
import com.fensabex.anacode.exception.BillingHelper;
import com.fensabex.anacode.exception.BillingResult;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.anacode.exception.ProductDetails;
import com.fensabex.anacode.exception.Purchase;
import com.fensabex.controls.CustomRelativeLayout;
import com.fensabex.controls.CustomSearchView;
import com.fensabex.controls.text.SyntaxEditor;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.dialogs.AboutDialog;
import com.fensabex.dialogs.CodeTypeDialog;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.dialogs.ExecSettingsDialog;
import com.fensabex.dialogs.FtpUploadDialog;
import com.fensabex.dialogs.GoToLineDialog;
import com.fensabex.dialogs.ListPickerDialog;
import com.fensabex.dialogs.NewProjectDialog;
import com.fensabex.dialogs.PurchaseDialog;
import com.fensabex.dialogs.QuickTourDialog;
import com.fensabex.dialogs.TextPickerDialog;
import com.fensabex.droid.ApkExporter;
import com.fensabex.droid.AppBuilder;
import com.fensabex.droid.BuildHelper;
import com.fensabex.editor.FileUtils;
import com.fensabex.editor.PrettifierWebView;
import com.fensabex.editor.StackTraceExceptionParser;
import com.fensabex.highlight.CLikeHighlighter;
import com.fensabex.highlight.CodeHighlighter;
import com.fensabex.highlight.CppHighlighter;
import com.fensabex.highlight.CssHighlighter;
import com.fensabex.highlight.JavaScriptHighlighter;
import com.fensabex.highlight.MarkupHighlighter;
import com.fensabex.highlight.MixedHighlighter;
import com.fensabex.highlight.ShellHighlighter;
import com.fensabex.highlight.TextEditor;
import com.fensabex.ime.CustomKeyboardView;
import com.fensabex.ime.EditorKeyHandler;
import com.fensabex.ime.HelpPopup;
import com.fensabex.ime.KeyboardPanel;
import com.fensabex.ime.KeyEventMapper;
import com.fensabex.ime.ShiftKeyListener;
import com.fensabex.intellisense.AutoComplete;
import com.fensabex.intellisense.WordIndex;
import com.fensabex.jni.LibraryLoader;
import com.fensabex.jni.NHelper;
import com.fensabex.settings.AppSettings;
import com.fensabex.settings.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * The constructor stores each new instance in a static field, so getInstance always returns the
 * most recently constructed activity; dialogs and nested callbacks below use it as their context.
 */
public class AnacodeActivity extends AnacodeBaseActivity
{
    /**
     * onActivityResult calls this through resultListener with only the result code and data, and
     * only when billing is absent or has declined the result.
     */
    public static interface ActivityResultListener {
        void onResult(int returnCode, Intent data);
    }

    /* products available for in-app purchase */
    public ProductDetails javaProduct;
    /**
     * These product fields, together with the one above, stay null until inventoryListener
     * receives a non-null inventory; a failed or null inventory leaves them as they were.
     */
    public ProductDetails androidProduct;
    public ProductDetails phpProduct;
    public ProductDetails cssProduct;
    public ProductDetails cppProduct;
    public ProductDetails ftpProduct;
    public ProductDetails allBundle;
    public ProductDetails discountBundle;
    public ProductDetails subscription;

    /**
     * configureKeyboards loads a language menu into it for JAVA, CPP and PHP files;
     * softKeyboardListener dismisses it whenever the system keyboard opens or closes.
     */
    public HelpPopup softKeyboardHelper;
    /**
     * Set in checkFirstRun once the first install is more than 90 days old. buyAllBundle uses it
     * to pick the discount bundle SKU and to label its analytics event.
     */
    public boolean discountEligible;
    /**
     * Assigned in onCreate after installCrashHandler has run, and read by the billing callbacks,
     * the crash handler and most menu actions.
     */
    public Tracker tracker;

    /**
     * Holds the last dialog built by showPurchaseDialog, so a successful purchase can dismiss it.
     */
    private PurchaseDialog inAppDialog;

    /**
     * Called by the billing helper when a purchase flow started with request code 10001 ends.
     */
    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener()
    {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase)
        {
            // A failure is always logged and tracked. The alert is skipped when the message
            // contains "User canceled", so backing out of the purchase screen shows nothing.
            if (result.isFailure ())
            {
                Log.v ("Anacode", "Error purchasing: " + result);
                String error = result.getMessage ();

                /* track the exception */
                tracker.send(new HitBuilders.EventBuilder()
                	.setCategory ("Extended Features")
                	.setAction("purchase error")
                	.setLabel("Error: " + error)
                	.build());

                if (!error.contains ("User canceled"))
                {
                    // The alert is posted through the handler created in onCreate, so it is shown
                    // on the UI thread.
                    handler.post (new Runnable ()
                    {
                        public void run ()
                        {
                            DialogHelper.showAlert (AnacodeActivity.this, "Yikes!", "Something went wrong and the order could not be finished! Please do not hesitate to contact us, if you experience any problems with the app :)\n\nThank You");
                        }
                    });
                }
            }
            else
            {
                Log.v ("Anacode", "onIabPurchaseFinished GOT A RESPONSE.");
                // The SKU is accepted when it starts with NHelper.getDigest() or when
                // NHelper.isValid accepts it; any other SKU takes the else branch.
                if (purchase.getSku ().startsWith (NHelper.getDigest ()) || NHelper.isValid (purchase.getSku ()))
                {
                    /* track the purchase */
                    tracker.send(new HitBuilders.EventBuilder()
                    	.setCategory ("Extended Features")
                    	.setAction("purchase finished")
                    	.setLabel(purchase.getSku())
                   		.build());

                    // Querying the inventory again makes inventoryListener reload the product
                    // fields and refresh the editor, so whatever the purchase unlocks shows up
                    // without a restart.
                    billing.queryInventory (inventoryListener);
                    inAppDialog.dismiss ();
                }
                else
                {
                    /* track the exception */
                    tracker.send(new HitBuilders.EventBuilder()
                    	.setCategory ("Extended Features")
                    	.setAction("purchase wallet error")
                    	.setLabel("Purchase made to a wrong wallet: " + purchase.getSku())
                    	.build());

                    // A purchase that fails the SKU check is tracked and then consumed, with no
                    // callback.
                    billing.consume (purchase, null);
                }
            }
        }
    };

    /**
     * Receives both the initial inventory query from initBilling and the query made after each
     * purchase.
     */
    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener()
    {
        @Override
        public void onInventoryReceived(BillingResult result, Inventory inv)
        {
            if (result.isFailure ())
            {
                Log.e ("Anacode", "Error checking inventory: " + result);
                // On failure it queries again with false and no SKU list and passes itself as the
                // listener, so each failed query starts another one.
                billing.queryInventory (false, null, inventoryListener);
            }
            else
            {
                if (inv != null)
                {
                    // The inventory goes to NHelper.flush before the product details are read.
                    NHelper.flush (inv);

                    // The keys used here must match the SKU list built in initBilling; a key the
                    // inventory lacks gives whatever getProductDetails returns for it.
                    javaProduct = inv.getProductDetails ("fensabex.java");
                    androidProduct = inv.getProductDetails ("fensabex.android");
                    phpProduct = inv.getProductDetails ("fensabex.php");
                    cssProduct = inv.getProductDetails ("fensabex.css");
                    cppProduct = inv.getProductDetails ("fensabex.cpp");
                    ftpProduct = inv.getProductDetails ("fensabex.ftp");

                    // The bundle and subscription SKUs use a different prefix from the
                    // single-feature ones above.
                    allBundle = inv.getProductDetails ("infinitenotions.bundle.all");
                    discountBundle = inv.getProductDetails ("infinitenotions.bundle.all.discount");
                    subscription = inv.getProductDetails ("infinitenotions.subscription");
                }
                else
                {
                    Log.v ("Anacode", "Inventory was null!!!");
                }

                // The HTML tag pattern is reset from NHelper.getVersion even when the inventory
                // was null. The current HTML text is then tokenized again and the editor
                // repainted, the same steps reloadEditor runs.
                htmlParser.setTagPattern (NHelper.getVersion ());

                /* make sure the file is up-to-date */
                if (currentFile.getType () == SyntaxLanguage.HTML)
                {
                	htmlParser.tokenize (TextEditor.getInstance ().getText ());
                }

                /* refresh the editor */
                editor.invalidate ();
            }
        }
    };

    /**
     * Runs once, near the end of onCreate. By then htmlParser, connectivityManager and tracker
     * exist, and the callbacks below need all three. An IOException while reading the "lk" asset
     * is swallowed and leaves billing null. After that, buyAllBundle and purchaseProduct only show
     * the upgrade alert, and onActivityResult takes its billing-null branch.
     */
    private void initBilling ()
    {
        try
        {
        	/* START BILLING */
            billing = new BillingHelper (this, NHelper.transformText(FileUtils.readAssetAsString(this, "lk")));

            if (billing == null)
            {
                htmlParser.setTagPattern (NHelper.getVersion ());
                DialogHelper.showAlert (this, "Yikes!", "Looks like you're having an old version of google play services installed. Please upgrade and try again!");
            }
            else
            {
                // Setup completes through this callback. Only a successful setup goes on to query
                // the inventory.
                billing.startSetup (new BillingHelper.SetupListener ()
                {
                    public void onSetupFinished (BillingResult result)
                    {
                        // A failed setup is tracked, the HTML tag pattern is still refreshed so
                        // the editor stays usable, and an alert is posted to the UI thread.
                        if (!result.isSuccess ())
                        {
                            Log.e ("Anacode", "Problem setting up In-app Billing: " + result);

                            tracker.send(new HitBuilders.EventBuilder()
                            	.setCategory ("Extended Features")
                            	.setAction("billing init error")
                            	.setLabel("Error: " + result.getMessage())
                            	.build());

                            htmlParser.setTagPattern (NHelper.getVersion ());

                            handler.post (new Runnable ()
                            {
                                public void run ()
                                {
                                    DialogHelper.showAlert (AnacodeActivity.this, "Yikes!", "Looks like you're having an old version of google play services installed. Please upgrade and try again!");
                                }
                            });
                        }
                        else
                        {
                            Log.v ("Anacode", "In-app billing setUp. Calling queryInventoryAsync.");

                            // Nine SKUs: six single features, two bundles and one subscription.
                            // The same names are read back in inventoryListener.
                            ArrayList <String> skus = new ArrayList <String> ();
                            skus.add ("fensabex.android");
                            skus.add ("fensabex.java");
                            skus.add ("fensabex.php");
                            skus.add ("fensabex.css");
                            skus.add ("fensabex.cpp");
                            skus.add ("fensabex.ftp");
                            skus.add ("infinitenotions.bundle.all");
                            skus.add ("infinitenotions.bundle.all.discount");
                            skus.add ("infinitenotions.subscription");

                            // getActiveNetworkInfo returns null when no network is active, so the
                            // null check comes before isConnected.
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            boolean isConnected = activeNetwork != null &&
                                                  activeNetwork.isConnected ();

                            // The first argument of queryInventory follows whether the device is
                            // connected; the SKU list and the listener are the same in both calls.
                            if (!isConnected)
                            {
                                billing.queryInventory (false, skus, inventoryListener);
                            }
                            else
                            {
                                billing.queryInventory (true, skus, inventoryListener);
                            }
                        }
                    }
                });
            }

            /* END BILLING */
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Launches the all-features bundle purchase after sending a tracking event. Without billing it
     * only shows the upgrade alert.
     */
    public void buyAllBundle ()
    {
        if (billing != null)
        {
            tracker.send(new HitBuilders.EventBuilder()
            	.setCategory ("Extended Features")
            	.setAction("purchase")
            	.setLabel("Buy all " + (discountEligible ? "discount " : "") + "button clicked")
            	.build());

            // Any billing operation still running is ended before a new purchase flow starts.
            billing.endAsyncOperations ();
            // The non-short-circuit | calls all four NHelper checks every time. For example, if
            // only PHP is enabled, discountEarned is true.
            boolean discountEarned = NHelper.isAndroidEnabled () |
                                     NHelper.isCppEnabled () |
                                     NHelper.isCssEnabled () |
                                     NHelper.isPhpEnabled ();
            // | binds tighter than ?:, so the condition is (discountEarned | discountEligible). If
            // either is true, the discount bundle SKU is launched, otherwise the full-price one.
            // Request code 10001 is later matched by billing.handleActivityResult in
            // onActivityResult.
            billing.launchPurchase (AnacodeActivity.this, discountEarned | discountEligible ? "infinitenotions.bundle.all.discount" : "infinitenotions.bundle.all", 10001,  purchaseListener);
        }
        else
        {
            DialogHelper.showAlert (AnacodeActivity.this, "Yikes!", "Looks like you're having an old version of google play services installed. Please upgrade and try again!");
        }
    }

    /**
     * Same flow as buyAllBundle for a single SKU passed by the caller; productId is used unchanged
     * both as the purchase SKU and in the tracking label.
     */
    public void purchaseProduct (String productId)
    {
        if (billing != null)
        {
            tracker.send(new HitBuilders.EventBuilder()
        		.setCategory ("Extended Features")
        		.setAction("purchase")
        		.setLabel("Buy " + productId + " button clicked")
        		.build());

            billing.endAsyncOperations ();
            billing.launchPurchase (AnacodeActivity.this, productId, 10001, purchaseListener);
        }
        else
        {
            DialogHelper.showAlert (AnacodeActivity.this, "Yikes!", "Looks like you're having an old version of google play services installed. Please upgrade and try again!");
        }
    }

    /**
     * Filled in onCreateOptionsMenu; stays null until the menu has been inflated.
     */
    private MenuItem searchMenuItem;

    /* the handler installed last, and the one that was in place before it */
    private static Thread.UncaughtExceptionHandler crashHandler;
    /**
     * Both fields are static, so installCrashHandler can tell its own earlier handler apart from
     * the platform's, even across activity instances.
     */
    private static Thread.UncaughtExceptionHandler previousCrashHandler;

    public void installCrashHandler ()
    {
        // Replaces the default handler for all threads. The handler that was there before ours
        // runs after the files are saved, so the platform's own crash handling follows. An
        // earlier activity's handler is not chained: its files are stale.
        if (Thread.getDefaultUncaughtExceptionHandler () != crashHandler)
        {
            // The default is recorded only when it is not the handler this code installed last.
            // Without this check, a second call would make our handler its own predecessor, and it
            // would call itself forever.
            previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler ();
        }
        Thread.setDefaultUncaughtExceptionHandler (crashHandler = new Thread.UncaughtExceptionHandler ()
        {
            // Runs on the thread that threw. It logs to a file on external storage, reports the
            // exception, then writes every modified open file through fileList.saveFile.
            public void uncaughtException (Thread thread, Throwable exception)
            {
                try
                {
                    Log.i ("Anacode", "************* Unexpected exception occured *****************");
                    // The log goes to a fixed path on external storage, so without storage
                    // permission this call is the first to fail and the catch below skips the
                    // rest.
                    FileUtils.appendExceptionLog("/sdcard/.anacode/anacode_uncaughtexception.log", exception);
                    // The description combines the current thread's name with the parsed stack
                    // trace.
                    tracker.send(new HitBuilders.ExceptionBuilder()
        				.setDescription (new StackTraceExceptionParser ().getDescription (Thread.currentThread().getName(), exception))
        				.build());

                    /* try to do the best to save any active information */
                    ArrayList <OpenFile> files = fileList.getFiles ();
                    // Any exception stops the remaining saves; files later in the list are then
                    // not written.
                    for (int i = 0; i < files.size (); i++)
                    {
                        if (files.get (i).isModified ())
                        {
                            fileList.saveFile (AnacodeActivity.this, files.get (i).getPath ());
                        }
                    }
                }
                catch (Exception e)
                {
                    /* nothing to do at this level :( */
                    Log.e("Anacode", e.getMessage ());
                }

                // The previous handler is called outside the try, so it runs even when logging or
                // saving failed.
                if (previousCrashHandler != null)
                {
                    previousCrashHandler.uncaughtException (thread, exception);
                }
            }
        });
    }

    /**
     * Used at startup and by settingsListener. It pushes text size and the three editor colours
     * from settings, then reinstalls the highlighter for the given language with the current
     * colours and keywords.
     */
    private void applyEditorSettings (SyntaxLanguage type)
    {
        editor.setTextSize (settings.getTextSize ());
        editor.setBackgroundColor (settings.getBackground ());
        editor.setCurrentLineColor (settings.getActiveLineColor ());
        editor.setCursorColor (settings.getCursorColor ());

        setParserFor (type);
    }

    /**
     * Shows whichever keyboard applies. Callers include the tap listener and the code that hides
     * the task and compile panels.
     */
    public void showInput ()
    {
        if (!softKeyboardOnly)
        {
            // With a physical keyboard the editor is given the full screen height minus the
            // action bar.
            editor.setDrawingHeight (getResources ().getDisplayMetrics ().heightPixels - actionBarHeight);
        }
        else
        {
            // Without a physical keyboard the custom keyboard slides in only if neither the alpha
            // nor the symbol panel is already visible.
            if (!settings.isSystemKeyboard ())
            {
                if (keyboardView.getVisibility () == View.GONE && symbolKeyboardView.getVisibility () == View.GONE)
                {
                    Animation anim = AnimationUtils.loadAnimation (AnacodeActivity.this, R.anim.keyboard_show_anim);
                    keyboardView.showWithAnimation (anim);
                }
            }

            // toggleSoftInput shows the system keyboard if it is hidden and hides it if it is
            // shown; HIDE_IMPLICIT_ONLY limits which open keyboards the toggle may close.
            if (settings.isSystemKeyboard ())
            {
                inputMethodManager.toggleSoftInput (0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Back first closes a visible custom keyboard panel. Only when both panels are GONE does it
     * ask before finishing the activity.
     */
    @Override
    public void onBackPressed ()
    {
        if (keyboardView.getVisibility () == View.GONE && symbolKeyboardView.getVisibility () == View.GONE)
        {
            // The confirmation dialog is posted to the handler instead of being shown inside the
            // key callback.
            handler.post (new Runnable ()
            {
                public void run ()
                {
                    DialogHelper.showCustomDialog (AnacodeActivity.this,
                                                   "Exit",
                                                   "Are you sure you want to exit?",
                                                   "Yes",
                                                   "No",
                                                   new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int which)
                        {
                            AnacodeActivity.this.finish ();
                        }
                    }, null);
                }
            });
        }
        else
        {
            // If the custom keyboard is not in use, hideInput may close the system keyboard
            // instead.
            hideInput ();
        }
    }

    public int getLineForOffset (int offset)
    {
        return editor.getLineForOffset (offset);
    }

    /**
     * Returns false only when the custom keyboard is in use and neither of its panels is visible,
     * meaning there was nothing to hide. Every other path hides something and returns true.
     */
    public boolean hideInput ()
    {
        boolean hidden = true;

        // Both the alpha and the symbol panel are hidden together, and the editor gets back the
        // full height minus the action bar.
        if ((keyboardView.getVisibility () != View.GONE || symbolKeyboardView.getVisibility () != View.GONE) &&
            !settings.isSystemKeyboard ())
        {
            keyboardView.hide ();
            symbolKeyboardView.hide ();
            editor.setDrawingHeight (getResources ().getDisplayMetrics ().heightPixels - actionBarHeight);
        }
        else
        {
            // With the system keyboard, the window's soft input mode is also set to always hidden
            // after the keyboard is closed.
            if (settings.isSystemKeyboard ())
            {
                inputMethodManager.hideSoftInputFromWindow (editor.getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS);
                getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            else
            {
                hidden = false;
            }
        }

        return hidden;
    }

    /**
     * Saves the current buffer, removes the file at path, then loads another file. When
     * fileList.closeFile returns non-null, the first remaining file whose language is enabled is
     * configured and loaded. Any exception is reported in an alert.
     */
    public void closeFile (String path)
    {
        try
        {
            /* keep the current buffer's edits, whichever file is closed */
            saveEditorState ();

            if (fileList.closeFile (path) != null)
            {
                // i is declared outside the loop so the check below can tell whether the loop
                // ended without a break.
                int i = 0;
                for (i = 0; i < fileList.getFiles ().size (); i++)
                {
                    if (isLanguageEnabled (fileList.getFile (i).getType ()))
                    {
                        /* sync keyboards accordingly */
                        configureKeyboards (fileList.getFile (i).getType ());
                        loadFile (fileList.getFile (i));
                        break;
                    }
                }

                // i equals the size only when no remaining file was loadable. For example, with
                // only a CSS and a PHP file left and neither feature enabled, i ends at 2 and a
                // new HTML buffer is created.
                if (i == fileList.getFiles ().size ())
                {
                    newFile (SyntaxLanguage.HTML);
                }
            }
            else
            {
                // A null result from closeFile also leaves the editor on a fresh HTML buffer.
                newFile (SyntaxLanguage.HTML); /* switch to new file */
            }

            // The file list is written out after every close, so a restart reopens the same set of
            // files.
            fileList.saveFileList ();
            fileListAdapter.notifyDataSetChanged ();
        }
        catch (Exception e)
        {
            DialogHelper.showAlert (AnacodeActivity.this, "Error", "Error while closing file: " + e.getMessage ());
        }
    }

    /**
     * Switches to path if it is already open. Otherwise it reads the whole file and opens it as a
     * new entry. Any failure, such as a missing file, only shows an alert and leaves the current
     * buffer in place.
     */
    public void openFile (String path)
    {
        try
        {
            Log.d ("openNewFile", path);
            // findFile matches on the path, so opening the same path twice reuses the existing
            // entry and its unsaved edits.
            OpenFile file = fileList.findFile (path);
            if (file != null) /* a file that's already opened, switch to it ... */
            {
                switchToFile (file);
            }
            else /* new file */
            {
                /* read the file contents */
                File f = new File (path);
                // The buffer size comes from File.length cast to int; the bytes are decoded with
                // the platform default charset when they are turned into a String below.
                FileInputStream inputStream = new FileInputStream (path);
                byte buffer [] = new byte [(int) f.length ()];
                inputStream.read (buffer);
                inputStream.close ();

                /* save current editor contents */
                saveEditorState ();

                /* close the previous file if it is an unmodified new one */
                if (!currentFile.isModified () && currentFile.getPath ().startsWith ("new"))
                {
                    // When the current buffer is an untouched "new" template, it is closed so
                    // opening a file replaces it; a failure to close is ignored and the template
                    // stays in the list.
                    try
                    {
                        fileList.closeFile (currentFile.getPath ());
                    }
                    catch (Exception e)
                    {
                        /* do nothing, just stay safe */
                    }
                }

                // saveEditorState must already have run at this point. After currentFile is
                // reassigned, the old buffer's text and selection would be written into the new
                // entry instead.
                OpenFile oldFile = currentFile;
                // addFile may return a different instance from the one passed in, and its result
                // becomes currentFile; onFileChanged below is still given newFile.
                OpenFile newFile = new OpenFile (path);
                currentFile = fileList.addFile (newFile);

                /* sync keyboards accordingly */
                configureKeyboards (OpenFileManager.typeOf (path));

                /* update text */
                editor.setText (new String (buffer));
                // The selection start is set to 0 so the cursor begins at the top. It is not
                // restored from anything saved.
                editor.setSelectionStart (0); /* put cursor in the beginning */

                // onFileChanged tells intellisense to parse the new file. startBackgroundParse
                // then wakes or starts the periodic parse thread.
                onFileChanged (oldFile, newFile);
                startBackgroundParse ();
                TextEditor.getInstance ().setHistory (currentFile.getHistory ());
                // Writing the freshly loaded text into the new OpenFile gives it real content
                // before the user switches away.
                saveEditorState (); /* update the contents, before we lose them */

                /* refresh the UI */
                fileListAdapter.notifyDataSetChanged ();
                fileList.saveFileList ();
            }
        }
        catch (Exception e)
        {
            DialogHelper.showAlert (AnacodeActivity.this, "Error", "Error while opening file: " + e.getMessage ());
        }
    }

    /**
     * Each branch copies the latest colours and keywords from settings into the highlighter before
     * installing it, so a changed setting takes effect on the next call.
     */
    private void setParserFor (SyntaxLanguage type)
    {
        switch (type)
        {
            case JAVA:
                javaParser.setColors (settings.getJavaColors ());
                javaParser.setKeywords (settings.getJavaKeywords ());
                editor.setParser (javaParser);
                break;
            // The HTML highlighter delegates to the XML, script, PHP and CSS highlighters it was
            // built with in onCreate, so all four are refreshed here. XML and script use the HTML
            // colour scheme.
            case HTML:
                xmlParser.setColors (settings.getHtmlColors ());
                xmlParser.setKeywords (settings.getHtmlKeywords ());
                scriptParser.setColors (settings.getHtmlColors ());
                scriptParser.setKeywords (settings.getHtmlKeywords ());
                phpParser.setColors (settings.getPhpColors ());
                phpParser.setKeywords (settings.getPhpKeywords ());
                cssParser.setColors (settings.getCssColors ());
                cssParser.setKeywords (settings.getCssKeywords ());
                editor.setParser (htmlParser);
                break;
            case XML:
                xmlParser.setColors (settings.getHtmlColors ());
                xmlParser.setKeywords (settings.getHtmlKeywords ());
                editor.setParser (xmlParser);
                break;
            // JSON falls through to the JavaScript highlighter.
            case JAVASCRIPT:
            case JSON:
                scriptParser.setColors (settings.getHtmlColors ());
                scriptParser.setKeywords (settings.getHtmlKeywords ());
                editor.setParser (scriptParser);
                break;
            case CPP:
                cppParser.setColors (settings.getCColors ());
                cppParser.setKeywords (settings.getCKeywords ());
                editor.setParser (cppParser);
                break;
            case CSS:
                cssParser.setColors (settings.getCssColors ());
                cssParser.setKeywords (settings.getCssKeywords ());
                editor.setParser (cssParser);
                break;
            case PHP:
                phpParser.setColors (settings.getPhpColors ());
                phpParser.setKeywords (settings.getPhpKeywords ());
                editor.setParser (phpParser);
                break;
            case MAKEFILE:
                makefileParser.setColors (settings.getMakefileColors ());
                editor.setParser (makefileParser);
                break;
            // Any other language leaves the previously installed highlighter in place.
            default:
                break;
        }
    }

    /**
     * Runs on every file switch and after the menu is prepared. It installs the highlighter, then
     * sets keyboard help and menu items for the language.
     */
    private void configureKeyboards (SyntaxLanguage type)
    {
        setParserFor (type);

        // Help popups on the custom keyboard are enabled only when the system keyboard setting is
        // on.
        if (settings.isSystemKeyboard ())
        {
            keyboardView.setHelpEnabled (true);
        }
        else
        {
            keyboardView.setHelpEnabled (false);
        }

        // All three language-specific menu items are first hidden, and the switch below shows only
        // the ones that apply; before the menu exists these calls do nothing.
        setPrettifyVisible (false);
        setExportApkVisible (false);
        setExecSettingsVisible (false);

        // For example, a CPP file gets the CPP help text and menu, help shown and exec settings
        // visible, while prettify and APK export stay hidden. Languages not listed only get the
        // reset above.
        switch (type)
        {
            case JAVA:
                keyboardView.setHelpText ("HTML/XML", false);
                symbolKeyboardView.setHelpText ("HTML/XML", false);
                keyboardView.setHelpText ("CPP", false);
                symbolKeyboardView.setHelpText ("CPP", false);
                keyboardView.setHelpShown (true);
                symbolKeyboardView.setHelpShown (true);
                setExportApkVisible (true);
                setExecSettingsVisible (true);
                softKeyboardHelper.loadMenu (SyntaxLanguage.JAVA);
                break;
            case HTML:
                keyboardView.setHelpText ("HTML/XML", true);
                symbolKeyboardView.setHelpText ("HTML/XML", true);
                keyboardView.setHelpText ("CPP", false);
                symbolKeyboardView.setHelpText ("CPP", false);
                keyboardView.setHelpShown (false);
                symbolKeyboardView.setHelpShown (false);
                setPrettifyVisible (true);

                // HTML also refreshes the tag pattern from NHelper.getVersion on every switch to
                // an HTML file.
                htmlParser.setTagPattern (NHelper.getVersion ());
                break;
            case XML:
                keyboardView.setHelpText ("HTML/XML", true);
                symbolKeyboardView.setHelpText ("HTML/XML", true);
                keyboardView.setHelpText ("CPP", false);
                symbolKeyboardView.setHelpText ("CPP", false);
                keyboardView.setHelpShown (false);
                symbolKeyboardView.setHelpShown (false);
                setPrettifyVisible (true);
                setExportApkVisible (true);
                break;
            case JAVASCRIPT:
            case JSON:
                keyboardView.setHelpText ("HTML/XML", false);
                symbolKeyboardView.setHelpText ("HTML/XML", false);
                keyboardView.setHelpText ("CPP", false);
                symbolKeyboardView.setHelpText ("CPP", false);
                keyboardView.setHelpShown (false);
                symbolKeyboardView.setHelpShown (false);
                setPrettifyVisible (true);
                break;
            case CPP:
                keyboardView.setHelpText ("HTML/XML", false);
                symbolKeyboardView.setHelpText ("HTML/XML", false);
                keyboardView.setHelpText ("CPP", true);
                symbolKeyboardView.setHelpText ("CPP", true);
                softKeyboardHelper.loadMenu (SyntaxLanguage.CPP);
                keyboardView.setHelpShown (true);
                symbolKeyboardView.setHelpShown (true);
                setExecSettingsVisible (true);
                break;
            case CSS:
                keyboardView.setHelpText ("HTML/XML", false);
                symbolKeyboardView.setHelpText ("HTML/XML", false);
                keyboardView.setHelpText ("CPP", false);
                symbolKeyboardView.setHelpText ("CPP", false);
                keyboardView.setHelpShown (false);
                symbolKeyboardView.setHelpShown (false);
                break;
            // PHP turns on the CPP help text on both keyboards and loads the PHP menu.
            case PHP:
                keyboardView.setHelpText ("HTML/XML", false);
                symbolKeyboardView.setHelpText ("HTML/XML", false);
                keyboardView.setHelpText ("CPP", true);
                symbolKeyboardView.setHelpText ("CPP", true);
                keyboardView.setHelpShown (true);
                symbolKeyboardView.setHelpShown (true);
                softKeyboardHelper.loadMenu (SyntaxLanguage.PHP);
                break;
            case MAKEFILE:
                keyboardView.setHelpText ("HTML/XML", false);
                symbolKeyboardView.setHelpText ("HTML/XML", false);
                keyboardView.setHelpText ("CPP", false);
                symbolKeyboardView.setHelpText ("CPP", false);
                keyboardView.setHelpShown (false);
                symbolKeyboardView.setHelpShown (false);
                setExecSettingsVisible (true);
                break;
            default:
                break;
        }
    }

    /**
     * Key events are taken away from the normal dispatch while the editor has focus, so the editor
     * sees them before any focused child view does.
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event)
    {
        /* route key presses to the editor while it has focus, except the back key */
        if ((event.getAction () == KeyEvent.ACTION_DOWN || event.getAction () == KeyEvent.ACTION_MULTIPLE) &&
            editor.hasFocus () && event.getKeyCode () != KeyEvent.KEYCODE_BACK)
        {
            // Key-up events are not diverted and reach onKeyUp through super, which clears
            // keyDown.
            return onKeyDown (event.getKeyCode (), event);
        }

        return super.dispatchKeyEvent (event);
    }

    /**
     * Runs both from dispatchKeyEvent and from normal dispatch. The keyDown flag it sets makes the
     * background parse thread skip a reparse while a key is held.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // handled stays true whenever super is not consulted, so the key counts as consumed.
        boolean handled = true;
        int currentLine = editor.getCurrentLine ();
        keyDown = true;

        // Up on the first line skips the editor completely and goes to the default handler.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && currentLine == 0)
        {
            handled = super.onKeyDown (keyCode, event);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !editor.hasFocus ())
        {
            // Down while the editor lacks focus also skips the editor.
            handled = super.onKeyDown (keyCode, event);
        }
        else
        {
            if (editor.hasFocus ())
            {
                // With only a soft keyboard, the raw key code goes straight to the editor handler.
                if (softKeyboardOnly)
                {
                    editorActions.handleKey (keyCode, event);
                }
                else
                {
                    // With a physical keyboard, key codes are translated by the mapper before
                    // the editor acts on them.
                    keyCode = keyMapper.mapKeyCode (keyCode, event);
                    editorActions.handleKey (keyCode, event);
                }
            }

            if ((keyCode != KeyEvent.KEYCODE_DPAD_UP || currentLine == 0) && keyCode != KeyEvent.KEYCODE_TAB)
            {
                handled = super.onKeyDown (keyCode, event);
            }
        }

        return handled;
    }

    /**
     * Clears the flag set in onKeyDown so the parse thread may reparse on its next wake-up.
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        keyDown = false;
        return super.onKeyUp (keyCode, event);
    }

    /**
     * Inserts through the shared TextEditor instance, then passes cursorOffset to
     * setRelativeCursorPosition to move the cursor after the insert.
     */
    public void insertText (String text, int cursorOffset)
    {
        TextEditor.getInstance ().insertText (text);
        editor.setRelativeCursorPosition (cursorOffset);
    }

    /**
     * true requests focus for the editor and false clears it. The search listener passes false
     * while the search field is open and true when it closes.
     */
    public void setSearchFocus (boolean focus)
    {
        if (focus)
        {
            editor.requestFocus ();
        }
        else
        {
            editor.clearFocus ();
        }
    }

    /**
     * Same as newFile(type, null), so the language template is used.
     */
    public void newFile (SyntaxLanguage type)
    {
        newFile (type, null);
    }

    /**
     * Every new buffer gets the path "new". Other methods treat that prefix as "never saved":
     * saveFile asks for a location, and run and export refuse to proceed.
     */
    public void newFile (SyntaxLanguage type, String content)
    {
        saveEditorState ();

        OpenFile oldFile = currentFile;
        // A new buffer starts unmodified. Setting the template text replaces the whole text, which
        // the text listener ignores, so an untouched template can later be closed by openFile.
        OpenFile createdFile = new OpenFile ("new");
        currentFile = fileList.addFile (createdFile);
        currentFile.setType (type);

        /* fill in a template for the language */
        switch (type)
        {
            case HTML:
                editor.setText ("<html>\n\t<head>\n\t\t<script>\n\t\t</script>\n\t</head>\n\t<body>\n\t</body>\n</html>\n");
                break;
            case CPP:
                // content is used only for CPP and for the default branch; HTML, PHP and MAKEFILE
                // always get their fixed template.
                if (content != null)
                {
                    editor.setText (content);
                }
                else
                {
                    editor.setText ("#include <stdio.h>\n\nint main(int argc, char*argv[])\n{\n\treturn 0;\n}\n");
                }
                break;
            case PHP:
                editor.setText ("<?php\n?>\n");
                break;
            case MAKEFILE:
                editor.setText ("SHELL=/system/bin/sh\n\nOBJS=source.o\nLIBS= -llog -landroid\n\nprogram-name:$(OBJS)\n\tg++ $(CFLAGS) $(LIBS) -o program-name $(OBJS)\n\nsource.o: source.cpp\n\tg++ $(CFLAGS) -c source.cpp");
                break;
            default:
                if (content != null)
                {
                    editor.setText (content);
                }
                else
                {
                    editor.setText ("\n");
                }
                break;
        }

        // The new buffer's own history is attached before saveEditorState stores the template as
        // its content.
        TextEditor.getInstance ().setHistory (currentFile.getHistory ());
        saveEditorState ();
        fileListAdapter.notifyDataSetChanged ();
        configureKeyboards (type);

        onFileChanged (oldFile, createdFile);
        startBackgroundParse ();
    }

    /**
     * The dialog is always created and stored, but shown only while the activity is not finishing.
     * The analytics event is sent either way.
     */
    public void showPurchaseDialog (long features)
    {
        inAppDialog = new PurchaseDialog (this, features);
        if (!isFinishing ())
        {
            inAppDialog.show ();
        }

        tracker.send(new HitBuilders.EventBuilder()
        	.setCategory ("Extended Features")
        	.setAction("show_inapp_dialog")
        	.setLabel("In app purchase dialog shown")
        	.build());
    }

    /**
     * Screen density, copied in onCreate and static so other classes can read it without a
     * reference to the activity.
     */
    public static float displayDensity;
    private static AnacodeActivity instance;

    /**
     * Every construction overwrites the static instance.
     */
    public AnacodeActivity ()
    {
        /* set active instance */
        instance = this;
    }

    /**
     * Returns false only for CSS when the CSS feature is off, or for PHP when the PHP feature is
     * off. Every other language, for example JAVA or CPP, passes this check.
     */
    private boolean isLanguageEnabled (SyntaxLanguage type)
    {
        return (type == SyntaxLanguage.CSS && !NHelper.isCssEnabled ()) ||
               (type == SyntaxLanguage.PHP && !NHelper.isPhpEnabled ()) ? false : true;
    }

    /**
     * These four items are null until onPrepareOptionsMenu runs with a real menu; the set*Visible
     * helpers check for that.
     */
    private MenuItem prettifyItem;
    private MenuItem exportApkItem;
    private MenuItem editItem;
    private MenuItem execSettingsItem;

    private PrettifierWebView prettifier;

    /**
     * softKeyboardOnly is true when the configuration reports no hardware keys. It is recomputed
     * in onConfigurationChanged.
     */
    private boolean softKeyboardOnly, initialized;
    private ConnectivityManager connectivityManager;
    private AppBuilder androidBuilder;
    /**
     * Null when setup failed to start, and again after onDestroy. Every method that uses it checks
     * for null first.
     */
    private BillingHelper billing;
    private SharedPreferences prefs;
    private AppSettings settings;
    private InputMethodManager inputMethodManager;
    /**
     * Owns the ordered list of OpenFile entries and persists it. The drawer adapter is built over
     * the same list returned by getFiles.
     */
    private OpenFileManager fileList;
    private OpenFileAdapter fileListAdapter;
    /**
     * The file shown in the editor. It is set by loadFile, openFile and newFile, and read by
     * listeners, menu actions and the background parse thread.
     */
    private OpenFile currentFile;
    /**
     * Set by switchToFile to the file that was active before the switch.
     */
    private OpenFile previousFile;
    /**
     * Computed in onPrepareOptionsMenu. Until then it is 0, so heights computed earlier use the
     * whole display height.
     */
    private int actionBarHeight;
    /**
     * Composite highlighter for HTML, built from the CSS, script, XML and PHP highlighters below.
     */
    private MixedHighlighter htmlParser;
    private CLikeHighlighter javaParser;
    private JavaScriptHighlighter scriptParser;
    private CppHighlighter cppParser;
    private CssHighlighter cssParser;
    private CodeHighlighter phpParser;
    private MarkupHighlighter xmlParser;
    private ShellHighlighter makefileParser;
    private CustomKeyboardView keyboardView, symbolKeyboardView;
    private CustomSearchView searchView;
    private KeyboardPanel alphaKeyboard, symbolKeyboard;
    private KeyEventMapper keyMapper;
    /**
     * Owns the intellisense object and carries out editing commands for keys and menu items.
     */
    private EditorKeyHandler editorActions;
    private SyntaxEditor editor;
    private boolean keyDown;
    /**
     * Created on the UI thread in onCreate; used to post alerts from callbacks that may run
     * elsewhere.
     */
    private Handler handler;
    private TerminalExecutor terminalExecutor;
    private CompileMessagePanel compilePanel;
    private View replaceDrawer;
    private EditText replaceFindField, replaceWithField;
    private TodoPanel taskPanel;
    private int versionCode;

    /**
     * Started once by startBackgroundParse and then only woken through interrupt.
     */
    private Thread backgroundThread;
    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * The editor's drawing height follows the task drawer. For example, an editor 1200 px tall
     * with a 400 px drawer is drawn in 800 px. When the drawer hides, the height goes back to
     * screen height minus the action bar.
     */
    TodoPanel.DrawerListener taskPanelListener = new TodoPanel.DrawerListener()
    {
        @Override
        public void onShown ()
        {
            keyboardView.releaseHelpPopup ();
            // The keyboard help popup is released first so it does not float over the drawer.
            editor.setDrawingHeight (editor.getHeight () - taskPanel.getDrawerHeight ());
        }

        @Override
        public void onHidden ()
        {
            editor.setDrawingHeight (getResources ().getDisplayMetrics ().heightPixels - actionBarHeight);
            editor.requestFocus ();
            keyboardView.showHelpIfEnabled ();
        }
    };

    /**
     * Same height handling as the task panel, using the compile panel's height.
     */
    CompileMessagePanel.PanelListener compilePanelListener = new CompileMessagePanel.PanelListener()
    {
        @Override
        public void onShown ()
        {
            keyboardView.releaseHelpPopup ();
            editor.setDrawingHeight (editor.getHeight () - compilePanel.getPanelHeight ());
        }

        @Override
        public void onHidden ()
        {
            editor.setDrawingHeight (getResources ().getDisplayMetrics ().heightPixels - actionBarHeight);
            editor.requestFocus ();
            keyboardView.showHelpIfEnabled ();
        }
    };

    /**
     * A tap shows the keyboard and hides completion suggestions. The argument hint is hidden only
     * when the cursor is now on a different line from where the hint was anchored, so taps on the
     * same line keep it.
     */
    SyntaxEditor.OnSingleTapListener editorTapListener = new SyntaxEditor.OnSingleTapListener ()
    {
        @Override
        public void onSingleTap (MotionEvent event)
        {
            showInput ();
            editorActions.getIntelliSense ().hide ();
            if (TextEditor.getInstance ().getCurrentLine () != editorActions.getIntelliSense ().getAnchorLine ())
            {
                editorActions.getIntelliSense ().hideArgs ();
            }
        }
    };

    /**
     * When the custom keyboard appears, the editor is drawn above it. For example, a 1200 px
     * editor with a 500 px keyboard is drawn in 700 px.
     */
    CustomKeyboardView.OnKeyboardShownListener keyboardShownListener = new CustomKeyboardView.OnKeyboardShownListener()
    {
        @Override
        public void onKeyboardShown ()
        {
            editor.setDrawingHeight (editor.getHeight() - keyboardView.getMeasuredHeight());
        }
    };

    /**
     * The order of steps matters. The settings, file list, highlighters and keyboards must exist
     * before the first file is loaded. The menu does not exist yet, so menu visibility is applied
     * again in onPrepareOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* initialize some useful fields */
        displayDensity = getResources ().getDisplayMetrics ().density;
        // The no-argument Handler binds to the looper of the calling thread, and onCreate runs on
        // the UI thread.
        handler = new Handler ();

        /* load JNI bindings */
        LibraryLoader.loadNativeLibrary ();
        // The native library is loaded just before this, ahead of the first NHelper call.
        // NHelper.init gets an empty string and the external storage root.
        NHelper.init ("", Environment.getExternalStorageDirectory ().getAbsolutePath ());
        // This builder is replaced by a fresh one on each deployFile call.
        androidBuilder = new AppBuilder(this);
        nativeBuilder = new CppBuildHelper ();

        /* install the native toolchain and build tools */
        if (OpenFileManager.requestStoragePermission())
        {
            // Toolchain and tools are installed only when storage permission is already granted.
            // Otherwise the result handler for request code 1001 restarts the process on grant,
            // and the next onCreate installs them.
            CppBuildHelper.installToolchain ();
            BuildHelper.copyToolsToSdcard ();
        }

        /* initialize data objects */
        TextEditor.init ();

        /* activate the default layout */
        setContentView(R.layout.activity_anacode);

        /* load crash handler */
        installCrashHandler ();

        /* init the analytics tracker */
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");

        /* enable advertising id collection and activity tracking */
        tracker.enableAdvertisingIdCollection(true);
        // Automatic activity tracking is enabled on the tracker created just above.
        tracker.enableAutoActivityTracking(true);

        /* initialize main activity objects */
        ActionBar bar = getActionBar ();
        // The title is enabled only when an action bar exists; the later calls in onCreate use
        // getActionBar without this check.
        if (bar != null)
        {
            bar.setDisplayShowTitleEnabled (true);
        }

        // The listener receives later settings changes and reapplies colours and keyboard options.
        settings = new AppSettings (this);
        settings.addListener (settingsListener);

        /* list of files */
        fileList = new OpenFileManager (this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        // The drawer list gets a non-selectable header at position 0, which is why
        // fileItemClickListener subtracts one from the clicked position.
        drawerList.addHeaderView (getLayoutInflater ().inflate (R.layout.drawer_header, drawerList, false), null, false);

        // The adapter shows the file manager's own list, so notifyDataSetChanged after any change
        // to that list refreshes the drawer.
        fileListAdapter = new OpenFileManager.OpenFileAdapter (this, R.layout.drawer_list_item, R.id.fileNameTv, fileList.getFiles ());
        drawerList.setAdapter (fileListAdapter);
        drawerList.setOnItemClickListener(fileItemClickListener);

        // The subclass hides editor popups and selection handles while the drawer moves.
        drawerToggle = new DrawerToggle (this,
                                         drawerLayout,
                                         R.drawable.ic_menu_moreoverflow,
                                         R.string.drawer_open,
                                         R.string.drawer_closed);

        drawerToggle.setDrawerIndicatorEnabled (true);
        drawerLayout.setDrawerListener (drawerToggle);

        getActionBar ().setDisplayHomeAsUpEnabled (true);
        getActionBar ().setHomeButtonEnabled (true);

        /* init word index */
        WordIndex.init (this);

        /* resource for keyboard and symbols keyboard portrait and landscape respectively */
        if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Portrait uses its own keyboard layouts; onConfigurationChanged rebuilds these panels
            // the same way after rotation.
            alphaKeyboard = new KeyboardPanel (this, R.xml.keyboard_portrait);
            symbolKeyboard = new KeyboardPanel (this, R.xml.symbols_keyboard_portrait);
        }
        else
        {
            alphaKeyboard = new KeyboardPanel (this, R.xml.keyboard_landscape);
            symbolKeyboard = new KeyboardPanel (this, R.xml.symbols_keyboard_landscape);
        }

        /* initialize keyboard objects */
        keyboardView = (CustomKeyboardView) findViewById(R.id.keyboard_view);
        symbolKeyboardView = (CustomKeyboardView) findViewById(R.id.symbol_keyboard_view);

        // Each view gets its own ShiftKeyListener bound to that view.
        keyboardView.setKeyboard (alphaKeyboard);
        keyboardView.setOnKeyboardActionListener (new ShiftKeyListener (this, keyboardView));
        keyboardView.setOnKeyboardShownListener (keyboardShownListener);
        symbolKeyboardView.setKeyboard (symbolKeyboard);
        symbolKeyboardView.setOnKeyboardActionListener (new ShiftKeyListener (this, symbolKeyboardView));

        // Help popups are created on both keyboards, and released again a few lines below when a
        // physical keyboard is present.
        keyboardView.createHelpPopup ();
        symbolKeyboardView.createHelpPopup ();

        // Language-specific help menu, filled by configureKeyboards.
        softKeyboardHelper = new HelpPopup (this);

        /* text edit */
        editor = (SyntaxEditor) findViewById(R.id.syntaxEditor);

        /* syntax parsers */
        javaParser = new CLikeHighlighter ();
        // Each highlighter starts with the colours and keywords from settings; setParserFor copies
        // them again on every switch.
        javaParser.setColors (settings.getJavaColors ());
        javaParser.setKeywords (settings.getJavaKeywords ());

        scriptParser = new JavaScriptHighlighter ();
        scriptParser.setColors (settings.getHtmlColors ());
        scriptParser.setKeywords (settings.getHtmlKeywords ());

        cppParser = new CppHighlighter ();
        cppParser.setColors (settings.getCColors ());
        cppParser.setKeywords (settings.getCKeywords ());

        cssParser = new CssHighlighter ();
        cssParser.setColors (settings.getCssColors ());
        cssParser.setKeywords (settings.getCssKeywords ());

        phpParser = new CodeHighlighter ();
        phpParser.setColors (settings.getPhpColors ());
        phpParser.setKeywords (settings.getPhpKeywords ());

        xmlParser = new MarkupHighlighter ();
        xmlParser.setColors (settings.getHtmlColors ());
        xmlParser.setKeywords (settings.getHtmlKeywords ());

        makefileParser = new ShellHighlighter ();
        makefileParser.setColors (settings.getMakefileColors ());

        // The composite HTML highlighter delegates to these four instances, so changing one of
        // them also changes how HTML is drawn.
        htmlParser = new MixedHighlighter (cssParser, scriptParser, xmlParser, phpParser);

        // HTML is the default until the chosen file's type is applied below.
        setParserFor (SyntaxLanguage.HTML); /* default parser */

        /* key handler */
        keyMapper = new KeyEventMapper ();
        // Key handling is split in two: the mapper translates hardware key codes and the handler
        // applies them to the editor.
        editorActions = new EditorKeyHandler (this);

        softKeyboardOnly = (getResources ().getConfiguration ().keyboard == Configuration.KEYBOARD_NOKEYS);
        inputMethodManager = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

        ((CustomRelativeLayout)findViewById(R.id.content)).setSoftKeyboardListener (softKeyboardListener);

        /* hide the system keyboard when the custom one is used */
        if (!settings.isSystemKeyboard ())
        {
            // With the custom keyboard in use, the window never opens the system keyboard by
            // itself.
            getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        if (!softKeyboardOnly)
        {
            // With a physical keyboard the help popup is released right away.
            keyboardView.releaseHelpPopup ();
        }

        /* load previously saved files */
        previousFile = null;
        // Picks the first file, or a new HTML buffer when the list is empty. For example, with
        // [PHP, JAVA] and PHP disabled, the loop from index 1 selects JAVA. With only disabled
        // files, i reaches the size and a new buffer is made.
        fileList.loadFileList ();
        // On an empty list newFile runs while currentFile is still null; saveEditorState skips the
        // save in that case.
        if (fileList.getFiles ().size () == 0)
        {
            newFile (SyntaxLanguage.HTML);
        }
        else
        {
            /* select a default file that is allowed to load */
            if (!isLanguageEnabled (fileList.getFile (0).getType ()))
            {
                int i = 1;
                for (i = 1; i < fileList.getFiles ().size (); i++)
                {
                    if (isLanguageEnabled (fileList.getFile (i).getType ()))
                    {
                        currentFile = fileList.getFile (i);
                        break;
                    }
                }

                if (i == fileList.getFiles ().size ())
                {
                    newFile (SyntaxLanguage.HTML);
                }
            }
            else
            {
                // Index 0 is loadable, so it becomes the current file directly.
                currentFile = fileList.getFile (0); /* load default file */
            }
        }

        /* initiate empty buffer */
        editor.setText ("\n");
        // The tap listener is attached after the "\n" placeholder is set; loadFile replaces that
        // placeholder below.
        editor.setOnSingleTapListener (editorTapListener);
        editor.requestFocus();
        // The history is attached to the shared TextEditor before the text listener is installed.
        TextEditor.getInstance ().setHistory (currentFile.getHistory ());

        /* update the file change listeners */
        editor.setOnTextChangedListener (editorTextListener);

        // applyEditorSettings and configureKeyboards both install the highlighter.
        // configureKeyboards also sets keyboard help. Its menu calls do nothing until the menu
        // exists.
        applyEditorSettings (currentFile.getType ());
        configureKeyboards (currentFile.getType ()); /* sync keyboards for the currently active file */
        // loadFile gets the file that is already current, so it passes no old file to
        // onFileChanged.
        loadFile (currentFile); /* load file, and update history accordingly */

        fileListAdapter.notifyDataSetChanged ();

        /* create the task panel */
        taskPanel = new TodoPanel (this);
        // The task panel listener resizes the editor when the panel is shown and hidden.
        taskPanel.setDrawerListener (taskPanelListener);

        /* replace panel */
        replaceDrawer = findViewById (R.id.replaceDrawerLayout);
        // These fields are read by replaceClickListener when Replace All is pressed.
        replaceFindField = (EditText) findViewById (R.id.replaceDrawerFindEt);
        replaceWithField = (EditText) findViewById (R.id.replaceDrawerReplaceEt);
        Button replaceAllBtn = (Button) findViewById (R.id.replaceAllBtn);
        Button cancelBtn = (Button) findViewById (R.id.cancelReplaceBtn);
        replaceAllBtn.setOnClickListener (replaceClickListener);
        cancelBtn.setOnClickListener (replaceClickListener);

        /* compile message panel */
        compilePanel = new CompileMessagePanel (this);
        // The compile panel listener resizes the editor the same way as the task panel listener.
        compilePanel.setListener (compilePanelListener);

        // initBilling's setup callback reads this to decide how to query the inventory, so it must
        // be set first.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Private preferences named "ansp"; checkFirstRun reads and writes them and getPrefs
        // exposes them.
        prefs = AnacodeActivity.this.getSharedPreferences ("ansp", MODE_PRIVATE);

        /* init billing */
        initBilling ();

        // The prettifier serves the Prettify menu item and the terminal executor is handed out
        // through getTerminalExecutor.
        prettifier = new PrettifierWebView();
        // Created once per activity and exposed through getTerminalExecutor.
        terminalExecutor = new TerminalExecutor();

        /* initialize private fields */
        keyDown = initialized = false;

        /* check if this is the first run of the application or an update */
        checkFirstRun ();
    }

    /**
     * The width argument is ignored.
     */
    CustomRelativeLayout.SoftKeyboardListener softKeyboardListener = new CustomRelativeLayout.SoftKeyboardListener ()
    {
        @Override
        public void onKeyboardShown (int width)
        {
            // The language help menu is dismissed whenever the system keyboard opens or closes,
            // but only while the system keyboard setting is on.
            if (settings.isSystemKeyboard ())
            {
                softKeyboardHelper.dismiss ();
            }
        }

        @Override
        public void onKeyboardHidden ()
        {
            if (settings.isSystemKeyboard ())
            {
                softKeyboardHelper.dismiss ();
            }
        }
    };

    /* ************************ SETTINGS LISTENER ************************ */
    AppSettings.SettingsListener settingsListener = new AppSettings.SettingsListener ()
    {
        // Reapplies editor colours and the highlighter for the current file. The edit menu item
        // and keyboard help then follow the system keyboard setting.
        @Override
        public void onSettingsChanged ()
        {
            // The current file's type decides which highlighter is reinstalled with the new
            // colours.
            applyEditorSettings (currentFile.getType ()); /* load the new colors */

            // The edit menu item is referenced without a null check, so this listener relies on
            // the menu having been prepared.
            if (settings.isSystemKeyboard ())
            {
                editItem.setVisible (true);
                keyboardView.setHelpEnabled (true);
            }
            else
            {
                editItem.setVisible (false);
                keyboardView.setHelpEnabled (false);
            }
        }
    };

    /* ************************ REPLACE ALL BUTTON CLICK LISTENER ************************ */
    View.OnClickListener replaceClickListener = new View.OnClickListener ()
    {
        // Replace All passes the find field's text as a regular expression to regexReplace. Cancel
        // only hides the panel.
        @Override
        public void onClick (View v)
        {
            // Buttons are told apart by view id; any other id falls through and does nothing.
            switch (v.getId ())
            {
                case R.id.replaceAllBtn:
                    TextEditor.getInstance ().regexReplace (replaceFindField.getText ().toString (), replaceWithField.getText ().toString ());
                    break;
                case R.id.cancelReplaceBtn:
                    hideReplacePanel ();
                    break;
            }
        }
    };

    /* ************************ EDITOR TEXT WATCHER ************************ */
    SyntaxEditor.OnTextChangedListener editorTextListener = new SyntaxEditor.OnTextChangedListener ()
    {
        // textReplaced is true when the whole text is swapped, as setText does on load. Those
        // changes do not count as edits.
        @Override
        public void onTextChanged (String text, boolean textReplaced)
        {
            // Marks the file modified on its first edit. Later edits skip the flag write and the
            // list refresh, and replacing the whole text (as setText does on load) never sets it.
            if (!currentFile.isModified () && !textReplaced)
            {
                // The adapter is refreshed so the drawer can show the modified state of this file.
                currentFile.setModified (true);
                fileListAdapter.notifyDataSetChanged (); /* refresh file manager list */
            }
        }
    };

    /* ************************ SEARCH VIEW LISTENER ************************ */
    CustomSearchView.ActionViewListener searchListener = new CustomSearchView.ActionViewListener ()
    {
        // Opening search takes focus from the editor and hides the keyboard. The search text
        // starts with the selection, or the word at the cursor when there is none.
        @Override
        public void onExpanded ()
        {
            // false here clears the editor's focus so typing goes to the search field.
            setSearchFocus (false);
            hideInput (); /* hide the keyboard *if* it's displayed */

            /* take what's selected and display it in this panel for convenience */
            if (editor.getSelectionEnd () > -1)
            {
                // A selection end of -1 means nothing is selected, so any larger value means there
                // is a selection to copy.
                searchView.setSearchText (editor.getSelectedText ()); /* set selected text */
            }
            else
            {
                // With no selection, the word at the cursor is used.
                searchView.setSearchText (editor.getWordAtCursor ());
            }
        }

        // Closing search gives focus back to the editor and empties the field.
        @Override
        public void onCollapsed ()
        {
            // true gives focus back to the editor.
            setSearchFocus (true);
            searchView.setSearchText (""); /* clear */
        }
    };

    /* ************************ FILE TAG CLICK LISTENER ************************ */
    public View.OnClickListener fileTagClickListener = new View.OnClickListener ()
    {
        // The view's tag must be a String holding the file's decimal index. Any other tag type
        // fails the cast and non-numeric text fails parsing. The file goes to confirmSwitchFile,
        // which closes it after an optional save prompt.
        @Override
        public void onClick (View v)
        {
            // The index is used on the file manager's list without a bounds check.
            OpenFile selectedFile = fileList.getFiles ().get (Integer.parseInt ((String) v.getTag ()));
            confirmSwitchFile (selectedFile);
        }
    };

    /* ************************ FILE ITEM CLICK LISTENER ************************ */
    AdapterView.OnItemClickListener fileItemClickListener = new AdapterView.OnItemClickListener ()
    {
        // Switches to the tapped file and closes the drawer.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Position 0 is the header added in onCreate, so list row n maps to file n-1; for
            // example position 3 opens the file at index 2.
            OpenFile selectedFile = fileList.getFiles ().get (position - 1);
            switchToFile (selectedFile);
            drawerLayout.closeDrawers ();
        }
    };

    /**
     * Adds editor housekeeping to the standard drawer toggle; every override still calls the
     * superclass.
     */
    private class DrawerToggle extends ActionBarDrawerToggle
    {
		public DrawerToggle(Activity activity, DrawerLayout drawerLayout,
				int drawerImageRes, int openDrawerContentDescRes,
				int closeDrawerContentDescRes) {
			super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes,
					closeDrawerContentDescRes);
		}

		/**
		 * Selection handles are hidden before the default handling, which opens or closes the
		 * drawer from the home button.
		 */
		@Override
		public boolean onOptionsItemSelected (MenuItem item)
		{
			/* hide the selection handles */
            editor.hideSelectionHandles ();

			return super.onOptionsItemSelected (item);
		}

        @Override
		public void onDrawerStateChanged(int newState) {
			// STATE_SETTLING is reported while the drawer animates to rest after a drag or a
			// programmatic open or close. The keyboard, suggestions and argument hints are hidden
			// as it starts moving.
			if (newState == DrawerLayout.STATE_SETTLING) {
				hideInput ();
                editorActions.getIntelliSense ().hide ();
                editorActions.getIntelliSense ().hideArgs ();
			}
			super.onDrawerStateChanged(newState);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
		}

		/**
		 * Selection handles are shown again only when there is a selection. Either way their
		 * positions are updated, since the editor may have changed while the drawer was open.
		 */
		@Override
		public void onDrawerClosed(View drawerView)
        {
            /* check if we have to update the selection handles */
            if (editor.getSelectionEnd () != -1)
            {
                editor.showSelectionHandles (1, 3);
            }

            /* update the selection handles */
            editor.updateSelectionHandles ();

			Log.d ("Anacode", "Drawer closed...");
			super.onDrawerClosed (drawerView);
		}
    }


	/**
	 * The drawer indicator is synced after the activity has restored its state.
	 */
	@Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Rebuilds keyboards for the new orientation, recomputes sizes, and resizes a visible task
     * panel.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged (newConfig);

        // Attaching or removing a hardware keyboard changes this without restarting the activity.
        softKeyboardOnly = (newConfig.keyboard == Configuration.KEYBOARD_NOKEYS);

        /* resource for keyboard and symbols keyboard portrait and landscape respectively */
        if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // By the time super has returned, getResources().getConfiguration() reflects
            // newConfig, so the orientation read here is the new one.
            alphaKeyboard = new KeyboardPanel (this, R.xml.keyboard_portrait);
            symbolKeyboard = new KeyboardPanel (this, R.xml.symbols_keyboard_portrait);
        }
        else
        {
            alphaKeyboard = new KeyboardPanel (this, R.xml.keyboard_landscape);
            symbolKeyboard = new KeyboardPanel (this, R.xml.symbols_keyboard_landscape);
        }

        /* initialize keyboard objects */
        keyboardView = (CustomKeyboardView) findViewById(R.id.keyboard_view);
        // The same view ids are looked up again and their listeners reattached, as in onCreate.
        symbolKeyboardView = (CustomKeyboardView) findViewById(R.id.symbol_keyboard_view);

        keyboardView.setKeyboard (alphaKeyboard);
        keyboardView.setOnKeyboardActionListener (new ShiftKeyListener (this, keyboardView));
        keyboardView.setOnKeyboardShownListener (keyboardShownListener);
        symbolKeyboardView.setKeyboard (symbolKeyboard);
        symbolKeyboardView.setOnKeyboardActionListener (new ShiftKeyListener (this, symbolKeyboardView));

        // The current editor height is applied first. The onPrepareOptionsMenu call just after
        // this recomputes the action bar height and sets the drawing height again.
        editor.setDrawingHeight (editor.getHeight ());

        // Passing null runs only the size part, and skips menu lookups and keyboard configuration.
        onPrepareOptionsMenu (null);

        /* refresh the task panel if needed */
        if (taskPanel.isVisible ())
        {
            // The task drawer is resized only when it is visible.
            taskPanel.resizeDrawer ();
        }
    }

    /**
     * super is not called, so the platform's default view-state restore is skipped; open files
     * come from the file list saved in onPause.
     */
    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState)
    {
    }

    /**
     * super is not called, so no view hierarchy state is saved here.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
    }

    /**
     * Inflates the menu and hooks the expand and collapse listener onto the search action view.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate(R.menu.codit_menu, menu);
        searchMenuItem = menu.findItem (R.id.menu_search);

        searchView = (CustomSearchView) MenuItemCompat.getActionView (searchMenuItem);

        // getActionView can return null, in which case searchView stays null and no search
        // listener is attached.
        if (searchView != null)
        {
            searchView.setOnActionColExpListener (searchListener);
        }

        return true;
    }

    /**
     * Called by the framework before the menu is shown, and by onConfigurationChanged with null.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        /* adjust canvas */
        TypedValue tv = new TypedValue();
        // The actionBarSize theme attribute resolves to a dimension resource, which is then
        // converted to pixels.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        // For example, a 1920 px display with a 168 px action bar leaves 1752 px for the editor.
        editor.setDrawingHeight (getResources ().getDisplayMetrics ().heightPixels - actionBarHeight);

        // With a real menu, the item references are cached. configureKeyboards is run again so
        // visibility matches the current file; the earlier calls from onCreate found no items.
        if (menu != null)
        {
            /* setup default features */
        	prettifyItem = menu.findItem (R.id.menu_prettify);
        	exportApkItem = menu.findItem (R.id.menu_exportapk);
            editItem = menu.findItem (R.id.menu_edit);
            execSettingsItem = menu.findItem (R.id.menu_exec_settings);

            if (settings.isSystemKeyboard ())
            {
                editItem.setVisible (true);
            }
            else
            {
                editItem.setVisible (false);
            }

            configureKeyboards (currentFile.getType ());
        }

        return true;
    }

    public void goToLine (int line)
    {
        editor.scrollToLine (line);
    }

    /**
     * Delegates to the editor, which builds the Matcher over its current text.
     */
    public Matcher findMatcher (Pattern searchPattern)
    {
        return editor.createMatcher (searchPattern);
    }

    /**
     * Selection handles are hidden before the editor moves the selection to the next match.
     */
    public boolean applyMatcher(Matcher matcher, int index, Integer[] list)
    {
        editor.hideSelectionHandles ();
        return editor.selectNextMatch (matcher, index, list);
    }

    /**
     * Plain-string counterpart of applyMatcher, with handles hidden the same way.
     */
    public boolean applyStringMatch (String match, int index, Integer[] list)
    {
        editor.hideSelectionHandles ();
        return editor.selectNextOccurrence (match, index, list);
    }

    public void selectRange (int start, int end)
    {
        editor.selectRange (start, end);
    }

    /**
     * Opens the file explorer activity. The Save and Save As paths pass true and Open passes
     * false.
     */
    public void openExplorer (boolean showDataButton)
    {
        Intent intent = new Intent ();
        intent.setClass (AnacodeActivity.this, Explorer.class);
        intent.putExtra ("data", showDataButton);
        // dataType is the ordinal of the current file's language, so it depends on the declaration
        // order of SyntaxLanguage.
        if (showDataButton)
        {
            /* add code type for the extension */
            intent.putExtra ("dataType", currentFile.getType ().ordinal ());
        }
        // folderDialog is always false from this method.
        intent.putExtra ("folderDialog", false);
        startActivity (intent);
    }

    /**
     * Only clears the selection; focus is not changed.
     */
    public void focusEditor ()
    {
        editor.deselectAll ();
    }

    /**
     * Returns true only when fileList.saveFile succeeds. Then the path and modified flag are
     * updated and the drawer is refreshed.
     */
    public boolean saveCurrentFileTo (Context context, String path, boolean newFile)
    {
        boolean result = false;

        /* save the file */
        if (fileList.saveFile (context, path))
        {
            // For a Save As of an existing file, the path changes but the modified flag is kept.
            // For example, a modified /a.txt saved as /b.txt is still marked modified, while a
            // "new" buffer saved anywhere is cleared.
            if (newFile)
            {
                if (currentFile.getPath ().startsWith ("new"))
                {
                    currentFile.setModified (false);
                }

                currentFile.setPath (path);
            }
            else
            {
                // A plain save to the current path always clears the flag.
                currentFile.setModified (false);
            }

            /* we were previously dealing with a new file, a simple set path will be more than enough here */
            if (currentFile.getPath ().startsWith ("new"))
            {
                currentFile.setPath (path);
            }

            // The drawer is refreshed so it shows the new path and modified state.
            fileListAdapter.notifyDataSetChanged ();

            result = true;
        }

        return result;
    }

    /**
     * Hides the keyboard and clears editor focus, then shows the output with its result type in
     * the animated compile panel.
     */
    public void showBuildOutput (String output, CompileMessagePanel.ResultType resultType)
    {
        hideInput (); /* hide the keyboard */
        editor.clearFocus ();

        compilePanel.showOutput (output, resultType);
        compilePanel.showAnimated ();
    }

    /**
     * Does nothing when the panel is already visible. Otherwise it closes the task and compile
     * panels and moves focus to the find field.
     */
    public void showReplacePanel ()
    {
        if (replaceDrawer.getVisibility () == View.GONE)
        {
            Animation anim = AnimationUtils.loadAnimation (AnacodeActivity.this, R.anim.keyboard_show_anim);
            replaceDrawer.startAnimation (anim);

            /* hide any error panels */
            taskPanel.hide ();
            compilePanel.hide ();

            // The show animation is started before the view is made visible.
            replaceDrawer.setVisibility (View.VISIBLE);
            editor.clearFocus ();
            replaceFindField.requestFocus ();

            /* hide the help popup if shown */
            keyboardView.releaseHelpPopup ();
        }
    }

    /**
     * Does nothing unless the panel is visible; focus returns to the editor and keyboard help may
     * reappear.
     */
    private void hideReplacePanel ()
    {
        if (replaceDrawer.getVisibility () == View.VISIBLE)
        {
            /* animate away this panel */
            Animation anim = AnimationUtils.loadAnimation (AnacodeActivity.this, R.anim.keyboard_hide_anim);
            replaceDrawer.startAnimation (anim);

            // The panel is set to GONE right after its hide animation is started.
            replaceDrawer.setVisibility (View.GONE);
            editor.requestFocus ();

            keyboardView.showHelpIfEnabled ();
        }
    }

    /**
     * Opening the task panel hides the keyboard, the compile panel and the replace panel, and
     * hands the panel the editor's full text. A second call closes it.
     */
    public void toggleTaskPanel ()
    {
        if (!taskPanel.isVisible ())
        {
            /* hide the keyboard if shown */
            hideInput ();
            editor.clearFocus ();

            compilePanel.hide ();
            hideReplacePanel ();

            // The panel gets the editor's full text each time it opens.
            taskPanel.show (editor.getText ());
        }
        else
        {
            hideTaskPanel ();
        }
    }

    /**
     * Closing the panel refocuses the editor and brings the keyboard back.
     */
    private void hideTaskPanel ()
    {
        taskPanel.hide ();
        editor.requestFocus ();
        showInput ();
    }

    /**
     * Same toggle pattern as toggleTaskPanel, for the compile output panel.
     */
    public void toggleCompilation ()
    {
        if (!compilePanel.isShown ())
        {
            /* hide the keyboard if shown */
            hideInput ();
            editor.clearFocus ();

            taskPanel.hide ();
            hideReplacePanel ();

            compilePanel.showAnimated ();
        }
        else
        {
            hideCompilationPanel ();
        }
    }

    /**
     * Closing refocuses the editor and shows the keyboard.
     */
    private void hideCompilationPanel ()
    {
        compilePanel.hide ();
        editor.requestFocus ();
        showInput ();
    }

    /**
     * An unmodified file is never written, even a "new" one.
     */
    public void saveFile ()
    {
        // A modified buffer that was never saved has no path yet, so the explorer is opened to
        // pick one.
        if (currentFile.getPath ().startsWith ("new") &&
            currentFile.isModified ())
        {
            openExplorer (true);
        }
        else if (currentFile.isModified ())
        {
            /* clear the modified flag and store the new file */
            saveCurrentFileTo (AnacodeActivity.this, currentFile.getPath (), false);
        }
    }

    /**
     * These helpers ignore calls made before onPrepareOptionsMenu has cached the items, as happens
     * during onCreate.
     */
    private void setExecSettingsVisible (boolean visible)
    {
        if (execSettingsItem != null)
        {
            execSettingsItem.setVisible (visible);
        }
    }

    private void setPrettifyVisible (boolean visible)
    {
        if (prettifyItem != null)
        {
            prettifyItem.setVisible (visible);
        }
    }

    private void setExportApkVisible (boolean visible)
    {
        if (exportApkItem != null)
        {
            exportApkItem.setVisible (visible);
        }
    }

    /* ********************************* PROCESS MENU HANDLERS ********************************* */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The drawer toggle is asked first; when it consumes the item, for example the home
        // button, nothing below runs.
        boolean result = true;

        if (!drawerToggle.onOptionsItemSelected (item))
        {
            switch (item.getItemId ())
            {
                // Most branches send an analytics event after their action; undo, redo and the
                // edit commands do not.
                case R.id.menu_new:
                    /* switch to code selection */
                    CodeTypeDialog dialog = new CodeTypeDialog ();
                    // Dialogs are shown only while the activity is not finishing.
                    if (!isFinishing ())
                    {
                        dialog.show (null, null);
                    }

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("new")
                		.setLabel("Menu new clicked")
                		.build());
                    break;
                case R.id.menu_open:
                    openExplorer (false);

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("open")
                		.setLabel("Menu open clicked")
                		.build());
                    break;
                case R.id.menu_save:
                    saveFile ();

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("save")
                		.setLabel("Menu save clicked")
                		.build());
                    break;
                case R.id.edit_undo:
                    // Undo and redo act on the current file's own history, the same object handed
                    // to TextEditor when the file was loaded.
                    getCurrentFile().getHistory ().undo ();
                    break;
                case R.id.edit_redo:
                    getCurrentFile().getHistory ().redo ();
                    break;
                // The edit commands act on the editor directly through the key handler.
                case R.id.edit_copy:
                    editorActions.copySelection ();
                    break;
                case R.id.edit_cut:
                    editorActions.cutSelection ();
                    break;
                case R.id.edit_paste:
                    editorActions.pasteAtCursor ();
                    break;
                case R.id.edit_moveup:
                    editorActions.moveSelectionUp ();
                    break;
                case R.id.edit_movedown:
                    editorActions.moveSelectionDown ();
                    break;
                case R.id.edit_copyline:
                    editorActions.copyLine ();
                    break;
                case R.id.edit_dupline:
                    editorActions.duplicateLine ();
                    break;
                case R.id.edit_copyword:
                    editorActions.copyWordAtCursor ();
                    break;
                case R.id.edit_replaceword:
                    editorActions.pasteOverSelection ();
                    break;
                case R.id.edit_deleteline:
                    editorActions.cutLine ();
                    break;
                case R.id.edit_selectall:
                    editorActions.selectAll ();
                    break;
                case R.id.menu_saveas:
                    /* open explorer */
                    openExplorer (true);

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("saveas")
                		.setLabel("Menu save as clicked")
                		.build());
                    break;
                // After the dialog is shown, the keyboard is hidden and the selection cleared.
                case R.id.menu_goto:
                    /* goto line */
                    GoToLineDialog goToLineDialog = new GoToLineDialog ();
                    if (!isFinishing ())
                    {
                        goToLineDialog.show (null, null);
                    }

                    hideInput ();
                    focusEditor ();

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("goto")
                		.setLabel("Menu goto clicked")
                		.build());
                    break;
                case R.id.menu_replace:
                    /* replace panel with find button */
                    hideInput ();
                    // hideInput runs before the panel opens, so the find field does not share
                    // space with the custom keyboard.
                    showReplacePanel ();

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("replace")
                		.setLabel("Menu replace clicked")
                		.build());
                    break;
                case R.id.menu_tasks:
                    toggleTaskPanel ();

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("tasks")
                		.setLabel("Menu tasks clicked")
                		.build());
                    break;
                case R.id.menu_compilation:
                    toggleCompilation ();

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("compilation")
                		.setLabel("Menu compilation clicked")
                		.build());
                    break;
                case R.id.menu_run:
                	/* track the click */
                	tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("run")
                		.setLabel("Menu run clicked")
                		.build());

                    // runProject saves a modified file that has a path before running it.
                    runProject ();
                    break;
                case R.id.menu_exec_settings:
                	// The exec settings dialog gets the current path and whether the file is Java.
                	new ExecSettingsDialog (AnacodeActivity.this, currentFile.getPath (), currentFile.getType () == SyntaxLanguage.JAVA, null).show ();
                	break;
                case R.id.menu_exportapk:
                	tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("export_apk")
                		.setLabel("Ran export apk").build());

                    // Export needs a saved file, because the project root is found by searching
                    // from its path.
                    if (currentFile.getPath ().startsWith ("new"))
                    {
                        DialogHelper.showAlert (AnacodeActivity.this, "Info", "Please save the current file first.");
                    }
                    else
                    {
                        /* get root folder */
                        BuildHelper.ManifestInfo info = BuildHelper.findManifest (new File (currentFile.getPath ()));
                        // With a manifest found, the project's src folder under that root goes to
                        // NHelper.setOption. Without one, an alert points to the help section.
                        if (info != null)
                        {
                            NHelper.setOption (info.directory + "/src");
                        }
                        else
                        {
                        	DialogHelper.showAlert (AnacodeActivity.this, "Error", "Project root folder not found! Missing AndroidManifest.xml. Please refer to the \"Run\" section in help to learn how to build android projects.");
                        }
                    }
                    break;
                case R.id.menu_ftp:
                    // FTP goes through NHelper.beginSession here; showFtpDialog is the method that
                    // actually opens the upload dialog.
                    NHelper.beginSession ();

                    /* track the click */
                    tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("ftp")
                		.setLabel("Menu ftp clicked")
                		.build());
                    break;
                case R.id.menu_prettify:
                	// A progress dialog stays up until the prettifier reports back through its
                	// alert listener.
                	DialogHelper.showProgressDialog (this, 0, "Prettifying", false, 0);
                    prettifier.setAlertListener (new PrettifierWebView.AlertListener ()
                    {
                    	@Override
                    	public void onAlert (String message)
                    	{
                    		// The prettified text comes back as the alert message and replaces the
                    		// whole buffer.
                    		editor.setText (message);
                    		DialogHelper.hideProgressDialog ();
                    	}
                    });
                    // The text is Base64 encoded in one line. That alphabet has no quote
                    // characters, so the value cannot break out of the single-quoted script
                    // argument.
                    prettifier.runScript ("prettify", "'" + Base64.encodeToString(editor.getText().getBytes(), Base64.NO_WRAP) + "'");

                	/* track the click */
                	tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction ("prettify")
                		.setLabel ("Menu prettify clicked")
                		.build());
                    break;
                case R.id.menu_settings:
                    /* start the settings activity */
                    hideInput ();
                    Intent settingsIntent = new Intent();
                    // Settings and Help both start with FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    settingsIntent.setClass(AnacodeActivity.this, SettingsActivity.class);
                    startActivity(settingsIntent);

                	/* track the click */
                	tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("settings")
                		.setLabel("Menu settings clicked")
                		.build());
                    break;
                case R.id.menu_help:
                    /* show help activity window */
                    Intent helpIntent = new Intent();
                    helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    helpIntent.setClass(AnacodeActivity.this, HelpActivity.class);
                    startActivity(helpIntent);

                	/* track the click */
                	tracker.send(new HitBuilders.EventBuilder()
                		.setCategory ("Menu")
                		.setAction("help")
                		.setLabel("Menu help clicked")
                		.build());
                    break;
                case R.id.menu_about:
                    AboutDialog aboutDialog = new AboutDialog(this);
                    aboutDialog.show();
                    break;
                case R.id.menu_exit:
                    finish();
                    break;
                default:
                    // Unknown items go to the default handler, whose result is returned.
                    result = super.onOptionsItemSelected (item);
            }
        }

        return result;
    }

    /**
     * At least one FTP server must be configured; otherwise an info alert is shown.
     */
    public void showFtpDialog ()
    {
        if (settings.getFtpServers ().size () > 0)
        {
        	if (!isFinishing ())
        	{
            	new FtpUploadDialog (this, currentFile.getPath ()).show ();
        	}
        }
        else
        {
            DialogHelper.showAlert (AnacodeActivity.this, "Info", "No FTP connections configured.");
        }
    }

    /**
     * Saves a modified file that has a path, checks the keystore settings, and loads the keystore.
     * The user then picks an alias and enters a key password before the APK is exported.
     */
    public void signApk()
    {
        if (currentFile.isModified () &&
            !currentFile.getPath ().startsWith ("new"))
        {
            saveCurrentFileTo (AnacodeActivity.this, currentFile.getPath (), false);
        }

        /* validate settings */
        if (settings.getKeystoreFile () == null ||
            settings.getKeystoreFile ().equals ("") ||
            settings.getKeystorePassword () == null)
        {
            // A missing or empty keystore path, or a null password, stops here with an alert.
            DialogHelper.showAlert (AnacodeActivity.this, "Info", "Please provide a keystore file first. This can be made through Settings/Android build.");
        }
        else
        {
            try
            {
            	// A failure loading the keystore or listing aliases goes to the outer catch and
            	// shows its message.
            	FileUtils.loadKeyStore(settings.getKeystoreFile (), settings.getKeystorePassword());
            	final ArrayList <String> aliases = Collections.list (FileUtils.keyStoreAliases ());
            	// The alias list is final so the picker's callback can map the clicked position
            	// back to an alias.
            	ListPickerDialog aliasPickerDialog = new ListPickerDialog (this, "Pick alias", aliases, new AdapterView.OnItemClickListener ()
            	{
            		@Override
            		public void onItemClick (AdapterView <?> parent, View view, int position, long id)
            		{
            			/* display dialog to ask for the key password */
            			final String selectedAlias = aliases.get (position);
            			// getInstance() and instance both refer to the static activity reference.
            			TextPickerDialog dialog = new TextPickerDialog (getInstance(), "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD, "", new TextPickerDialog.ValueCallback ()
            			{
            				@Override
            				public void onValueEntered (String password, Object data)
            				{
            					PrivateKey privateKey;
            					X509Certificate certificate;

            					try
            					{
            						try
            							{
				                    		// A null or empty password is rejected before the
				                    		// keystore is touched.
				                    		if (password == null || password.isEmpty ())
				                    		{
				                            	DialogHelper.showAlert (instance, "Error", "Invalid password!");
				                            	return;
				                        	}

            								// The entered password passes through NHelper.decrypt
            								// before it is used to read the private key.
            								privateKey = FileUtils.getPrivateKey (selectedAlias, NHelper.decrypt (password));
                        				}
            							catch (Exception e)
            							{
                            				// Any failure reading the key is reported as a
                            				// possible wrong password, and export stops.
                            				DialogHelper.showAlert (getInstance(), "Error", "Error reading keystore keys. Did you provide the right password?");
                            				return;
                            			}

            							certificate = FileUtils.getCertificate (selectedAlias);
            							ApkExporter exporter = new ApkExporter (getInstance());
            							// The APK is exported for the current file's path with the
            							// chosen key and certificate; any error appears in an
            							// alert.
            							exporter.exportApk (currentFile.getPath (), privateKey, certificate);
            					}
            					catch (Exception e)
            					{
            						DialogHelper.showAlert (getInstance(), "Error", e.getMessage ());
            					}
            				}
            			});

            			dialog.show ();
            		}
            	});

            	aliasPickerDialog.show ();
            }
            catch (Exception e)
            {
            	DialogHelper.showAlert (instance, "Error", e.getMessage ());
            }

        }
    }

    /**
     * Saves a modified file that has a path, then runs it according to its language. Languages not
     * handled below, such as PHP or JSON, are saved and nothing else happens.
     */
    public void runProject ()
    {
        /* save if modified or an existing file */
        if (currentFile.isModified () &&
            !currentFile.getPath ().startsWith ("new"))
        {
            // Saving first means a browser opening the file from disk sees the latest text.
            saveCurrentFileTo (AnacodeActivity.this, currentFile.getPath (), false);
        }

        /* filetype specific run */
        if (currentFile.getType () == SyntaxLanguage.HTML ||
            currentFile.getType () == SyntaxLanguage.JAVASCRIPT ||
            currentFile.getType () == SyntaxLanguage.CSS)
        {
            // The system browser needs a file. An unsaved buffer is written to a fixed temporary
            // HTML file first.
            if (settings.isSystemBrowser ())
            {
                String path = currentFile.getPath ();
                if (path.startsWith("new"))
                {
                    FileUtils.writeTextFile("/sdcard/.anacode/temp.html", editor.getText());
                    path = "/sdcard/.anacode/temp.html";
                }
                FileUtils.openInBrowser (AnacodeActivity.this, path, true);
            }
            else
            {
                /* load within internal webview without any server */
                Intent previewIntent = new Intent();
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // The internal preview receives the editor text in the intent extra "data" rather
                // than a path.
                previewIntent.setClass(AnacodeActivity.this, PreviewActivity.class);

                /* provide the data */
                previewIntent.putExtra ("data", editor.getText ());
                // Tracking is sent whether the browser or the internal preview was used.
                startActivity(previewIntent);
            }

            /* track the execution */
            tracker.send(new HitBuilders.EventBuilder()
                	.setCategory ("Run")
                	.setAction("html")
                	.setLabel("Ran HTML file")
                	.build());
        }
        else if (currentFile.getType () == SyntaxLanguage.JAVA ||
                 currentFile.getType () == SyntaxLanguage.XML)
        {
            /* clear the previous build output */
            compilePanel.clear ();

            // Java and XML builds need a saved file inside a project that has an
            // AndroidManifest.xml.
            if (currentFile.getPath ().startsWith ("new"))
            {
                DialogHelper.showAlert (AnacodeActivity.this, "Info", "Please save the current file first.");
            }
            else
            {
                BuildHelper.ManifestInfo info = BuildHelper.findManifest (new File (currentFile.getPath ()));
                if (info != null)
                {
                    // With the manifest found, the project's src folder goes to NHelper.setMode.
                    NHelper.setMode (info.directory + "/src");
                }
                else
                {
                	DialogHelper.showAlert (AnacodeActivity.this, "Error", "Project root folder not found! Missing AndroidManifest.xml. Please refer to the \"Run\" section in help to learn how to build android projects.");
                }

                // The action is "android_build" only when a manifest was found and its
                // isProjectManifest flag is false; a missing manifest is tracked as "java_build".
                tracker.send(new HitBuilders.EventBuilder()
            		.setCategory ("Run")
                	.setAction(info != null && !info.isProjectManifest ? "android_build" : "java_build")
                	.setLabel("Ran " + (info != null && !info.isProjectManifest ? "Android" : "Java") + " build")
                	.build());
            }
        }
        else if (currentFile.getType () == SyntaxLanguage.CPP ||
        		 currentFile.getType () == SyntaxLanguage.MAKEFILE)
        {
        	 // C++ and makefile runs are tracked before the save check, so an unsaved buffer is
        	 // still counted.
        	 tracker.send(new HitBuilders.EventBuilder()
     		.setCategory ("Run")
         	.setAction ("cpp_build")
         	.setLabel ("Ran CPP build")
         	.build());

            clearCompilePanel ();

            if (currentFile.getPath ().startsWith ("new"))
            {
                DialogHelper.showAlert (AnacodeActivity.getInstance (), "Info", "Please save the current file first.");
            }
            else
            {
                // A saved C++ or makefile path is handed to NHelper.setPath.
                NHelper.setPath (currentFile.getPath ());
            }
        }
    }

    /**
     * After a project is created, its stub is opened. For example, name "Foo" in folder
     * "/sdcard/p" opens "/sdcard/p/FooActivity.java".
     */
    public void showNewFileDialog ()
    {
    	NewProjectDialog dialog = new NewProjectDialog (this, new NewProjectDialog.ProjectCreatedListener()
    	{
            @Override
            public void onProjectCreated(String name, String path)
            {
            	/* automatically open the stub file */
            	openFile(path + "/" + name + "Activity" + ".java");
            }
        });

    	/* show dialog */
    	if (!isFinishing ())
    	{
    		dialog.show();
    	}
    }

    /**
     * The compile panel is hidden and a fresh builder replaces the previous one on every deploy,
     * then builds the current path.
     */
    public void deployFile ()
    {
        compilePanel.hide ();
        androidBuilder = new AppBuilder (this);
        androidBuilder.build (currentFile.getPath ());
    }

    private CppBuildHelper nativeBuilder;

    /**
     * A makefile runs a full build and a C++ file a single compile; other languages do nothing.
     */
    public void buildNative ()
    {
        if (currentFile.getType () == SyntaxLanguage.MAKEFILE)
        {
            nativeBuilder.build (currentFile.getPath ());
        }
        else if (currentFile.getType () == SyntaxLanguage.CPP)
        {
            nativeBuilder.compile (currentFile.getPath ());
        }
    }

    public void clearCompilePanel ()
    {
        compilePanel.clear ();
    }

    /* **************************** FILE HANDLING METHODS **************************** */
    private void saveEditorState ()
    {
        // Copies text, selection and scroll position into the current file. The null check covers
        // the first newFile in onCreate, before any file is current. Callers must run this before
        // reassigning currentFile.
        if (currentFile != null)
        {
            currentFile.setContent (editor.getText ());

            /* store the selection */
            currentFile.setSelectionStart (editor.getSelectionStart ());
            currentFile.setSelectionEnd (editor.getSelectionEnd ());

            /* store the scroll position as well */
            currentFile.setScrollX (editor.getScrollX ());
            currentFile.setScrollY (editor.getScrollY ());
        }
    }

    private void loadFile (OpenFile file)
    {
        /* update the current file */
        OpenFile old = (currentFile != file ? currentFile : null);
        // old stays null when reloading the same file, so intellisense does not see it as a
        // switch.
        currentFile = file;

        /* load data */
        editor.setText (file.getContent ());
        // Text is set before history and selection so the restored offsets refer to the new text.
        TextEditor.getInstance ().setHistory (file.getHistory ());

        /* restore the selection */
        editor.setSelectionStart (file.getSelectionStart ());
        editor.setSelectionEnd (file.getSelectionEnd ());

        /* restore the scroll position */
        editor.setScrollX (file.getScrollX ());
        editor.setScrollY (file.getScrollY ());

        // Intellisense is told about the switch and the background parse is started or woken.
        onFileChanged (old, file);
        startBackgroundParse ();
    }

    /**
     * Despite its name, this method closes the file. An unmodified file is closed at once. A
     * modified one prompts: Yes saves and then closes a file that has a path, but only opens the
     * explorer for a "new" buffer, which stays open. No closes it and drops the changes.
     */
    public void confirmSwitchFile (final OpenFile file)
    {
        if (file.isModified ())
        {
            if (!isFinishing ())
            {
                DialogHelper.showYesNoDialog (AnacodeActivity.this,
                                            "Info",
                                            "File " + file.getPath () + " has been modified. Save?",
                                            new DialogInterface.OnClickListener ()
                                            {
                                                /* button press */
                                                public void onClick (DialogInterface dialog,int which)
                                                {
                                                    String path = file.getPath ();
                                                    if (!path.startsWith ("new"))
                                                    {
                                                        /* get the persistence layer to save this file */
                                                        fileList.saveFile (AnacodeActivity.this, path);

                                                        /* finally close the file */
                                                        closeFile (path);
                                                    }
                                                    else /* it is a new file */
                                                    {
                                                        openExplorer (true);
                                                    }
                                                }
                                            },
                                            new DialogInterface.OnClickListener ()
                                            {
                                                /* button press */
                                                public void onClick (DialogInterface dialog,int which)
                                                {
                                                    // Choosing No closes without saving, so unsaved
                                                    // edits are lost.
                                                    closeFile (file.getPath ());
                                                }
                                            });
            }
        }
        else
        {
            /* remove this file from the list and save the list */
            closeFile (file.getPath ());
        }
    }

    /**
     * Moves to whatever file nextFile returns after the current one, through the same checks as a
     * drawer tap.
     */
    public void showNext ()
    {
        switchToFile (fileList.nextFile (currentFile));
    }

    /**
     * Closes the current file through the same save prompt as a drawer tag click.
     */
    public void closeCurrent ()
    {
        confirmSwitchFile (currentFile);
    }

    public void saveAll ()
    {
        // The current editor text is stored first, so the active file's latest edits are included.
        saveEditorState ();

        // Only files with a real path are written; "new" buffers have no place on disk yet.
        ArrayList <OpenFile> files = fileList.getFiles ();
        for (int i = 0; i < files.size (); i++)
        {
            // The && chain calls saveFile only for modified files with a real path. The flag is
            // cleared only when that save returns true.
            if (files.get (i).isModified () && !files.get (i).getPath ().startsWith ("new") &&
                fileList.saveFile (AnacodeActivity.this, files.get (i).getPath ()))
            {
                files.get (i).setModified (false);
            }
        }

        // The drawer is refreshed so cleared modified flags show.
        fileListAdapter.notifyDataSetChanged ();
    }

    /**
     * Same refresh as the end of inventoryListener: a new tag pattern, retokenized HTML text, and
     * a repaint.
     */
    public void reloadEditor ()
    {
        htmlParser.setTagPattern (NHelper.getVersion ());

        /* make sure the file is up-to-date */
        if (currentFile.getType () == SyntaxLanguage.HTML)
        {
            htmlParser.tokenize (TextEditor.getInstance ().getText ());
        }

        editor.invalidate ();
    }

    public void hideDialog ()
    {
        DialogHelper.hideProgressDialog ();
    }

    /**
     * Sets the modification time of the current file's path on disk; the call's boolean result is
     * not checked.
     */
    public void setLastModified (long time)
    {
        new File (currentFile.getPath ()).setLastModified (time);
    }

    public String getCurrentPath ()
    {
        return currentFile.getPath ();
    }

    /**
     * oldFile may be null, as when loadFile reloads the already-current file.
     */
    public void onFileChanged (OpenFile oldFile, OpenFile newFile)
    {
        editorActions.getIntelliSense ().startParsing (oldFile, newFile);
    }

    @Override
    protected void onResume ()
    {
        /* show remind dialog if needed */
        try
        {
            // The rate dialog is offered only when the social media dialog was not shown.
            // Exceptions from either are swallowed so resume always continues.
            if (!DialogHelper.showSocialMediaDialog (this))
            {
                DialogHelper.showRateDialog ();
            }
        }
        catch (Exception e)
        {
        }

        // super is called after the dialogs, so it runs even when a dialog threw.
        super.onResume();
    }

    /**
     * Records the version code, sets discount eligibility, and picks the quick tour or the
     * what's-new dialog. Any exception, such as a missing package entry, is swallowed.
     */
    private void checkFirstRun ()
    {
        try
        {
            PackageManager manager = getPackageManager ();
            PackageInfo info;

            info = manager.getPackageInfo (getPackageName(), 0);
            versionCode = info.versionCode;

            /* installed for more than 90 days */
            long cTime = Calendar.getInstance().getTimeInMillis();
            // 3 * 30 * 86400 is 7,776,000 and fits in an int. Multiplying by 1000L makes the
            // product long, giving 7,776,000,000 ms. Without the L the multiplication would
            // overflow int.
            if (cTime - info.firstInstallTime > 3 * 30 * 86400 * 1000L)
            {
                discountEligible = true;
            }

            if (prefs != null)
            {
                // InfoShown is reset to false on every start.
                prefs.edit ().putBoolean ("InfoShown", false).commit ();

                // lastVersion is read here but not written in this method. With no stored value it
                // reads as 0.
                int oldVersion = prefs.getInt ("lastVersion", 0);
                // After an update the install and update times differ, so the what's-new dialog is
                // chosen. On a first run they are equal and lastVersion is 0, so the quick tour is
                // chosen.
                if (oldVersion != info.versionCode &&
                    info.firstInstallTime != info.lastUpdateTime)
                {
                    /* displays changes in the new version of this app */
                    new QuickTourDialog (this, "whatsnew.json", true);
                }
                else if (oldVersion == 0 &&
                         info.firstInstallTime == info.lastUpdateTime)
                {
                    /* display quick tour if it's the first application run */
                    new QuickTourDialog (this, "quicktour.json", false);
                }
            }

            /* store time */
            if (tracker != null)
            {
        		// The first install time is tracked as a label on every start.
        		tracker.send(new HitBuilders.EventBuilder()
            		.setCategory ("User Features")
            		.setAction("installtime")
            		.setLabel(Long.toString(info.firstInstallTime))
            		.build());
            }
        }
        catch (Exception e)
        {
        }
    }

    /* background thread that refreshes the intellisense every 5 seconds */
    public void startBackgroundParse ()
    {
        /* just re-parse if the thread is already running */
        if (backgroundThread != null)
        {
            // If a thread exists and is alive, intellisense is enabled and the thread is
            // interrupted, which wakes it early for a reparse. A thread that exists but has ended
            // is not replaced.
            if (backgroundThread.isAlive ())
            {
                editorActions.getIntelliSense ().setEnabled (true);
                // When the thread is not sleeping, the interrupt flag stays set and its next sleep
                // returns at once.
                backgroundThread.interrupt ();
            }
        }
        else
        {
            // The thread is created once per activity and reparses the current text every five
            // seconds.
            backgroundThread = new Thread(new Runnable ()
            {
                // stopped starts false and nothing in this runnable sets it to true, so the loop
                // keeps running.
                private boolean stopped = false;
                public void run ()
                {
                    while (!stopped)
                    {
                        try
                        {
                            // A reparse happens when the current file is modified, or when
                            // intellisense is enabled and no key is held down.
                            if (currentFile.isModified () || (editorActions.getIntelliSense ().isEnabled () && !keyDown))
                            {
                                editorActions.getIntelliSense ().notifyTextChanged (editor.getText ());
                                editorActions.hideSuggestions ();
                            }
                        }
                        catch (Exception e)
                        {
                            // Exceptions are appended to the build exception log, and the loop
                            // continues.
                            FileUtils.appendExceptionLog (BuildHelper.exceptionLogPath, e);
                        }
                        finally
                        {
                        	try
                        	{
                        		// The sleep is in finally, so the five-second pause also follows
                        		// an exception. An interrupt only cuts the wait short.
                        		Thread.sleep (5000);
                        	}
                        	catch (InterruptedException e)
                        	{
                        	}
                        }
                    }

                    stopped = false;
                }
            });

            // Minimum priority keeps parsing behind the UI thread for CPU time.
            backgroundThread.setPriority (Thread.MIN_PRIORITY);
            backgroundThread.start ();
        }
    }

    /**
     * The file list is persisted on every pause, so edits survive the process being killed in the
     * background.
     */
    @Override
    protected void onPause ()
    {
        try
        {
            /* store the current state of file if modified */
            if (currentFile.isModified ())
            {
                // Only a modified file copies the live editor text into its entry before the list
                // is saved.
                currentFile.setContent (editor.getText ());
            }

            // A JSONException while saving the list is ignored, and super is still called.
            fileList.saveFileList ();
        }
        catch (JSONException e)
        {
        }

        super.onPause();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();

        /* dispose the billing helper */
        if (billing != null)
        {
            // The helper is disposed and the field cleared, so later results take the billing-null
            // path in onActivityResult.
            billing.dispose ();
        }

        billing = null;
    }

    /**
     * Counts installed apps that are not plain system apps. Updated system apps count, unchanged
     * system apps are skipped, and all others count.
     */
    public int countInstalledApps ()
    {
        int count = 0;

        List <ApplicationInfo> list = getPackageManager ().getInstalledApplications (0);
        for (int i = 0; i < list.size (); i++)
        {
            // Updated system apps are counted even though they also carry FLAG_SYSTEM.
            if ((list.get (i).flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
            {
                 count++;
            }
            else if ((list.get (i).flags & ApplicationInfo.FLAG_SYSTEM) == 1)
            {
                // FLAG_SYSTEM has the value 1, so comparing the masked flags with 1 detects system
                // apps.
                continue;
            }
            else
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Files in a disabled language are refused with an alert, and the current file stays active.
     */
    public void switchToFile (OpenFile file)
    {
        /* check here if the option is enabled */
        if (!isLanguageEnabled (file.getType ()))
        {
            DialogHelper.showAlert (this, "Info", "File type editing not enabled!");
        }
        else
        {
                // The old file is remembered and the panels are hidden. The editor state is saved
                // before configureKeyboards and loadFile change currentFile.
                previousFile = currentFile; /* store this one as the last active file */

                /* hide the task panel, if visible */
                taskPanel.hide ();

                /* hide the compile message panel, if visible */
                compilePanel.hide ();

                /* store the editor state of the current file */
                saveEditorState ();

                /* change active keyboards, parser */
                configureKeyboards (file.getType ());

                /* now load contents and synchronize history */
                loadFile (file);
                // The drawer is refreshed after the switch so it shows the newly current file.
                fileListAdapter.notifyDataSetChanged ();
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
        String permissions[], int[] grantResults) {
        Log.d ("Anacode", "In onRequestPermissionsResult");

        switch (requestCode) {
            // Only request code 1001 is handled; other codes only reach super.
            case 1001: {
                Log.d ("Anacode", "MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE permission");
                // Granting restarts the task and exits the process. The new onCreate then sees the
                // permission and installs the toolchain and tools.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d ("Anacode", "Granted");

                    /* Restart here! */
                    startActivity (IntentCompat.makeRestartActivityTask (getPackageManager ().getLaunchIntentForPackage (getPackageName ()).getComponent ()));
                    // System.exit ends the whole process right after the restart intent is
                    // started.
                    System.exit (0);

                } else {
                    Log.d ("Anacode", "NOT GRANTED");

                    // A denial only shows a warning, posted to the UI thread.
                    handler.post (new Runnable ()
                    {
                        public void run ()
                        {
                            DialogHelper.showAlert (AnacodeActivity.this, "Warning", "You might not be able to do any meaningful work without granting the permission to access the external storage!");
                        }
                    });
                }
                break;
            }
            default:
                break;
        }

        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    }

    /**
     * Billing gets the first chance at every result. Only results it declines, or every result
     * when billing is null, go to resultListener and then super. A purchase with request code
     * 10001 is consumed by billing and ends in purchaseListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /* try to handle the input as a billing result */
        if (billing != null && !billing.handleActivityResult(requestCode, resultCode, data))
        {
            /* invoke specific callback if available */
            if (resultListener != null)
            {
                resultListener.onResult (resultCode, data);
            }

            super.onActivityResult (requestCode, resultCode, data);
        }
        else if (billing == null)
        {
            if (resultListener != null)
            {
                resultListener.onResult (resultCode, data);
            }

            super.onActivityResult (requestCode, resultCode, data);
        }
    }


    /**
     * These four methods show or hide a keyboard panel directly, with no animation and no change
     * to the editor's drawing height.
     */
    public void hideDefaultKeyboard ()
    {
        keyboardView.hide ();
    }

    public void hideSymbolKeyboard ()
    {
        symbolKeyboardView.hide ();
    }

    public void showDefaultKeyboard ()
    {
        keyboardView.show ();
    }

    public void showSymbolKeyboard ()
    {
        symbolKeyboardView.show ();
    }

    /**
     * Returns the most recently constructed activity.
     */
    public static AnacodeActivity getInstance ()
    {
        return instance;
    }

    public AppSettings getSettings ()
    {
        return settings;
    }

    public OpenFileManager getFileList ()
    {
        return fileList;
    }

    public OpenFile getCurrentFile ()
    {
        return currentFile;
    }

    public MenuItem getSearchMenuItem () {
        return searchMenuItem;
    }

    public SyntaxEditor getEditor ()
    {
        return editor;
    }

    public int getActionBarHeight ()
    {
        return actionBarHeight;
    }

    public SharedPreferences getPrefs ()
    {
        return prefs;
    }

    /**
     * Passes logLevel to NHelper.isFeatureEnabled and discards the result.
     */
    public void setLogLevel (int logLevel)
    {
        NHelper.isFeatureEnabled (logLevel);
    }

    public Tracker getTracker ()
    {
    	return tracker;
    }

    public TerminalExecutor getTerminalExecutor ()
    {
    	return terminalExecutor;
    }

    public int getVersionCode ()
    {
        return versionCode;
    }

    public boolean isSoftKeyboardOnly ()
    {
        return softKeyboardOnly;
    }

    /**
     * Intellisense is owned by the editor key handler, so this returns that same instance.
     */
    public AutoComplete getIntellisense ()
    {
        return editorActions.getIntelliSense ();
    }
}
