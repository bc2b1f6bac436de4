/*
 * Helpers that the screen tests share to drive activities as a user would. start builds a first
 * screen. next checks which activity the previous screen launched and builds it. The list, dialog
 * and touch helpers act on what is shown. Almost every helper drains the main looper before or
 * after it acts, so posted clicks, launched activities and dialogs exist before the caller
 * asserts.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Walks the screens as a user does: the next screen is built from a parcelled copy of the intent
 * the last one started, as a device hands it on.
 */
class Screens {

	/**
	 * Runs the main looper's tasks that are due at the current clock time; delayed tasks stay
	 * queued until the clock reaches them.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> Screen) {
		return Robolectric.buildActivity(Screen).setup().get();
	}

	static <T extends Activity> T next(Activity From, Class<T> Screen) {
		// Idling first makes sure an activity launched from posted work has been recorded before
		// it is read.
		idle();
		Intent Started = shadowOf(From).getNextStartedActivity();
		assertEquals(Screen.getName(), Started.getComponent().getClassName());
		// The write-and-read round trip gives the new screen a copy of the intent rather than the
		// objects the old screen put in. The new screen therefore only sees what survives
		// parcelling.
		Parcel Copy = Parcel.obtain();
		Started.writeToParcel(Copy, 0);
		// Rewinds the parcel so that createFromParcel reads from the first written byte instead of
		// from the end of the data.
		Copy.setDataPosition(0);
		Started = Intent.CREATOR.createFromParcel(Copy);
		Copy.recycle();
		return Robolectric.buildActivity(Screen, Started).setup().get();
	}

	/**
	 * Reads the adapter's items rather than the visible child views, so rows scrolled off screen
	 * are listed too, each by its toString.
	 */
	static ArrayList<String> rows(AbsListView List) {
		ArrayList<String> Rows = new ArrayList<String>();
		ListAdapter Adapter = List.getAdapter();
		for (int i = 0; i < Adapter.getCount(); i++)
			Rows.add(Adapter.getItem(i).toString());
		return Rows;
	}

	static void click(AbsListView List, String Row) {
		int Pos = rows(List).indexOf(Row);
		// Builds a fresh row view from the adapter and passes the position as both the position
		// and the id of the click.
		List.performItemClick(List.getAdapter().getView(Pos, null, List), Pos, Pos);
		idle();
	}

	/**
	 * A real long press: touch down on the row, wait 1.5 s (past the long-press timeout), touch up.
	 */
	static void longClick(AbsListView List, String Row) {
		idle();
		// Converts the adapter index into a child index by subtracting the first visible position,
		// so the row must be on screen.
		View Item = List.getChildAt(rows(List).indexOf(Row) - List.getFirstVisiblePosition());
		// Centre of the row in the list's coordinates; the integer division floors odd sizes, so a
		// width of 101 gives an offset of 50.
		float X = Item.getLeft() + Item.getWidth() / 2, Y = Item.getTop() + Item.getHeight() / 2;
		long Down = SystemClock.uptimeMillis();
		List.dispatchTouchEvent(MotionEvent.obtain(Down, Down, MotionEvent.ACTION_DOWN, X, Y, 0));
		// Advances the looper clock 1500 ms, so the long-press check posted by the down event runs
		// before the up event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		List.dispatchTouchEvent(MotionEvent.obtain(Down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, X, Y, 0));
		idle();
	}

	static AlertDialog alert() {
		idle();
		// Whatever dialog was shown last is cast to AlertDialog, so callers must only use this
		// after code that shows an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void answer(int Button) {
		alert().getButton(Button).performClick();
		idle();
	}
}
