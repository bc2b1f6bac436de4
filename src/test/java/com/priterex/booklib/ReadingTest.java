/*
 * Robolectric tests of reading, walking from the main page through the book list, contents and
 * nested folders to swiped pages. They also cover page menus, bookmarks, last-read, go-to,
 * settings, about pages, search, grid view, the media choice and data files written to external
 * storage. The static helpers are shared with the other test classes by static import. list and
 * menu find the two list views a screen uses, while bookList, contents and page walk screens
 * through click and next. shownPage and html read what the pager currently shows.
 */
package com.priterex.booklib;

import static com.priterex.booklib.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * Book titles as shown in the list; BOOK2 is the one with both text and audio.
	 */
	static final String BOOK1 = "\u06a9\u062a\u0627\u0628 \u0627\u0648\u0644", BOOK2 = "\u06a9\u062a\u0627\u0628 \u062f\u0648\u0645";
	static final String INTRO = "\u0645\u0642\u062f\u0645\u0647", CHAPTER1 = "\u0641\u0635\u0644 \u0627\u0648\u0644",
			CHAPTER2 = "\u0641\u0635\u0644 \u062f\u0648\u0645", END = "\u067e\u0627\u064a\u0627\u0646",
			PART1 = "\u0628\u062e\u0634 \u064a\u06a9", PART2 = "\u0628\u062e\u0634 \u062f\u0648",
			LESSON_A = "\u062f\u0631\u0633 \u0627\u0644\u0641", LESSON_B = "\u062f\u0631\u0633 \u0628";

	/**
	 * Content lists, which are a GridView in grid mode, use Main_index_listView. Menus and a
	 * page's header rows use android.R.id.list.
	 */
	static AbsListView list(android.app.Activity Screen) {
		return (AbsListView) Screen.findViewById(R.id.Main_index_listView);
	}

	static ListView menu(android.app.Activity Screen) {
		return (ListView) Screen.findViewById(android.R.id.list);
	}

	static MainIndexActivity bookList() {
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), Main.getString(R.string.index));
		return next(Main, MainIndexActivity.class);
	}

	static BookIndexActivity contents(String Book) {
		MainIndexActivity Books = bookList();
		click(list(Books), Book);
		return next(Books, BookIndexActivity.class);
	}

	/**
	 * Every Path element but the last names a folder that opens another contents screen; the last
	 * opens the page. Path must not be empty, or Path.length - 1 is -1 and the index throws.
	 */
	static PageViewActivity page(String Book, String... Path) {
		BookIndexActivity Index = contents(Book);
		for (int i = 0; i < Path.length - 1; i++) {
			click(list(Index), Path[i]);
			Index = next(Index, BookIndexActivity.class);
		}
		click(list(Index), Path[Path.length - 1]);
		return next(Index, PageViewActivity.class);
	}

	/**
	 * Maps the pager position to a page number through BookInfo.PageIDs. Positions run opposite to
	 * page numbers: stepping to the previous position moves from page 3 to page 4.
	 */
	static int shownPage(PageViewActivity Page) {
		ViewPager Pager = (ViewPager) Page.findViewById(R.id.pager);
		return Page.BookInfo.PageIDs.get(Pager.getCurrentItem()).PageNo;
	}

	/**
	 * idle() first, so the pager has made a fragment primary and its web view has loaded. The data
	 * of the last loadDataWithBaseURL is the page's HTML.
	 */
	static String html(PageViewActivity Page) {
		idle();
		MyWebView Web = (MyWebView) ((MyPageAdapter) Page.pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.mywebview);
		return shadowOf(Web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void bookListOpensContentsFoldersNestAndPagesSwipe() {
		BookIndexActivity Index = contents(BOOK1);
		assertEquals(Arrays.asList(INTRO, CHAPTER1, CHAPTER2, END), rows(list(Index)));
		click(list(Index), CHAPTER1);
		BookIndexActivity Folder = next(Index, BookIndexActivity.class);
		assertEquals(BOOK1 + "/" + CHAPTER1, Folder.getTitle().toString());
		assertEquals(Arrays.asList(PART1, PART2), rows(list(Folder)));
		click(list(Folder), PART2);
		BookIndexActivity Inner = next(Folder, BookIndexActivity.class);
		assertEquals(BOOK1 + "/" + CHAPTER1 + "/" + PART2, Inner.getTitle().toString());
		assertEquals(Arrays.asList(LESSON_A, LESSON_B), rows(list(Inner)));
		// The finishing Inner is still clicked below; next reads the activity it started.
		Inner.onBackPressed();
		assertTrue(Inner.isFinishing());

		click(list(Inner), LESSON_A);
		PageViewActivity Page = next(Inner, PageViewActivity.class);
		// LESSON_A opens page 3. The title is the book name, a slash, the lesson, then " - " and
		// the page number.
		assertEquals(3, shownPage(Page));
		assertEquals(BOOK1 + "/" + LESSON_A + " - 3", Page.getTitle().toString());
		assertTrue(html(Page).contains("\u0646\u0648\u0631"));
		Page.pager.setCurrentItem(Page.pager.getCurrentItem() - 1);
		assertEquals(4, shownPage(Page));
		assertEquals(BOOK1 + "/" + LESSON_B + " - 4", Page.getTitle().toString());
	}

	/**
	 * The page starts at 2. Next goes to 3, two prevs go to 1, and a further prev stays at 1. Last
	 * gives 6 and first gives 1. Contents finishes the page and opens the book's top contents.
	 */
	@Test
	public void pageMenuMovesAndOpensContents() {
		PageViewActivity Page = page(BOOK1, CHAPTER1, PART1);
		assertEquals(2, shownPage(Page));
		shadowOf(Page).clickMenuItem(R.id.menu_next_page);
		assertEquals(3, shownPage(Page));
		shadowOf(Page).clickMenuItem(R.id.menu_prev_page);
		shadowOf(Page).clickMenuItem(R.id.menu_prev_page);
		assertEquals(1, shownPage(Page));
		shadowOf(Page).clickMenuItem(R.id.menu_prev_page);
		assertEquals(1, shownPage(Page));
		shadowOf(Page).clickMenuItem(R.id.menu_last_page);
		assertEquals(6, shownPage(Page));
		shadowOf(Page).clickMenuItem(R.id.menu_first_page);
		assertEquals(1, shownPage(Page));
		shadowOf(Page).clickMenuItem(R.id.menu_toc_page);
		assertTrue(Page.isFinishing());
		assertEquals(Arrays.asList(INTRO, CHAPTER1, CHAPTER2, END), rows(list(next(Page, BookIndexActivity.class))));
	}

	@Test
	public void lastPageFromContentsShowsItsTitle() {
		PageViewActivity Last = page(BOOK1, END);
		assertEquals(6, shownPage(Last));
		assertEquals(BOOK1 + "/" + END + " - 6", Last.getTitle().toString());
	}

	static MainIndexActivity readMenuList(int Row) {
		ReadActivity Read = start(ReadActivity.class);
		click(menu(Read), rows(menu(Read)).get(Row));
		return next(Read, MainIndexActivity.class);
	}

	/**
	 * One bookmark is added from the page menu and one by long-pressing a folder row; the long
	 * press must not open the folder. Read-menu row 4 lists both. A folder mark reads book -
	 * book/folder, and clicking the page mark's row opens page 4.
	 */
	@Test
	public void bookmarksFromPageAndContentsOpenTheirPages() {
		PageViewActivity Page = page(BOOK1, CHAPTER1, PART2, LESSON_B);
		shadowOf(Page).clickMenuItem(R.id.menu_bookmark);
		answer(DialogInterface.BUTTON_POSITIVE);
		BookIndexActivity Index = contents(BOOK1);
		longClick(list(Index), CHAPTER2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(Index).getNextStartedActivity());

		MainIndexActivity Marks = readMenuList(4);
		assertEquals(Marks.getString(R.string.toc_bookmark), Marks.getTitle().toString());
		assertEquals(2, rows(list(Marks)).size());
		assertTrue(rows(list(Marks)).contains(BOOK1 + " - " + BOOK1 + "/" + CHAPTER2));
		click(list(Marks), BOOK1 + " - \u06f4");
		assertEquals(4, shownPage(next(Marks, PageViewActivity.class)));
	}

	/**
	 * Both lists are empty on a fresh start, so neither click starts an activity.
	 */
	@Test
	public void emptyLastReadAndBookmarkListsOpenNothing() {
		ReadActivity Read = start(ReadActivity.class);
		click(menu(Read), Read.getString(R.string.lastread));
		click(menu(Read), Read.getString(R.string.toc_bookmark));
		assertEquals(null, shadowOf(Read).getNextStartedActivity());
	}

	/**
	 * CHAPTER2 then next page leaves page 6, which back saves as the only last-read entry
	 * (read-menu row 3), and clicking it reopens page 6. A long press and yes removes it from the
	 * screen and from the shared "Last" list.
	 */
	@Test
	public void backFromPageSavesLastReadWhichOpensThereAndLongPressDeletes() {
		PageViewActivity Page = page(BOOK1, CHAPTER2);
		shadowOf(Page).clickMenuItem(R.id.menu_next_page);
		Page.onBackPressed();
		MainIndexActivity Last = readMenuList(3);
		String Row = BOOK1 + " - \u0635\u0641\u062d\u0647 6";
		assertEquals(Arrays.asList(Row), rows(list(Last)));
		click(list(Last), Row);
		assertEquals(6, shownPage(next(Last, PageViewActivity.class)));

		longClick(list(Last), Row);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(Last).getNextStartedActivity());
		assertTrue(rows(list(Last)).isEmpty());
		assertTrue(BookInfoClass.GetSharedBookList(Last, "Last", false).isEmpty());
	}

	@Test
	public void goToPartOpensTheChosenBookAndPage() {
		ReadActivity Read = start(ReadActivity.class);
		click(menu(Read), Read.getString(R.string.gotopart));
		android.app.AlertDialog Goto = alert();
		android.widget.Spinner Books = (android.widget.Spinner) Goto.findViewById(R.id.goto_booklist);
		Books.setSelection(1);
		idle();
		android.widget.Spinner Pages = (android.widget.Spinner) Goto.findViewById(R.id.goto_pagelist);
		assertEquals(4, Pages.getAdapter().getCount());
		Pages.setSelection(2);
		answer(DialogInterface.BUTTON_POSITIVE);
		PageViewActivity Page = next(Read, PageViewActivity.class);
		assertEquals(BOOK2, Page.BookInfo.Title);
		assertEquals(3, shownPage(Page));
	}

	/**
	 * Clicking an entry of the toc_seir list finishes that screen and opens a book list titled
	 * toc_seir holding both books.
	 */
	@Test
	public void seirListsTheBooksOfAnEntry() {
		ReadActivity Read = start(ReadActivity.class);
		click(menu(Read), Read.getString(R.string.toc_seir));
		BookIndexActivity Seir = next(Read, BookIndexActivity.class);
		assertEquals(2, rows(list(Seir)).size());
		click(list(Seir), rows(list(Seir)).get(0));
		BookIndexActivity Entry = next(Seir, BookIndexActivity.class);
		assertTrue(Entry.isFinishing());
		MainIndexActivity Books = next(Entry, MainIndexActivity.class);
		assertEquals(Books.getString(R.string.toc_seir), Books.getTitle().toString());
		assertEquals(Arrays.asList(BOOK1, BOOK2), rows(list(Books)));
	}

	@Test
	public void settingsChangeThePageHeadAndRestartTheMainPage() {
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), Main.getString(R.string.menu_settings));
		android.content.Intent Started = shadowOf(Main).peekNextStartedActivityForResult().intent;
		SettingsActivity Settings = next(Main, SettingsActivity.class);
		((android.widget.RadioGroup) Settings.findViewById(R.id.font_list)).check(R.id.zar);
		((android.widget.RadioGroup) Settings.findViewById(R.id.size_list)).check(R.id.large);
		((android.widget.RadioGroup) Settings.findViewById(R.id.bold_list)).check(R.id.regular);
		shadowOf(Main).receiveResult(Started, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(Main.isFinishing());
		next(Main, MainPageActivity.class);

		assertTrue(html(page(BOOK1, INTRO)).contains("font-family:zar;font-weight:normal;line-height:40px;font-size:27px;"));
		GlobalApp App = (GlobalApp) Settings.getApplication();
		App.CurFontId = -1;
		App.Init();
		assertEquals(R.id.zar, App.CurFontId);
		assertEquals(27, App.DefTextSize);
	}

	@Test
	public void aboutBioAndHelpPagesShowTheirText() {
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), Main.getString(R.string.about));
		MainPageActivity About = next(Main, MainPageActivity.class);
		assertEquals(Main.getString(R.string.about_title), About.getTitle().toString());
		String[] Words = {"\u0632\u0646\u062f\u06af\u064a\u0646\u0627\u0645\u0647", "\u0631\u0627\u0647\u0646\u0645\u0627", "\u062f\u0631\u0628\u0627\u0631\u0647"};
		for (int i = 0; i < 3; i++) {
			click(menu(About), rows(menu(About)).get(i));
			WebPageViewActivity Web = next(About, WebPageViewActivity.class);
			assertEquals(rows(menu(About)).get(i), Web.getTitle().toString());
			String Html = shadowOf((android.webkit.WebView) Web.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
			assertTrue(Html.contains(Words[i]));
		}
	}

	@Test
	public void bookListFiltersAndSwitchesToGrid() {
		MainIndexActivity Books = bookList();
		Books.onSearchRequested();
		((android.widget.EditText) Books.findViewById(R.id.SearchEditText)).setText("\u062f\u0648\u0645");
		idle();
		assertEquals(Arrays.asList(BOOK2), rows(list(Books)));
		shadowOf(Books).clickMenuItem(R.id.menu_show_grid);
		assertTrue(Books.isFinishing());
		MainIndexActivity Grid = next(Books, MainIndexActivity.class);
		assertTrue(list(Grid) instanceof android.widget.GridView);
		assertEquals(Arrays.asList(BOOK1, BOOK2), rows(list(Grid)));
		click(list(Grid), BOOK1);
		assertEquals(4, rows(list(next(Grid, BookIndexActivity.class))).size());
	}

	@Test
	public void bookListRowShowsTheBooksCover() {
		MainIndexActivity Books = bookList();
		android.view.View Row = list(Books).getAdapter().getView(1, null, list(Books));
		android.graphics.Bitmap Cover = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) Row.findViewById(R.id.image_pic)).getDrawable()).getBitmap();
		assertEquals(75, Cover.getWidth());
		assertEquals(106, Cover.getHeight());
	}

	@Test
	public void bookWithTextAndAudioGoesThroughMediaChoice() {
		BookIndexActivity Index = contents(BOOK2);
		assertTrue(Index.isFinishing());
		MediaSelectActivity Media = next(Index, MediaSelectActivity.class);
		assertEquals(Arrays.asList(Media.getString(R.string.text), Media.getString(R.string.audio)), rows(menu(Media)));
		click(menu(Media), Media.getString(R.string.text));
		BookIndexActivity Text = next(Media, BookIndexActivity.class);
		assertEquals(MediaTypes.TEXT, Text.TocMediaType);
		assertEquals(BOOK2 + " / " + Media.getString(R.string.text), Text.getTitle().toString());
		assertEquals(3, rows(list(Text)).size());
	}

	@Test
	public void downloadedAppListIsReadWithItsOwnVersion() throws Exception {
		MainPageActivity Main = start(MainPageActivity.class);
		java.io.File Data = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Motahar/data");
		Data.mkdirs();
		java.io.FileOutputStream Out = new java.io.FileOutputStream(new java.io.File(Data, "pageapp.db"));
		Out.write("Apps#app#0#0@0001@2.5\r\n".getBytes("windows-1256"));
		Out.close();
		assertEquals(2.5f, new BookInfoClass().FromPageFile(Main, "pageapp.db").Ver, 0);
		assertEquals(1.0f, new BookInfoClass().FromPageFile(Main, "pagelec.db").Ver, 0);
	}

	@Test
	public void aPageThatCannotBeReadShowsErrorInsteadOfClosing() throws Exception {
		java.io.File Data = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Motahar/data");
		Data.mkdirs();
		java.io.InputStream In = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("data/page1.db");
		byte[] Book = new byte[In.available()];
		In.read(Book);
		In.close();
		java.io.FileOutputStream Out = new java.io.FileOutputStream(new java.io.File(Data, "page1.db"));
		Out.write(new String(Book, "windows-1256").replace("ver=\"1.0\">" + INTRO, "ver=:1.0:>" + INTRO).getBytes("windows-1256"));
		Out.close();
		assertTrue(html(page(BOOK1, INTRO)).contains("Error"));
	}

	@Test
	public void mainMenuOpensTheHiddenBookAndExitCloses() {
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), "\u06a9\u062a\u0627\u0628 \u067e\u0646\u0647\u0627\u0646");
		BookIndexActivity Hidden = next(Main, BookIndexActivity.class);
		assertEquals("3", Hidden.BookInfo.getBookID());
		assertEquals(Arrays.asList("\u0622\u063a\u0627\u0632", "\u0627\u0646\u062c\u0627\u0645"), rows(list(Hidden)));
		click(menu(Main), Main.getString(R.string.exit));
		assertTrue(Main.isFinishing());
	}

	@Test
	public void sameTitledBookmarksOpenTheirOwnPagesAndADeletedOneGoesAfterTheSearchBoxFilters() {
		for (String Part : new String[] {INTRO, END}) {
			PageViewActivity Page = page(BOOK1, Part);
			shadowOf(Page).clickMenuItem(R.id.menu_bookmark);
			((android.widget.EditText) alert().findViewById(R.id.bookmark_title)).setText("X");
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		MainIndexActivity Marks = readMenuList(4);
		assertEquals(Arrays.asList("X", "X"), rows(list(Marks)));
		for (int i = 1; i >= 0; i--) {
			list(Marks).performItemClick(null, i, i);
			assertEquals(Marks.BookList.get(i).BookPageNo, shownPage(next(Marks, PageViewActivity.class)));
		}
		Marks.onSearchRequested();
		((android.widget.EditText) Marks.findViewById(R.id.SearchEditText)).setText("x");
		idle();
		longClick(list(Marks), "X");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("X"), rows(list(Marks)));
		assertEquals(1, BookInfoClass.GetSharedBookList(Marks, "Mark", true).size());
	}

	@Test
	public void appListWithAFolderListsItsAppsWithTheirIcons() throws Exception {
		MainPageActivity Main = start(MainPageActivity.class);
		java.io.InputStream In = Main.getAssets().open("data/pageapp.db");
		byte[] Bytes = new byte[In.available()];
		In.read(Bytes);
		String Apps = new String(Bytes, "windows-1256");
		In.close();
		int Toc = Apps.indexOf("\r\n") + 2 + 843;
		java.io.File Data = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Motahar/data");
		Data.mkdirs();
		java.io.FileOutputStream Out = new java.io.FileOutputStream(new java.io.File(Data, "pageapp.db"));
		Out.write((Apps.substring(0, Toc) + "Group#\r\n" + Apps.substring(Toc)).getBytes("windows-1256"));
		Out.close();
		click(menu(Main), "\u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631\u0647\u0627");
		AbsListView Rows = list(next(Main, BookIndexActivity.class));
		assertEquals(Arrays.asList("Group", "\u0646\u0647\u062c \u0627\u0644\u0628\u0644\u0627\u063a\u0647", "\u0635\u062d\u064a\u0641\u0647 \u0633\u062c\u0627\u062f\u064a\u0647"), rows(Rows));
		for (int i = 1; i < 3; i++)
			assertEquals(Main.getResources().getDrawable(R.drawable.app).getConstantState(), ((android.widget.TextView) Rows.getAdapter().getView(i, null, Rows).findViewById(R.id.index_title)).getCompoundDrawables()[2].getConstantState());
	}
}
