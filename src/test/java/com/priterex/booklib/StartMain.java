/*
 * Prints the main menu reached after the splash. It builds the splash, waits past SPLASH_TIME,
 * then drains the main looper so the splash's launch is recorded. Finally it builds the main page
 * from that intent and prints the title and the rows, numbered from 1.
 */
package com.priterex.booklib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as a user would: the splash, then the main menu, printed. Run it
 * with mvn test -Dtest=StartMain; the test run leaves it out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

	@Test
	public void start() throws Exception {
		StartActivity Start = Robolectric.buildActivity(StartActivity.class).setup().get();
		System.out.println("Splash shown, waiting " + Start.SPLASH_TIME + " ms");
		// The extra 300 ms of real time makes sure the splash's launch is due by the time the
		// looper is idled.
		Thread.sleep(Start.SPLASH_TIME + 300);
		shadowOf(Looper.getMainLooper()).idle();
		Intent Next = shadowOf(Start).getNextStartedActivity();
		MainPageActivity Main = Robolectric.buildActivity(MainPageActivity.class, Next).setup().get();
		System.out.println("== " + Main.getTitle() + " ==");
		ListAdapter Rows = ((ListView) Main.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < Rows.getCount(); i++)
			System.out.println((i + 1) + ". " + Rows.getItem(i));
	}
}
