/*
 * Drives NHelper's licence gates with Inventory objects passed to NHelper.flush, then checks how
 * dispatch calls, the purchase dialog and the activity's billing listeners react. Every test
 * starts and ends with an empty inventory flushed in, so gate state set in one test does not carry
 * into the next. The helpers owning, gates and buttons turn inventories and on/off states into
 * digit strings, so one assert can cover a whole set of gates. purchaseDialogOf picks out the
 * purchase dialog by its timeout view. The billing test swaps the activity's private billing field
 * by reflection and logs every store call, then asserts the order of that log at the end.
 */
package com.fensabex.anacode;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.fensabex.anacode.OpenFileManager.OpenFile;
import com.fensabex.anacode.exception.BillingHelper;
import com.fensabex.anacode.exception.BillingResult;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.anacode.exception.Purchase;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.jni.NHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Licence gates, the dispatchers, the purchase dialog and the billing listeners. Only this test's
 * own Inventory.addPurchase calls make a purchase; the gates are left unpaid after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidFeaturesTest {
	/**
	 * The order here sets the digit positions of buttons(): android, css, php, cpp, ftp, bundle,
	 * subscription. So "1011011" means only the css and ftp buttons are off.
	 */
	private static final int[] BUY = { R.id.buyAndroidBtn, R.id.buyCssBtn, R.id.buyPhpBtn, R.id.buyCppBtn, R.id.buyFtpBtn,
			R.id.buyBundleAllBtn, R.id.buySubscriptionBtn };
	/**
	 * The five single-product SKUs; the tests expect that owning all of them also turns off the
	 * bundle and subscription buttons.
	 */
	private static final String[] FIVE = { "fensabex.android", "fensabex.css", "fensabex.php", "fensabex.cpp", "fensabex.ftp" };

	/**
	 * Gives each test fresh folders, so the manifests that project() makes never meet across
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Flushing an empty inventory turns every gate off. Running it both before and after each test
	 * keeps gate state, which sits behind NHelper's static calls, from reaching other tests in the
	 * same JVM.
	 */
	@Before
	@After
	public void unpaid() {
		NHelper.flush(new Inventory());
	}

	/**
	 * Adds one Purchase per SKU, in order; with no SKUs it gives an empty inventory, which flushes
	 * every gate off.
	 */
	private static Inventory owning(String... skus) {
		Inventory inv = new Inventory();
		for (String sku : skus)
			inv.addPurchase(new Purchase(sku));
		return inv;
	}

	/** android java php css cpp ftp, 1 when enabled. */
	private static String gates() {
		// The gate order here (android, java, php, css, cpp, ftp) differs from BUY. For example,
		// "001000" means only PHP is enabled and "000010" means only C++.
		boolean[] on = { NHelper.isAndroidEnabled(), NHelper.isJavaEnabled(), NHelper.isPhpEnabled(), NHelper.isCssEnabled(),
				NHelper.isCppEnabled(), NHelper.isFtpEnabled() };
		String s = "";
		for (boolean b : on)
			s += b ? 1 : 0;
		return s;
	}

	/**
	 * Idles the main looper first, so that dialogs posted through a Handler are shown before the
	 * latest one is read.
	 */
	private static Dialog latest() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Runs the dispatcher and gives the purchase dialog it opened, or null when it opened none. */
	private static Dialog purchaseDialogOf(Runnable dispatcher) {
		// Remembers the dialog that was latest before the run, so an older dialog is not mistaken
		// for a new one. Alerts have no timeoutTv, so an alert gives null, the same as no dialog
		// at all.
		Dialog before = ShadowDialog.getLatestDialog();
		dispatcher.run();
		Dialog d = latest();
		return d != null && d != before && d.findViewById(R.id.timeoutTv) != null ? d : null;
	}

	private static String buttons(Dialog d) {
		String s = "";
		for (int id : BUY)
			s += d.findViewById(id).isEnabled() ? 1 : 0;
		return s;
	}

	/**
	 * Makes an empty manifest file in a fresh folder and returns the path of a src folder below it
	 * that is never created. The manifest's name decides the project kind the dispatchers see.
	 */
	private String project(String manifest) throws Exception {
		File dir = tmp.newFolder();
		new File(dir, manifest).createNewFile();
		return dir.getPath() + "/src";
	}

	@Test
	public void gatesAnswerFromTheLastInventory() {
		assertEquals("000000", gates());
		// A purchase of another app's SKU is ignored, so only the PHP gate opens.
		NHelper.flush(owning("fensabex.php", "com.other.app"));
		assertEquals("001000", gates());
		// Each flush replaces the gates rather than adding to them: PHP is off again here.
		NHelper.flush(owning("fensabex.java", "fensabex.ftp"));
		assertEquals("010001", gates());
		// Each of the three all-products SKUs opens all six gates on its own.
		for (String all : new String[] { "infinitenotions.bundle.all", "infinitenotions.bundle.all.discount", "infinitenotions.subscription" }) {
			NHelper.flush(owning(all));
			assertEquals(all, "111111", gates());
		}
		NHelper.flush(new Inventory());
		assertEquals("000000", gates());
		assertFalse(NHelper.isFeatureEnabled(3));
		// the own-SKU test of the purchase listener
		assertTrue("fensabex.css".startsWith(NHelper.getDigest()) && NHelper.isValid("infinitenotions.bundle.all"));
		assertFalse("com.other.app".startsWith(NHelper.getDigest()) || NHelper.isValid("com.other.app"));
	}

	@Test
	public void refusedJobsOpenThePurchaseDialog() throws Exception {
		AnacodeActivity activity = AnacodeHost.start();
		final String android = project("AndroidManifest.xml");
		// With nothing owned, every one of these jobs is expected to be refused.
		Runnable[] jobs = { () -> NHelper.setMode(android), () -> NHelper.setPath("/sdcard/a.cpp"), () -> NHelper.setOption(android),
				NHelper::beginSession, NHelper::endSession, () -> NHelper.setTarget(SyntaxLanguage.PHP, 3),
				() -> NHelper.setTarget(SyntaxLanguage.CSS, 6) };
		for (Runnable job : jobs)
			assertTrue(purchaseDialogOf(job).isShowing());
		assertTrue(NHelper.getTimestamp() > 50000 && NHelper.getTimestamp() <= 60000);
		// A refused setTarget leaves the current file at the HTML type it had when the activity
		// started.
		assertEquals(SyntaxLanguage.HTML, activity.getCurrentFile().getType());
		// free types need no purchase
		assertNull(purchaseDialogOf(() -> NHelper.setTarget(SyntaxLanguage.MAKEFILE, 8)));
		assertEquals(SyntaxLanguage.MAKEFILE, activity.getCurrentFile().getType());
		// a PHP file in the drawer stays closed
		activity.switchToFile(new OpenFile("/sdcard/a.php"));
		// Switching to a gated file type shows this alert and keeps the previous file current.
		assertEquals("File type editing not enabled!", text(latest(), R.id.alertMessageTV));
		assertEquals(SyntaxLanguage.MAKEFILE, activity.getCurrentFile().getType());
	}

	@Test
	public void passingJobsReachTheActivity() throws Exception {
		AnacodeActivity activity = AnacodeHost.start();
		// a console project (ProjectManifest.xml) needs Java, an Android one Android
		NHelper.flush(owning("fensabex.java"));
		final String android = project("AndroidManifest.xml"), console = project("ProjectManifest.xml");
		// Owning Java alone still refuses an Android project.
		assertNotNull(purchaseDialogOf(() -> NHelper.setMode(android)));
		assertNull(purchaseDialogOf(() -> NHelper.setMode(console)));
		// The console job passes the gate, which is shown by the activity's own alert for the src
		// folder that project() never made.
		assertTrue(text(latest(), R.id.alertMessageTV).startsWith("Project root folder not found!"));

		// The bundle opens every gate, so each of the jobs below reaches the activity instead of
		// the purchase dialog.
		NHelper.flush(owning("infinitenotions.bundle.all"));
		assertNull(purchaseDialogOf(() -> NHelper.setOption("/sdcard/src")));
		assertTrue(text(latest(), R.id.alertMessageTV).startsWith("Please provide a keystore file first."));
		assertNull(purchaseDialogOf(NHelper::beginSession));
		assertEquals("No FTP connections configured.", text(latest(), R.id.alertMessageTV));
		assertNull(purchaseDialogOf(NHelper::endSession));
		// endSession opens the dialog that holds a project name field.
		assertNotNull(latest().findViewById(R.id.projectNameEt));
		NHelper.setTarget(SyntaxLanguage.CSS, 6);
		assertEquals(SyntaxLanguage.CSS, activity.getCurrentFile().getType());
		// Now that PHP is owned, the same switch that was refused before goes through.
		activity.switchToFile(new OpenFile("/sdcard/a.php"));
		assertEquals(SyntaxLanguage.PHP, activity.getCurrentFile().getType());
	}

	@Test
	public void purchaseDialogCountsDownAndClosesAtZero() throws Exception {
		AnacodeHost.start();
		Dialog d = purchaseDialogOf(NHelper::beginSession);
		// the layout's texts stand while billing is unavailable
		assertEquals("Android", text(d, R.id.androidTitleTv));
		assertEquals("Price not available", text(d, R.id.subscriptionPriceTv));
		// Nothing is owned, so all seven buttons are enabled.
		assertEquals("1111111", buttons(d));
		// each buy button answers with the code's alert when billing is unavailable
		for (int id : BUY) {
			d.findViewById(id).performClick();
			Dialog alert = latest();
			assertNotSame(d, alert);
			assertEquals("Yikes!", text(alert, R.id.alertTitleTV));
			alert.dismiss();
		}
		// The countdown changes only as real time passes and main-looper work runs. This loop
		// polls for up to 3 s (30 × 100 ms) until the text shows 1:00 or 0:5x.
		for (int i = 0; i < 30 && !text(d, R.id.timeoutTv).matches("Re-enabling in: (1:00|0:5\\d)"); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(text(d, R.id.timeoutTv), text(d, R.id.timeoutTv).matches("Re-enabling in: (1:00|0:5\\d)"));
		// the lock lasts a minute
		for (int i = 0; i < 700 && d.isShowing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(d.isShowing());
		assertEquals("Re-enabling in: 0:00", text(d, R.id.timeoutTv));
	}

	@Test
	public void ownedProductsDisableTheirBuyButtons() {
		AnacodeActivity activity = AnacodeHost.start();
		NHelper.flush(owning("fensabex.css", "fensabex.ftp"));
		activity.showPurchaseDialog(1000);
		// Owning css and ftp turns off digits 2 and 5 in BUY order, which gives "1011011".
		assertEquals("1011011", buttons(ShadowDialog.getLatestDialog()));
		NHelper.flush(owning(FIVE));
		activity.showPurchaseDialog(1000);
		assertEquals("0000000", buttons(ShadowDialog.getLatestDialog()));
		NHelper.flush(owning("infinitenotions.subscription"));
		activity.showPurchaseDialog(1000);
		assertEquals("0000000", buttons(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void purchaseResultsThroughTheBillingStandIn() throws Exception {
		AnacodeActivity activity = AnacodeHost.start();
		Dialog d = purchaseDialogOf(NHelper::beginSession);
		// Each override adds one entry to log, so the final assert checks both which store calls
		// happened and their order.
		final List<String> log = new ArrayList<String>();
		// One-element arrays let the test change the answers between clicks while the anonymous
		// class keeps reading them.
		final BillingResult[] answer = { null };
		final String[] bought = { null };
		final int[] failures = { 0 };
		// the stand-in, answering as a store would for this test
		BillingHelper billing = new BillingHelper(activity, "") {
			@Override
			public void queryInventory(boolean details, List<String> skus, InventoryListener l) {
				log.add("query " + skus);
				// The post-decrement fails a query while the count is above zero. With failures[0]
				// = 1, the first query fails and drops the count to 0, and the next query succeeds
				// with an inventory that owns bought[0].
				if (failures[0]-- > 0)
					l.onInventoryReceived(new BillingResult(6, "Error refreshing inventory"), null);
				else
					l.onInventoryReceived(new BillingResult(0, "OK"), owning(bought[0]));
			}

			@Override
			public void launchPurchase(Activity a, String sku, int code, PurchaseListener l) {
				log.add("buy " + sku);
				// With no answer set, the real launchPurchase runs; the first click relies on this
				// to reach the "Yikes!" alert.
				if (answer[0] == null)
					super.launchPurchase(a, sku, code, l);
				else
					l.onPurchaseFinished(answer[0], answer[0].isSuccess() ? new Purchase(bought[0]) : null);
			}

			@Override
			public void consume(Purchase p, ConsumeListener l) {
				log.add("consume " + p.getSku());
				super.consume(p, l);
			}
		};
		// Replaces the activity's private billing helper, so every purchase and query from the
		// dialog comes through the overrides above.
		Field field = AnacodeActivity.class.getDeclaredField("billing");
		field.setAccessible(true);
		field.set(activity, billing);
		// Robolectric installs the app at time 0, which would make it eligible for the discount
		activity.discountEligible = false;

		// a real failure shows the alert, a user cancel does not
		int shown = ShadowDialog.getShownDialogs().size();
		// answer[0] is still null here, so the real launch path fails and shows the alert.
		d.findViewById(R.id.buyBundleAllBtn).performClick();
		assertEquals("Yikes!", text(latest(), R.id.alertTitleTV));
		answer[0] = new BillingResult(1, "User canceled.");
		d.findViewById(R.id.buyCppBtn).performClick();
		// Only the bundle click's alert was added; the cancel added no dialog.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

		// a purchase of another app's SKU is consumed
		answer[0] = new BillingResult(0, "OK");
		bought[0] = "com.other.app";
		// The listener consumes this purchase (the log shows "consume com.other.app"), leaves the
		// dialog open and changes no gate.
		d.findViewById(R.id.buyAndroidBtn).performClick();
		assertTrue(d.isShowing());
		assertEquals("000000", gates());

		// an own SKU re-queries the inventory, which passes its gate, and closes the dialog
		bought[0] = "fensabex.php";
		// For an own SKU, the listener queries the inventory with a null SKU list ("query null").
		// The OK answer owns fensabex.php, so flushing it opens the PHP gate.
		d.findViewById(R.id.buyPhpBtn).performClick();
		// Lets the work the listener posted run before the dialog's state is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertEquals("001000", gates());
		// owning one product offers the discounted bundle
		answer[0] = new BillingResult(6, "Error");
		// Because PHP is owned, this launches the discounted bundle SKU; the error answer keeps
		// the gates as they are.
		activity.buyAllBundle();

		// a failed inventory query is retried once, without SKUs
		Field listener = AnacodeActivity.class.getDeclaredField("inventoryListener");
		listener.setAccessible(true);
		failures[0] = 1;
		bought[0] = "fensabex.cpp";
		// The first query fails and is logged with its SKUs. The listener then queries again with
		// null, and that query succeeds with an inventory owning fensabex.cpp, which gives
		// "000010".
		billing.queryInventory(true, List.of("fensabex.cpp"), (BillingHelper.InventoryListener) listener.get(activity));
		assertEquals("000010", gates());
		// Each entry traces back to a step above; the two queries at the end are the failed query
		// and its retry.
		assertEquals(List.of("buy infinitenotions.bundle.all", "buy fensabex.cpp", "buy fensabex.android", "consume com.other.app",
				"buy fensabex.php", "query null", "buy infinitenotions.bundle.all.discount", "query [fensabex.cpp]", "query null"), log);
	}
}
