/*
 * Tests of the update checks against the server that WithServer serves from Remote. Each test puts
 * edited copies of the shipped data files on the server, turns the network on and opens the main
 * page or the book list, waiting for their check tasks. It then answers the offer and lets
 * SystemDownloads deliver. Assertions read the app's files on external storage as windows-1256.
 * Without networkOn, no check task is created at all.
 */
package com.priterex.booklib;

import static com.priterex.booklib.ReadingTest.*;
import static com.priterex.booklib.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Both shadows are needed: one runs the downloads, and the other lets a request's public-folder
 * destination land under external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemDownloads.class, SystemDownloads.Destination.class})
public class UpdateTest extends WithServer {
	// NEW is the suffix the book list adds to an updated title, and NEW_ROW is the one the main
	// menu row gets. They differ in one character and are compared exactly as written.
	static final String NEW = " [\u062c\u062f\u064a\u062f]", NEW_ROW = " [\u062c\u062f\u06cc\u062f]";

	@Before
	public void installedSelf() throws Exception {
		// Before each test, gives the package manager an icon for the app's own package name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.priterex.motahar", new android.graphics.drawable.ColorDrawable(0xFF00A000));
	}

	/**
	 * Puts a shipped data file on the server, with each From replaced by its To.
	 */
	void remote(String Name, String... FromTo) throws Exception {
		// Reads the shipped copy from the app's assets; the file on the server then differs only
		// by the requested replacements.
		InputStream In = RuntimeEnvironment.getApplication().getAssets().open("data/" + Name);
		byte[] Data = new byte[In.available()];
		In.read(Data);
		In.close();
		File F = new File(Remote.getRoot(), "Motahar/data/" + Name);
		F.getParentFile().mkdirs();
		FileOutputStream Out = new FileOutputStream(F);
		// Decoding before replacing makes the replacements work on characters rather than bytes.
		// Pairs apply in order, so a later pair sees earlier changes, and an odd number of
		// arguments throws on the missing To.
		String Text = new String(Data, "windows-1256");
		for (int i = 0; i < FromTo.length; i += 2)
			Text = Text.replace(FromTo[i], FromTo[i + 1]);
		Out.write(Text.getBytes("windows-1256"));
		Out.close();
	}

	static File local(String Path) {
		return new File(Environment.getExternalStorageDirectory(), "Motahar/" + Path);
	}

	static String text(File F) throws Exception {
		return new String(Files.readAllBytes(F.toPath()), "windows-1256");
	}

	// Waits for each task up to 500 times 10 ms. Null tasks are skipped, since they are never
	// created when the network is off.
	static void done(AsyncTask<?, ?, ?>... Tasks) throws InterruptedException {
		for (AsyncTask<?, ?, ?> Task : Tasks)
			for (int i = 0; i < 500 && Task != null && Task.getStatus() != AsyncTask.Status.FINISHED; i++) {
				idle();
				Thread.sleep(10);
			}
		idle();
	}

	static MainPageActivity mainPage() throws InterruptedException {
		MainPageActivity Main = start(MainPageActivity.class);
		// The main page starts three checks, the app list, the book list and the book info, and
		// all three must end before assertions.
		done(Main.checkAppListUpdate, Main.checkBookListUpdate, Main.checkBookInfoUpdate);
		return Main;
	}

