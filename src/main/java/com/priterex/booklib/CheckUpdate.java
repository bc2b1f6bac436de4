/*
 * Runs an update check in the background and lets a subclass put its result to the user as a
 * yes/no alert. Each package-level ShowAlert overload wraps its own arguments in a single click
 * listener, and the private ShowAlert builds the dialog on parent with that listener on both
 * buttons. The listener then calls whichever OnAlertYes or OnAlertNo takes the same arguments, and
 * a subclass overrides only the pair it uses.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Base of the update checks: a background check whose offer is a yes/no alert. Each answer calls
 * the OnAlertYes or OnAlertNo of the same arguments, which a subclass overrides.
 */
abstract class CheckUpdate extends AsyncTask<String, Void, Boolean> {
	/**
	 * The activity the alert is built on, used as the dialog's context; it must be set before any
	 * ShowAlert is called.
	 */
	MyActivity parent;

	void ShowAlert(int MessageID, final ArrayList<BookInfoClass> BookList) {
		ShowAlert(MessageID, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener, so only BUTTON_POSITIVE counts as yes and
				// every other value goes to the no handler. Dismissing the dialog with back calls
				// neither handler.
				if (which == DialogInterface.BUTTON_POSITIVE)
					OnAlertYes(BookList);
				else
					OnAlertNo(BookList);
			}
		});
	}

	void ShowAlert(int MessageID, final PageContentClass.AppInfoClass AppInfo) {
		ShowAlert(MessageID, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
					OnAlertYes(AppInfo);
				else
					OnAlertNo(AppInfo);
			}
		});
	}

	void ShowAlert(int MessageID, final BookInfoClass CurBook, final int CurBookIdx) {
		ShowAlert(MessageID, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
					OnAlertYes(CurBook, CurBookIdx);
				else
					OnAlertNo(CurBook, CurBookIdx);
			}
		});
	}

	private void ShowAlert(int MessageID, DialogInterface.OnClickListener Answer) {
		new AlertDialog.Builder(parent)
		.setTitle(R.string.UpdateTitle)
		.setMessage(MessageID)
		.setPositiveButton(R.string.yes, Answer)
		.setNegativeButton(R.string.no, Answer)
		.show();
	}

	/**
	 * Empty defaults, so an unanswered overload does nothing.
	 */
	void OnAlertYes(ArrayList<BookInfoClass> BookList) {}
	void OnAlertNo(ArrayList<BookInfoClass> BookList) {}
	void OnAlertYes(PageContentClass.AppInfoClass AppInfo) {}
	void OnAlertNo(PageContentClass.AppInfoClass AppInfo) {}
	void OnAlertYes(BookInfoClass CurBook, int CurBookIdx) {}
	void OnAlertNo(BookInfoClass CurBook, int CurBookIdx) {}
}
