/*
 * Tests of book search in three ways: from the search screen with ticked books, from a page
 * through the system search request that SystemSearch records, and with the results screen's
 * stop/start button. A search runs as an AsyncTask, so each test passes the results activity
 * through finished before reading ResList. results flattens each hit to title|page|line for exact
 * comparison. Book titles, pages and the list and menu helpers come from the static imports of
 * ReadingTest and Screens.
 */
package com.priterex.booklib;

import static com.priterex.booklib.ReadingTest.*;
import static com.priterex.booklib.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * Installing SystemSearch as the SearchManager shadow makes onSearchRequested and the page's
 * search menu items record their query and app data. The tests then deliver the search themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemSearch.class)
public class SearchTest {
	/**
	 * Two query words used throughout; they are compared only as exact strings.
	 */
	static final String LIGHT = "\u0646\u0648\u0631", IS = "\u0627\u0633\u062a";

	/**
	 * Polls up to 500 times with a 10 ms sleep each, about 5 s, draining the main looper each
	 * round so the task's completion runs on it. It returns even if the task never finishes and
	 * leaves the assertions to fail. The last idle flushes work posted when the task ended.
	 */
	static SearchActivity finished(SearchActivity Search) throws InterruptedException {
		for (int i = 0; i < 500 && Search.SearchTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		return Search;
	}

	/**
	 * Each hit becomes, for example, BOOK1 + "|3|" + its marked line, which lets a test find one
	 * hit with indexOf.
	 */
	static ArrayList<String> results(SearchActivity Search) {
		ArrayList<String> Res = new ArrayList<String>();
		for (SearchClass.SearchResultClass R : Search.ResList)
			Res.add(R.BookInfo.Title + "|" + R.PageNo + "|" + R.ResLine);
		return Res;
	}

	static SearchBookIndexActivity searchScreen() {
		MainPageActivity Main = start(MainPageActivity.class);
		// Reaches the search screen through the main menu's Search row, as a user does.
		click(menu(Main), Main.getString(R.string.Search));
		return next(Main, SearchBookIndexActivity.class);
	}

	static void type(SearchBookIndexActivity Screen, String Query) {
		// Focuses the field before filling it, as typing would.
		Screen.ET.requestFocus();
		Screen.ET.setText(Query);
	}

	@Test
	public void tickedBooksAreSearchedAndResultsNameBookPageAndLine() throws Exception {
		SearchBookIndexActivity Screen = searchScreen();
		ListView Books = (ListView) list(Screen);
		// Ticks the first two books; the screen searches only ticked rows.
		Books.setItemChecked(0, true);
		Books.setItemChecked(1, true);
		type(Screen, LIGHT);
		Screen.findViewById(R.id.SearchBtn).performClick();
		SearchActivity Search = finished(next(Screen, SearchActivity.class));
		assertEquals(2, Search.ResList.size());
		// The result line holds the matched word wrapped in a red font tag, and book 1's hit is on
		// page 3.
		assertEquals(BOOK1 + "|3|\u062e\u0648\u0631\u0634\u064a\u062f \u0628\u0647 \u0632\u0645\u064a\u0646 <font color=red>" + LIGHT + "</font> \u0645\u064a\u200c\u0628\u062e\u0634\u062f.", results(Search).get(0));
		assertTrue(results(Search).get(1).startsWith(BOOK2 + "|2|"));
		View Row = Search.ListAdapter.getView(1, null, Search.ResultList);
		assertEquals(BOOK2, ((TextView) Row.findViewById(R.id.res_title)).getText().toString());
		assertEquals("\u06f2", ((TextView) Row.findViewById(R.id.res_page)).getText().toString());
		assertTrue(((TextView) Row.findViewById(R.id.res_text)).getText().toString().contains(LIGHT));
		// After the task ends, the button that stopped the search reads start again.
		assertEquals(Search.getString(R.string.start), ((TextView) Search.findViewById(R.id.StopBtn)).getText().toString());

		SearchBookIndexActivity Again = searchScreen();
		// Opening the search screen again fills the field with the last query.
		assertEquals(LIGHT, Again.ET.getText().toString());
	}

	@Test
	public void emptyQueryOrNoTickedBookShowsItsAlertAndStartsNothing() {
		SearchBookIndexActivity Screen = searchScreen();
		((ListView) list(Screen)).setItemChecked(0, true);
		// No query has been typed yet, so the first alert must be the empty-query one even though
		// a book is ticked.
		Screen.findViewById(R.id.SearchBtn).performClick();
		assertTrue(shadowOf(alert()).getMessage().toString().equals(Screen.getString(R.string.search_noquery)));
		// Closes that alert with its neutral button before the second attempt.
		answer(DialogInterface.BUTTON_NEUTRAL);
		((ListView) list(Screen)).setItemChecked(0, false);
		type(Screen, LIGHT);
		Screen.findViewById(R.id.SearchBtn).performClick();
		assertEquals(Screen.getString(R.string.search_nobooksel), shadowOf(alert()).getMessage().toString());
		// Neither attempt launched the results screen.
		assertNull(shadowOf(Screen).getNextStartedActivity());
	}

	@Test
	public void selectAllTicksEveryBook() {
		SearchBookIndexActivity Screen = searchScreen();
		// SelAllLB toggles: the first click ticks both books and the second unticks them.
		Screen.findViewById(R.id.SelAllLB).performClick();
		assertEquals(2, Screen.GetCheckedCount());
		// The label shows the search_nobook string followed by the ticked count as the literal
		// digit.
		assertEquals(Screen.getString(R.string.search_nobook) + "\u06f2", ((TextView) Screen.findViewById(R.id.SelLB)).getText().toString());
		Screen.findViewById(R.id.SelAllLB).performClick();
		assertEquals(0, Screen.GetCheckedCount());
	}

	@Test
	public void searchInOnePageFindsOnlyThatPage() throws Exception {
		PageViewActivity Page = page(BOOK1, INTRO);
		shadowOf(Page).clickMenuItem(R.id.menu_Search_in_page);
		// The page's search-in-page item passes its page number, 1, in the app data.
		assertEquals(1, SystemSearch.AppData.getInt("PageNo"));
		// Delivering the query with that same app data limits the search to page 1. Both hits for
		// IS are therefore on page 1.
		SearchActivity Search = finished(Robolectric.buildActivity(SearchActivity.class, SystemSearch.deliver(IS)).setup().get());
		assertEquals(2, Search.ResList.size());
		for (SearchClass.SearchResultClass R : Search.ResList)
			assertEquals(1, R.PageNo);
	}

	@Test
	public void resultOpensItsPageHighlightedWithoutSearchItems() throws Exception {
		PageViewActivity Page = page(BOOK1, INTRO);
		// onSearchRequested records app data for the whole book rather than one page.
		Page.onSearchRequested();
		SearchActivity Search = finished(Robolectric.buildActivity(SearchActivity.class, SystemSearch.deliver(LIGHT)).setup().get());
		shadowOf(Search.ResultList).performItemClick(0);
		PageViewActivity Found = next(Search, PageViewActivity.class);
		// The first hit for LIGHT opens page 3 with the query marked in red.
		assertEquals(3, shownPage(Found));
		assertTrue(html(Found).contains("<font color=red>" + LIGHT + "</font>"));
		// A page opened from a result hides the search and table-of-contents items but keeps next
		// page.
		RoboMenu Menu = new RoboMenu(Found);
		Found.onCreateOptionsMenu(Menu);
		Found.onPrepareOptionsMenu(Menu);
		assertNull(Menu.findItem(R.id.menu_Search_in_page));
		assertNull(Menu.findItem(R.id.menu_Search_in_book));
		assertNull(Menu.findItem(R.id.menu_toc_page));
		assertNotNull(Menu.findItem(R.id.menu_next_page));
	}

	@Test
	public void aSearchRestartedInItsScreenHighlightsItsOwnQuery() throws Exception {
		PageViewActivity Page = page(BOOK1, INTRO);
		Page.onSearchRequested();
		SearchActivity Search = finished(Robolectric.buildActivity(SearchActivity.class, SystemSearch.deliver(IS)).setup().get());
		// A new query typed into the results screen replaces the delivered one.
		Search.ET.setText(LIGHT);
		// The first search has finished, so this button starts a new search with the field's text.
		Search.StopBtn.performClick();
		shadowOf(finished(Search).ResultList).performItemClick(0);
		// The page opened from a result receives the query of the search that produced it, not the
		// delivered one.
		assertEquals(LIGHT, next(Search, PageViewActivity.class).Query);
	}

	@Test
	public void stopEndsARunningSearchAndStartRunsItAgain() throws Exception {
		PageViewActivity Page = page(BOOK1, INTRO);
		Page.onSearchRequested();
		// The paused executor holds the task's background work until runAll, so the stop click
		// lands while the search is still pending.
		PausedExecutorService Background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(Background);
		SearchActivity Search = Robolectric.buildActivity(SearchActivity.class, SystemSearch.deliver(IS)).setup().get();
		TextView Stop = (TextView) Search.findViewById(R.id.StopBtn);
		assertEquals(Search.getString(R.string.stop), Stop.getText().toString());
		// Stop cancels the task before its background work runs; runAll then lets it end cancelled
		// with no results.
		Stop.performClick();
		Background.runAll();
		idle();
		assertTrue(Search.SearchTask.isCancelled());
		assertTrue(Search.ResList.isEmpty());
		assertEquals(Search.getString(R.string.start), Stop.getText().toString());
		// A second click starts a new task, and the label flips to stop at once.
		Stop.performClick();
		assertEquals(Search.getString(R.string.stop), Stop.getText().toString());
		Background.runAll();
		// Without the page limit, IS is found 7 times in book 1, against 2 on page 1 alone.
		assertEquals(7, finished(Search).ResList.size());
		assertEquals(Search.getString(R.string.start), Stop.getText().toString());
	}

	@Test
	public void systemSearchFromPageAndOneBookMenuSearchesThatBookAndOffersTheLastQuery() throws Exception {
		// Opens BOOK2's contents, picks text on the media screen, then a chapter, and reaches one
		// of its pages.
		BookIndexActivity Index = contents(BOOK2);
		MediaSelectActivity Media = next(Index, MediaSelectActivity.class);
		click(menu(Media), Media.getString(R.string.text));
		Index = next(Media, BookIndexActivity.class);
		click(list(Index), "\u06af\u0641\u062a\u0627\u0631 \u064a\u06a9");
		PageViewActivity Page = next(Index, PageViewActivity.class);
		Page.onSearchRequested();
		// From this page the system search opens with an empty initial query.
		assertEquals("", SystemSearch.InitialQuery);
		ActivityController<SearchActivity> Controller = Robolectric.buildActivity(SearchActivity.class, SystemSearch.deliver(LIGHT)).setup();
		// The search covers BOOK2 only, so LIGHT gives one hit, on page 2.
		assertEquals(1, results(finished(Controller.get())).size());
		assertTrue(results(Controller.get()).get(0).startsWith(BOOK2 + "|2|"));
		// newIntent hands a second query to the same activity, which searches again and shows that
		// query in its field.
		Controller.newIntent(SystemSearch.deliver(IS));
		assertEquals(5, results(finished(Controller.get())).size());
		assertEquals(IS, Controller.get().ET.getText().toString());

		// Writes an index that lists only book 7, in windows-1256 as the shipped data files are.
		java.io.File Data = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Motahar/data");
		Data.mkdirs();
		java.io.FileOutputStream Out = new java.io.FileOutputStream(new java.io.File(Data, "index.db"));
		Out.write((BOOK1 + "#7@1v1.0\r\n").getBytes("windows-1256"));
		Out.close();
		// book 7 is only on external storage: a copy of book 1 under its own key
		java.io.InputStream In = Controller.get().getAssets().open("data/page1.db");
		byte[] Book = new byte[In.available()];
		In.read(Book);
		In.close();
		Out = new java.io.FileOutputStream(new java.io.File(Data, "page7.db"));
		// The shipped book 1 page file is decoded and re-encoded so that its "#1#" keys can be
		// rewritten as "#7#".
		Out.write(new String(Book, "windows-1256").replace("#1#", "#7#").getBytes("windows-1256"));
		Out.close();
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), Main.getString(R.string.Search));
		// With an index that lists a single book, the Search row launches no screen. It opens the
		// system search instead, offering IS, the last query delivered.
		assertNull(shadowOf(Main).getNextStartedActivity());
		assertEquals(IS, SystemSearch.InitialQuery);
		SearchActivity Search = finished(Robolectric.buildActivity(SearchActivity.class, SystemSearch.deliver(LIGHT)).setup().get());
		assertEquals(1, Search.ResList.size());
		// The search covers book 7, whose content is book 1's, so LIGHT hits once on page 3, as in
		// book 1.
		assertEquals(3, Search.ResList.get(0).PageNo);
	}

	@Test
	public void aQueryWithADotFindsItself() throws Exception {
		SearchBookIndexActivity Screen = searchScreen();
		((ListView) list(Screen)).setItemChecked(1, true);
		type(Screen, IS + ".");
		Screen.findViewById(R.id.SearchBtn).performClick();
		SearchActivity Search = finished(next(Screen, SearchActivity.class));
		// The hit marks IS together with its dot, so the dot is matched as itself and not as any
		// character.
		int Res = results(Search).indexOf(BOOK2 + "|3|\u0635\u0628\u0631 \u062a\u0644\u062e " + IS
				+ " \u0648\u0644\u064a \u0645\u064a\u0648\u0647 \u0622\u0646 \u0634\u064a\u0631\u064a\u0646 <font color=red>" + IS + ".</font>");
		assertTrue(Res != -1);
		// the page marks the same text only: the word without its dot stays plain
		shadowOf(Search.ResultList).performItemClick(Res);
		String Html = html(next(Search, PageViewActivity.class));
		assertTrue(Html.contains("<font color=red>" + IS + ".</font>") && !Html.contains(IS + " </font>"));
	}

	@Test
	public void aClearedQueryStartsNoSearch() throws Exception {
		SearchBookIndexActivity Screen = searchScreen();
		((ListView) list(Screen)).setItemChecked(1, true);
		type(Screen, IS);
		Screen.findViewById(R.id.SearchBtn).performClick();
		SearchActivity Search = finished(next(Screen, SearchActivity.class));
		// Clearing the field and pressing start must not leave a search running.
		Search.ET.setText("");
		Search.StopBtn.performClick();
		// The task still reaches FINISHED and the button keeps reading start.
		assertEquals(AsyncTask.Status.FINISHED, finished(Search).SearchTask.getStatus());
		assertEquals(Search.getString(R.string.start), Search.StopBtn.getText().toString());
	}
}