	static MainIndexActivity checkedBookList() throws InterruptedException {
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), Main.getString(R.string.index));
		MainIndexActivity Books = next(Main, MainIndexActivity.class);
		// CurUpdateIdx walks BookList one book at a time. The loop keeps waiting on whichever
		// checkBookUpdate task is current until the index reaches the list size.
		while (Books.CurUpdateIdx < Books.BookList.size())
			done((AsyncTask<?, ?, ?>) org.robolectric.util.ReflectionHelpers.getField(Books, "checkBookUpdate"));
		return Books;
	}

	@Test
	public void appListWithANewAppFirstUpdatesItselfMarksItsRowAndReplacesTheOlderApk() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// a new app listed before the app's own entry moves every page offset by its length
		String App = "<pb:Title ver=\"1.0\">Quran</pb:Title>\r\n<pb:App title=\"Quran\" key=\"Quran\" apkname=\"Quran.apk\" packagepath=\"com.example.quran\" mainpath=\"com.example.quran.MainActivity\" versioncode=\"5\" versionname=\"5.0\" iconurl=\"\" size=\"1.2\"/>\r\n";
		// With L as the length of the inserted line, book 4's entry takes offset 0 and length L.
		// Entries 1 to 3 move from 0, 263 and 524 to L, 263 + L and 524 + L.
		int L = App.length();
		String Index = "4^0#" + L + "@000\r\n1^" + L + "#263@000\r\n2^" + (263 + L) + "#261@000\r\n3^" + (524 + L) + "#276@000\r\n";
		// Raises the app's version code from 1 to 2. The header's 800#843 offsets become 800 + L
		// and 800 + L plus the new index length, at version 1.1.
		remote("pageapp.db", "versioncode=\"1\"", "versioncode=\"2\"", "#800#843@0001@1.0\r\n", "#" + (800 + L) + "#" + (800 + L + Index.length()) + "@0001@1.1\r\n" + App,
				"1^0#263@000\r\n2^263#261@000\r\n3^524#276@000\r\n", Index);
		// The server holds "new" and the local apk "old", so the local file's text shows whether
		// the download replaced it.
		Files.write(new File(Remote.getRoot(), "Motahar/Motahar.apk").toPath(), "new".getBytes());
		local("app").mkdirs();
		Files.write(local("app/Motahar.apk").toPath(), "old".getBytes());
		MainPageActivity Main = mainPage();
		// The saved app list carries the header's new offset, 800 + L.
		assertTrue(text(local("data/pageapp.db")).startsWith("\u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631\u0647\u0627#app#" + (800 + L) + "#"));
		// Row 4 is the apps row of the main menu, which gets the NEW_ROW mark.
		assertTrue(rows(menu(Main)).get(4).endsWith(NEW_ROW));
		assertEquals(Main.getString(R.string.UpdateAppMessage), shadowOf(alert()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		SystemDownloads.deliver();
		assertEquals("new", text(local("app/Motahar.apk")));
		// Accepting the update opens the installer with a VIEW intent on the replaced apk and
		// finishes the main page.
		Intent Installer = shadowOf(Main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Installer.getAction());
		assertEquals(local("app/Motahar.apk").getAbsolutePath(), Installer.getData().getPath());
		assertTrue(Main.isFinishing());
	}

	@Test
	public void newerBookListIsOfferedAndDownloaded() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// Book 1 goes to version 1.5 in both the index and its page file, so only that page file
		// needs a download.
		remote("index.db", "#1@1v1.0", "#1@1v1.5");
		remote("page1.db", "@100@1.0\r\n", "@100@1.5\r\n");
		MainPageActivity Main = mainPage();
		assertEquals(Main.getString(R.string.UpdateInfoMessage), shadowOf(alert()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		SystemDownloads.deliver();
		// The only request is book 1's page file.
		assertEquals(1, SystemDownloads.Requests.size());
		assertTrue(text(local("data/page1.db")).startsWith(BOOK1 + "#1#725#812@100@1.5"));
		assertTrue(text(local("data/index.db")).startsWith(BOOK1 + "#1@1v1.5"));
		// The entry for book 3 is kept as it was.
		assertTrue(text(local("data/index.db")).contains("#3@0v1.0"));
		// The message is BooksUpdated with its first character replaced by the count, 1.
		assertEquals("1" + Main.getString(R.string.BooksUpdated).substring(1), shadowOf(alert()).getMessage().toString());
		assertEquals(1.5f, Main.BookList.get(0).Ver, 0);
	}

	@Test
	public void bookListWhoseBookFailsToDownloadIsNotSaved() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// Only the index is put on the server, so book 1's page file fails with a 404.
		remote("index.db", "#1@1v1.0", "#1@1v1.5");
		MainPageActivity Main = mainPage();
		answer(DialogInterface.BUTTON_POSITIVE);
		SystemDownloads.deliver();
		// Because the book failed, the new index is not written and the in-memory version stays
		// 1.0.
		assertFalse(local("data/index.db").exists());
		assertEquals(1.0f, Main.BookList.get(0).Ver, 0);
	}

	@Test
	public void listUpdateThatNeedsNoDownloadIsSavedOnYes() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// Removes BOOK2's line from the server index; accepting needs no download.
		remote("index.db", BOOK2 + "#2@1v1.0\r\n", "");
		MainPageActivity Main = mainPage();
		android.app.Dialog Offer = alert();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Yes shrinks the list in memory and saves an index without BOOK2.
		assertEquals(1, Main.BookList.size());
		assertFalse(text(local("data/index.db")).contains(BOOK2));
		// Opening the main page again makes no new offer, so the latest dialog is still the first
		// one.
		mainPage();
		assertEquals(Offer, ShadowDialog.getLatestDialog());
	}

	@Test
	public void oneBooksNewerPageFileIsOfferedOnIndexInsteadOfOpeningIt() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// A local index that lists only book 1 makes the Index row open that book directly.
		local("data").mkdirs();
		FileOutputStream Out = new FileOutputStream(local("data/index.db"));
		Out.write((BOOK1 + "#1@1v1.0\r\n").getBytes("windows-1256"));
		Out.close();
		remote("page1.db", "@100@1.0\r\n", "@100@2.0\r\n");
		MainPageActivity Main = mainPage();
		assertTrue(Main.BookList.get(0).HasUpdate);
		click(menu(Main), Main.getString(R.string.index));
		// The Index row first offers the pending update; No opens the book anyway.
		assertEquals(Main.getString(R.string.UpdateInfoMessage), shadowOf(alert()).getMessage().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(BOOK1, next(Main, BookIndexActivity.class).BookInfo.Title);

		click(menu(Main), Main.getString(R.string.index));
		// Yes downloads the page file and then opens the book.
		answer(DialogInterface.BUTTON_POSITIVE);
		SystemDownloads.deliver();
		assertTrue(text(local("data/page1.db")).startsWith(BOOK1 + "#1#725#812@100@2.0"));
		assertEquals(BOOK1, next(Main, BookIndexActivity.class).BookInfo.Title);
	}

	@Test
	public void bookListMarksUpdatedBooksAndOffersTheUpdateOnAClick() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// Book 1 on the server is unchanged, while book 2 goes from 1.0 to 1.2.
		remote("page1.db");
		remote("page2.db", "@110@1.0\r\n", "@110@1.2\r\n");
		MainIndexActivity Books = checkedBookList();
		assertFalse(Books.BookList.get(0).HasUpdate);
		assertTrue(Books.BookList.get(1).HasUpdate);
		// The updated book's row title carries the NEW suffix.
		assertEquals(BOOK2 + NEW, ((android.widget.TextView) list(Books).getAdapter().getView(1, null, list(Books)).findViewById(R.id.book_list_title)).getText().toString());

		click(list(Books), BOOK2);
		// No on the offer opens the book without updating it.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(BOOK2, next(Books, BookIndexActivity.class).BookInfo.Title);
		click(list(Books), BOOK2);
		answer(DialogInterface.BUTTON_POSITIVE);
		SystemDownloads.deliver();
		assertTrue(text(local("data/page2.db")).startsWith(BOOK2 + "#2#766#824@110@1.2"));
		// A successful download clears the mark at once.
		assertFalse(Books.BookList.get(1).HasUpdate);

		Books = checkedBookList();
		// A fresh check finds the local 1.2 equal to the server's, so nothing is marked.
		assertFalse(Books.BookList.get(1).HasUpdate);

		// Raising the server copy to 1.3 makes the same book offered again.
		remote("page2.db", "@110@1.0\r\n", "@110@1.3\r\n");
		Books = checkedBookList();
		click(list(Books), BOOK2);
		answer(DialogInterface.BUTTON_POSITIVE);
		SystemDownloads.deliver();
		assertTrue(text(local("data/page2.db")).startsWith(BOOK2 + "#2#766#824@110@1.3"));
		assertFalse(Books.BookList.get(1).HasUpdate);
	}

	@Test
	public void equalVersionsOfferNothing() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// Unchanged copies of every file are put on the server.
		for (String Name : new String[] {"pageapp.db", "index.db", "page1.db", "page2.db"})
			remote(Name);
		MainPageActivity Main = mainPage();
		assertNull(ShadowDialog.getLatestDialog());
		// With nothing newer, the app list is not saved locally and the apps row gets no mark.
		assertFalse(local("data/pageapp.db").exists());
		assertFalse(rows(menu(Main)).get(4).endsWith(NEW_ROW));
		MainIndexActivity Books = checkedBookList();
		assertFalse(Books.BookList.get(0).HasUpdate || Books.BookList.get(1).HasUpdate);
	}

	@Test
	public void failedFetchOffersNothing() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// With nothing on the server, every fetch fails, yet the checks still finish and offer
		// nothing.
		MainPageActivity Main = mainPage();
		assertTrue(Main.checkAppListUpdate.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(checkedBookList().BookList.get(0).HasUpdate);
	}

	@Test
	public void networkOffChecksNothing() throws Exception {
		remote("index.db", "#1@1v1.0", "#1@1v1.5");
		// The network is never turned on, so the main page creates no check tasks even though the
		// server has a newer index.
		MainPageActivity Main = start(MainPageActivity.class);
		assertNull(Main.checkAppListUpdate);
		assertNull(Main.checkBookListUpdate);
		click(menu(Main), Main.getString(R.string.index));
		// A CurUpdateIdx of -1 means the book list never began checking.
		assertEquals(-1, next(Main, MainIndexActivity.class).CurUpdateIdx);
	}
}
