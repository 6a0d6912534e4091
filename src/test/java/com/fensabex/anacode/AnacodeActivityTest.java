/*
 * Robolectric checks of AnacodeActivity's first start. The editor must hold a fresh HTML buffer,
 * the drawer must list one file below its headers, and both keyboard views must stay hidden. A
 * second test checks that the crash handler the activity installs hands each exception to the
 * handler that was the default before it.
 */
package com.fensabex.anacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnacodeActivityTest {

	@Test
	public void startsWithANewHtmlBuffer() {
		AnacodeActivity activity = AnacodeHost.start();
		String text = activity.getEditor().getText();
		assertTrue(text, text.startsWith("<html>") && text.contains("<body>"));
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Header rows are subtracted so only file rows count, and exactly one untitled buffer is
		// expected.
		assertEquals(1, drawer.getCount() - drawer.getHeaderViewsCount());
		assertEquals(View.GONE, activity.findViewById(R.id.keyboard_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.symbol_keyboard_view).getVisibility());
	}

	@Test
	public void crashHandlerHandsTheExceptionOnToTheOneBefore() {
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] seen = {null};
		// The recording handler must be the default before start so the activity sees it as the
		// previous one; the finally restores the real default so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		try {
			AnacodeHost.start();
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, seen[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}
