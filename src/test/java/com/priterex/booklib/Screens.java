package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Walks the screens as a user does: the next screen is built from the intent the last one
 * started.
 */
class Screens {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> Screen) {
		return Robolectric.buildActivity(Screen).setup().get();
	}

	static <T extends Activity> T next(Activity From, Class<T> Screen) {
		idle();
		Intent Started = shadowOf(From).getNextStartedActivity();
		assertEquals(Screen.getName(), Started.getComponent().getClassName());
		return Robolectric.buildActivity(Screen, Started).setup().get();
	}

	static ArrayList<String> rows(AbsListView List) {
		ArrayList<String> Rows = new ArrayList<String>();
		ListAdapter Adapter = List.getAdapter();
		for (int i = 0; i < Adapter.getCount(); i++)
			Rows.add(Adapter.getItem(i).toString());
		return Rows;
	}

	static void click(AbsListView List, String Row) {
		int Pos = rows(List).indexOf(Row);
		List.performItemClick(List.getAdapter().getView(Pos, null, List), Pos, Pos);
		idle();
	}

	static void longClick(AbsListView List, String Row) {
		int Pos = rows(List).indexOf(Row);
		List.getOnItemLongClickListener().onItemLongClick(List, List.getAdapter().getView(Pos, null, List), Pos, Pos);
		idle();
	}

	static AlertDialog alert() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void answer(int Button) {
		alert().getButton(Button).performClick();
		idle();
	}
}
