/*
 * Tests of the splash screen. It launches the main menu only after SPLASH_TIME of real time has
 * passed, at once when its image is tapped, and never after back. Every launch also finishes the
 * splash.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToMainMenuWithItsRows() throws Exception {
		StartActivity Start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// An idle right after setup shows that the launch is not immediate.
		assertNull(shadowOf(Start).getNextStartedActivity());
		// Sleeps SPLASH_TIME plus a 300 ms margin of real time before idling, so the delayed
		// launch is due.
		Thread.sleep(Start.SPLASH_TIME + 300);
		shadowOf(Looper.getMainLooper()).idle();
		Intent Next = shadowOf(Start).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), Next.getComponent().getClassName());
		assertTrue(Start.isFinishing());

		MainPageActivity Main = Robolectric.buildActivity(MainPageActivity.class, Next).setup().get();
		assertEquals(Main.getString(R.string.app_name), Main.getTitle().toString());
		ListView LV = (ListView) Main.findViewById(android.R.id.list);
		// The nine expected rows in order; two of them are literal text rather than resources.
		String[] Rows = {Main.getString(R.string.index), Main.getString(R.string.read), Main.getString(R.string.Search),
				Main.getString(R.string.lecs), "\u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631\u0647\u0627",
				"\u06a9\u062a\u0627\u0628 \u067e\u0646\u0647\u0627\u0646", Main.getString(R.string.menu_settings),
				Main.getString(R.string.about), Main.getString(R.string.exit)};
		// Checking the count first makes a missing or extra row fail on its own instead of on a
		// shifted comparison.
		assertEquals(Rows.length, LV.getAdapter().getCount());
		for (int i = 0; i < Rows.length; i++)
			assertEquals(Rows[i], LV.getAdapter().getItem(i));
	}

	@Test
	public void tapLeadsToMainMenuAtOnce() {
		StartActivity Start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Start.findViewById(R.id.ImageView1).performClick();
		assertEquals(MainPageActivity.class.getName(), shadowOf(Start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Start.isFinishing());
	}

	@Test
	public void backClosesTheSplashAndNothingFollows() throws Exception {
		StartActivity Start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Start.onBackPressed();
		assertTrue(Start.isFinishing());
		// Waiting past the splash time after back still launches nothing, so the delayed launch
		// does not fire once the splash is finishing.
		Thread.sleep(Start.SPLASH_TIME + 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Start).getNextStartedActivity());
	}
}
