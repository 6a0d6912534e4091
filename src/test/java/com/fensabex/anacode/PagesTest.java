/*
 * Robolectric tests of the activity's web-facing features. They cover running HTML in the in-app
 * preview or in an outside browser, prettifying through a WebView script, the help page, the about
 * dialog, the first-run tour, and the social and rate prompts shown on resume. Most tests start
 * the activity and dismiss its startup dialogs, while the tour and prompt tests keep those dialogs
 * to inspect them. A browser entry can be registered with Robolectric's package manager so that
 * view intents resolve.
 */
package com.fensabex.anacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Issue 11: run of web files, prettify, help, about, the tour and the resume prompts. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	private AnacodeActivity a;

	private AnacodeActivity start() {
		a = AnacodeHost.start();
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss(); // the first-run tour and prompts
		return a;
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** A browser for http(s) links and HTML files; links into other apps stay unresolved. */
	private static void installBrowser() {
		ComponentName c = new ComponentName("org.example.browser", "org.example.browser.Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		// One filter accepts http and https links; a second accepts file URIs of type text/html,
		// such as the temp file that run writes.
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("http");
		f.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
		f = IntentFilter.create(Intent.ACTION_VIEW, "text/html");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("file");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
		// With activity checks on, startActivity throws for an intent that nothing resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	private static WebView webViewOf(android.app.Activity activity) {
		// The first child of the content frame is taken to be the activity's WebView.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The shown dialog holding the view with this id. */
	private static Dialog dialogWith(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null) return d;
		return null;
	}

	@Test
	public void runShowsThePreviewOrHandsTheFileToTheBrowser() throws Exception {
		start();
		String html = "<html><body><script>document.write('hi')</script></body></html>";
		a.getEditor().setText(html);
		// With the system browser off, run starts the in-app preview, which loads the text with
		// JavaScript enabled.
		menu(R.id.menu_run);
		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		WebView web = webViewOf(Robolectric.buildActivity(PreviewActivity.class, preview).setup().get());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);

		// Turns systembrowser on; the test makes the folder the temp file is written into.
		a.getSettings().getSettings().getJSONObject("systembrowser").put("value", true);
		a.getSettings().save();
		new File("/sdcard/.anacode").mkdirs();
		menu(R.id.menu_run); // no browser installed: nothing opens
		assertNull(shadowOf(a).getNextStartedActivity());
		installBrowser();
		menu(R.id.menu_run);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("org.example.browser", view.getComponent().getPackageName());
		// The browser gets a file URI for temp.html, which holds the editor text.
		assertEquals(Uri.fromFile(new File("/sdcard/.anacode/temp.html")), view.getData());
		assertEquals(html, new String(Files.readAllBytes(new File("/sdcard/.anacode/temp.html").toPath())));
	}

	@Test
	public void prettifySendsTheTextAndTakesTheAlertResult() {
		start();
		a.getEditor().setText("<p>Grüße</p>");
		menu(R.id.menu_prettify);
		WebView web = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "prettifier"), "webView");
		// The text is sent Base64-encoded from its default-charset bytes, with no line wraps,
		// inside a javascript: URL that calls prettify.
		String b64 = Base64.encodeToString("<p>Grüße</p>".getBytes(), Base64.NO_WRAP);
		assertEquals("javascript:prettify('" + b64 + "');", shadowOf(web).getLastLoadedUrl());
		// A progress dialog stays up until the script answers.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		boolean[] confirmed = new boolean[1];
		// The script answers through a JavaScript alert; the client puts the alert message into
		// the editor, closes the progress dialog and confirms the alert.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "file:///android_asset/prettifier/index.html",
				"<p>\n    Grüße\n</p>", new JsResult(r -> confirmed[0] = r.getResult()));
		assertEquals("<p>\n    Grüße\n</p>", a.getEditor().getText());
		assertFalse(progress.isShowing());
		assertTrue(confirmed[0]);
	}

	@Test
	public void helpShowsThePageTheMessagesPointTo() throws Exception {
		start();
		menu(R.id.menu_help);
		Intent help = shadowOf(a).getNextStartedActivity();
		WebView web = webViewOf(Robolectric.buildActivity(HelpActivity.class, help).setup().get());
		assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());
		// The bundled help page must contain the Run anchor and the manifest text that messages
		// point to.
		String page = new String(a.getAssets().open("help/index.html").readAllBytes(), "UTF-8");
		assertTrue(page.contains("<h2 id=\"run\">Run</h2>") && page.contains("AndroidManifest.xml"));
	}

	@Test
	public void aboutShowsTheVersionAndFallsBackToWebLinks() {
		start();
		installBrowser();
		menu(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionNameTV)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.webLinkTV)).getText().length() > 0);
		about.findViewById(R.id.followBtn).performClick(); // no Twitter app
		// With no app to take the follow link, its https web address is opened instead.
		assertEquals("https", shadowOf(a).getNextStartedActivity().getData().getScheme());
		about.findViewById(R.id.rateBtn).performClick(); // no store app
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("http://play.google.com/store/apps/details?id="));
		// Rating from the about dialog stores -1 as the last rate-dialog time.
		assertEquals(-1, a.getPrefs().getLong("lastRateDialogShownTime", 0));
	}

	@Test
	public void firstRunTourPagesAndAnUpdateShowsWhatsNew() {
		// Started without dismissing dialogs, so the tour is still showing.
		a = AnacodeHost.start();
		Dialog tour = dialogWith(R.id.quickTourNextBtn);
		TextView text = (TextView) tour.findViewById(R.id.quickTourTV);
		TextView prev = (TextView) tour.findViewById(R.id.quickTourPrevBtn);
		TextView next = (TextView) tour.findViewById(R.id.quickTourNextBtn);
		CheckBox dontShow = (CheckBox) tour.findViewById(R.id.quicktour_dont_show_cbx);
		assertTrue(text.getText().toString().startsWith("Welcome"));
		// Prev is hidden on the first page and shown from the second page onward.
		assertEquals(View.GONE, prev.getVisibility());
		next.performClick();
		assertTrue(text.getText().toString().contains("drawer"));
		assertEquals(View.VISIBLE, prev.getVisibility());
		prev.performClick();
		assertTrue(text.getText().toString().startsWith("Welcome"));
		next.performClick();
		// Two more Next taps reach the last page, where Next reads GOT IT.
		next.performClick();
		assertEquals("GOT IT", next.getText().toString());
		// Ticking the don't-show box stores version code 1 as lastVersion at once.
		dontShow.performClick();
		assertEquals(1, a.getPrefs().getInt("lastVersion", 0));
		next.performClick();
		assertFalse(tour.isShowing());

		// Raising the version code to 2 and setting an update time after install makes the next
		// start show the what's-new page instead of the tour.
		PackageInfo info = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
		info.versionCode = 2;
		info.lastUpdateTime = info.firstInstallTime + 1000;
		a = AnacodeHost.start();
		tour = dialogWith(R.id.quickTourNextBtn);
		assertEquals("WHAT'S NEW", ((TextView) tour.findViewById(R.id.quicktour_hederTV)).getText().toString());
		assertEquals("GOT IT", ((TextView) tour.findViewById(R.id.quickTourNextBtn)).getText().toString());
	}

	@Test
	public void resumeShowsTheSocialPromptThenTheRatePromptOnTheirTimes() {
		a = AnacodeHost.start(); // installed long ago: the social prompt is due, so the rate prompt waits
		Dialog social = dialogWith(R.id.social_media_likeBtn);
		assertEquals(null, dialogWith(android.R.id.message)); // no plain message dialog: no rate prompt
		((AlertDialog) social).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(48 * 60 * 60 * 1000, a.getPrefs().getLong("minimumSocialMediaDelay", 0));
		// The next resume shows the rate prompt instead.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you like the app? Please rate it :)", shadowOf(rate).getMessage().toString());
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Later
		ShadowLooper.idleMainLooper();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == rate); // neither is due again
	}
}
