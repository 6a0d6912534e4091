/*
 * Uploads files from the editor to an Apache FtpServer on the loopback address and checks the
 * alert that ends each attempt. Each test must call start() first: it starts the activity,
 * dismisses any startup dialogs, flushes an inventory that owns the FTP product, and starts a
 * server with two users who share one home folder. addServer adds connection entries to the app's
 * settings, and upload opens a file, drives the FTP menu and waits for the final alert. stop
 * clears the gates and stops the server after every test.
 */
package com.fensabex.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeHost;
import com.fensabex.anacode.R;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.anacode.exception.Purchase;
import com.fensabex.jni.NHelper;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 15: the current file uploaded to an FTP server (Apache FtpServer on the loopback, port 21). */
@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {

	/**
	 * Its root holds the files to upload, kept apart from the server's home folder, so an uploaded
	 * file can only come from the transfer.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AnacodeActivity a;
	private FtpServer server;
	/**
	 * The server-side folder that the "/up" entries point at; its contents are compared byte for
	 * byte with the sources.
	 */
	private File up;
	/**
	 * The loopback host name; start() resolves it to an address for the listener, and addServer
	 * writes the same name as each entry's host.
	 */
	private final String host = InetAddress.getLoopbackAddress().getHostName();

	/** Starts the app with FTP bought and a server where "ann" may write and "ro" may only read. */
	private void start() throws Exception {
		a = AnacodeHost.start();
		// Clears any dialogs left from startup, so the later latest-alert lookups see only dialogs
		// that upload opened.
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		Inventory inv = new Inventory();
		inv.addPurchase(new Purchase("fensabex.ftp"));
		NHelper.flush(inv);

		File home = tmp.newFolder("home");
		up = new File(home, "up");
		up.mkdir();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(InetAddress.getByName(host).getHostAddress());
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String name : new String[] {"ann", "ro"}) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword("secret");
			user.setHomeDirectory(home.getPath());
			// Only "ann" gets WritePermission; "ro" has no authorities, and the tests expect its
			// upload to be refused with a 550 reply.
			if (name.equals("ann")) user.setAuthorities(Collections.singletonList(new WritePermission()));
			users.save(user);
		}
		factory.setUserManager(users);
		server = factory.createServer();
		// Started only after the user manager is set on the factory, so logins see both users.
		server.start();
	}

	@After
	public void stop() {
		NHelper.flush(new Inventory());
		// The server is null when start() was never called or failed before the server was
		// created.
		if (server != null) server.stop();
	}

	/** An FTP server entry as SettingsAdapter writes it (the password as the settings keep it). */
	private void addServer(String name, String user, String password, String dir, boolean binary) throws Exception {
		// Each item mirrors the settings' type/name/value shape. The binary item's second put of
		// "type" replaces the "text" that entry set, making it "boolean".
		JSONObject items = new JSONObject().put("host", entry("Host", host)).put("user", entry("User", user))
				.put("password", entry("Password", NHelper.encrypt(password))).put("directory", entry("Directory", dir))
				.put("binary", entry("Binary transfer", binary).put("type", "boolean"));
		// The tests add entries one after another and pick them by index 0..3 in the order added,
		// so each putItem on "ftp" is expected to add one more server.
		a.getSettings().putItem("ftp", new JSONObject().put("type", "menu").put("name", name).put("items", items));
		a.getSettings().save();
	}

	private static JSONObject entry(String name, Object value) throws Exception {
		return new JSONObject().put("type", "text").put("name", name).put("value", value);
	}

	/** Uploads the file to the n-th server through the menu; returns the alert that ends it. */
	private String upload(File file, int n) throws Exception {
		a.openFile(file.getPath());
		shadowOf(a).clickMenuItem(R.id.menu_ftp);
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no servers configured, the menu goes straight to an alert that has a title view, so
		// there is no chooser list to click.
		if (d.findViewById(R.id.alertTitleTV) == null) {
			ListView list = (ListView) shadowOf(d).getView();
			list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		}
		// The upload finishes off the main thread, so this polls for up to 30 s (300 × 100 ms).
		// The alert is dismissed before returning, which keeps the next upload's isShowing check
		// from reading it again.
		for (int i = 0; i < 300; i++) {
			d = ShadowAlertDialog.getLatestAlertDialog();
			if (d.isShowing() && d.findViewById(R.id.alertTitleTV) != null) {
				d.dismiss();
				return ((TextView) d.findViewById(R.id.alertTitleTV)).getText() + ": "
						+ ((TextView) d.findViewById(R.id.alertMessageTV)).getText();
			}
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("no message");
	}

	private File write(String name, byte[] data) throws Exception {
		// Writes into the temporary root, outside the server's home folder.
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void uploadsAnAsciiAndABinaryFileByteForByte() throws Exception {
		start();
		addServer("text", "ann", "secret", "/up", false);
		addServer("raw", "ann", "secret", "/up", true);
		byte[] text = "<p>one</p>\n<p>two</p>\n".getBytes();
		byte[] raw = new byte[5000];
		// i * 7 % 256 covers every byte value, including 10 and 13, which an ASCII-mode transfer
		// may rewrite. That is why this file goes to the binary server at index 1.
		for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 7 % 256);
		// The HTML text holds only LF line ends and goes to the ASCII entry at index 0; the byte
		// comparison below checks that nothing was rewritten.
		assertEquals("Info: Transfer success!", upload(write("page.html", text), 0));
		assertEquals("Info: Transfer success!", upload(write("blob.c", raw), 1));
		assertArrayEquals(text, Files.readAllBytes(new File(up, "page.html").toPath()));
		assertArrayEquals(raw, Files.readAllBytes(new File(up, "blob.c").toPath()));
	}

	@Test
	public void everyEndShowsItsMessage() throws Exception {
		start();
		File file = write("a.html", "<b>x</b>".getBytes());
		// No server entries exist yet, so the menu ends in the Info alert without a chooser.
		assertEquals("Info: No FTP connections configured.", upload(file, 0));
		addServer("bad password", "ann", "wrong", "/up", false);
		addServer("no folder", "ann", "secret", "/missing", false);
		addServer("read only", "ro", "secret", "/up", false);
		addServer("ok", "ann", "secret", "/up", true);
		assertEquals("Exception: Wrong username or password.", upload(file, 0));
		assertEquals("Exception: Unable to change working direcotry to: /missing", upload(file, 1));
		String refused = upload(file, 2);
		// Only the prefix is compared, because the rest of the server's reply text is not fixed
		// here.
		assertTrue(refused, refused.startsWith("Exception: Unable to upload file: 550"));
		// A zero-byte upload still succeeds and creates the file on the server.
		assertEquals("Info: Transfer success!", upload(write("empty.html", new byte[0]), 3));
		assertTrue(new File(up, "empty.html").exists());
	}
}
