/*
 * Robolectric tests of audio parts. Each opens a book's audio contents or the lecture lists,
 * clicks rows, and checks the download queue, the files that land under external storage,
 * MediaFileExistList and the player screen. Before each test, four part files are placed on the
 * fake server. SystemDownloads shadows the download system, so nothing completes until deliver().
 * networkOn is called only in tests that need a connection, so the lecture test without it sees
 * the no-internet alert.
 */
package com.priterex.booklib;

import static com.priterex.booklib.ReadingTest.*;
import static com.priterex.booklib.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.TextView;

import com.priterex.booklib.audio.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemDownloads.class, SystemDownloads.Destination.class})
public class AudioTest extends WithServer {
	static final String TALK1 = "\u06af\u0641\u062a\u0627\u0631 \u064a\u06a9", TALK4 = "\u06af\u0641\u062a\u0627\u0631 \u0686\u0647\u0627\u0631",
			OTHERS = "\u06af\u0641\u062a\u0627\u0631\u0647\u0627\u064a \u062f\u064a\u06af\u0631",
			LEC1 = "\u0633\u062e\u0646\u0631\u0627\u0646\u064a \u064a\u06a9", LEC3 = "\u0633\u062e\u0646\u0631\u0627\u0646\u064a \u0633\u0647";

	@Before
	public void remoteParts() throws Exception {
		// These are parts 1 to 4 of book 2. The contents list shows three rows, TALK1, OTHERS and
		// TALK4, with OTHERS being a folder, yet download-all expects all four files.
		for (String Path : new String[] {"Motahar/audio/2/1.mp3", "Motahar/audio/2/2.mp3", "Motahar/audio/2/3.mp3", "Motahar/audio/2/4.mp3"})
			remote(Path, "audio of " + Path);
	}

	// Writes Content as UTF-8 under the fake server's root at Path, creating folders. The distinct
	// text lets a test compare the downloaded bytes.
	void remote(String Path, String Content) throws Exception {
		File F = new File(Remote.getRoot(), Path);
		F.getParentFile().mkdirs();
		FileOutputStream Out = new FileOutputStream(F);
		Out.write(Content.getBytes("UTF-8"));
		Out.close();
	}

	static File local(String Path) {
		return new File(Environment.getExternalStorageDirectory(), Path);
	}

	// Book 2 has both text and audio, so its contents first hand over to the media choice; picking
	// audio gives the audio contents screen.
	static BookIndexActivity audioContents() {
		BookIndexActivity Index = contents(BOOK2);
		MediaSelectActivity Media = next(Index, MediaSelectActivity.class);
		click(menu(Media), Media.getString(R.string.audio));
		return next(Media, BookIndexActivity.class);
	}

	@Test
	public void aMissingPartDownloadsThenPlays() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		BookIndexActivity Audio = audioContents();
		assertEquals(Arrays.asList(TALK1, OTHERS, TALK4), rows(list(Audio)));
		// MediaFileExistList is indexed by row, so index 0 is TALK1. It is false before the
		// download and must turn true after deliver().
		assertFalse(Audio.MediaFileExistList.get(0));
		click(list(Audio), TALK1);
		SystemDownloads.deliver();
		assertEquals("audio of Motahar/audio/2/1.mp3", new String(java.nio.file.Files.readAllBytes(local("Motahar/audio/2/1.mp3").toPath()), "UTF-8"));
		assertTrue(Audio.MediaFileExistList.get(0));

		// Robolectric's player plays only sources it has media info for, here 60000 ms long with
		// no preparation delay. It is registered before the second click, because the first click
		// only downloads.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local("Motahar/audio/2/1.mp3").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		click(list(Audio), TALK1);
		// On a downloaded row the click starts the player instead. The intent it started is run by
		// hand through the full lifecycle.
		ActivityController<PlayerActivity> Controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(Audio).getNextStartedActivity()).setup();
		PlayerActivity Player = Controller.get();
		assertEquals(BOOK2 + "/" + TALK1, ((TextView) Player.findViewById(R.id.songTitle)).getText().toString());
		// Player has package access in another package, so it is read by reflection.
		ShadowMediaPlayer Playing = shadowOf((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(Player, "Player"));
		assertEquals(ShadowMediaPlayer.State.STARTED, Playing.getState());
		Player.findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, Playing.getState());
		assertEquals(R.drawable.btn_play, shadowOf(((android.widget.ImageButton) Player.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
		Controller.destroy();
		// onDestroy released the player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, Playing.getState());
	}

	@Test
	public void downloadAllFetchesEveryPartFoldersIncludedAndGoesAway() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		BookIndexActivity Audio = audioContents();
		android.widget.ListView DownloadAll = (android.widget.ListView) Audio.findViewById(android.R.id.list);
		assertEquals(Arrays.asList(Audio.getString(R.string.download_all)), rows(DownloadAll));
		click(DownloadAll, Audio.getString(R.string.download_all));
		// Once the single download-all row is clicked, its list is gone from the screen.
		assertEquals(null, Audio.findViewById(android.R.id.list));
		SystemDownloads.deliver();
		for (int Part = 1; Part <= 4; Part++)
			assertTrue(local("Motahar/audio/2/" + Part + ".mp3").exists());
		// The folder row stays false even though its parts are on disk. A fresh contents screen
		// reports the same flags, so the state is not held only by the first screen.
		assertEquals(Arrays.asList(true, false, true), Audio.MediaFileExistList);
		BookIndexActivity Again = audioContents();
		assertEquals(Arrays.asList(true, false, true), Again.MediaFileExistList);
	}

	@Test
	public void backAsksBeforeItCancelsADownload() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		BookIndexActivity Audio = audioContents();
		click(list(Audio), TALK4);
		android.app.Dialog Progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Progress.onBackPressed();
		assertEquals(Audio.getString(R.string.sure_canceldownload), shadowOf(alert()).getMessage().toString());
		answer(android.content.DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Progress.isShowing());
		Progress.onBackPressed();
		answer(android.content.DialogInterface.BUTTON_POSITIVE);
		assertFalse(Progress.isShowing());
		assertEquals(0, shadowOf((android.app.DownloadManager) Audio.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
		assertFalse(Audio.MediaFileExistList.get(2));
		// no: the download goes on out of sight
		click(list(Audio), TALK4);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().onBackPressed();
		answer(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, shadowOf((android.app.DownloadManager) Audio.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void aFailedDownloadClosesItsDialogAndThePartStaysMissing() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		// With the remote part deleted, delivery fails; the progress dialog must still close and
		// the flag stay false.
		new File(Remote.getRoot(), "Motahar/audio/2/4.mp3").delete();
		BookIndexActivity Audio = audioContents();
		click(list(Audio), TALK4);
		android.app.Dialog Progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		SystemDownloads.deliver();
		assertFalse(Progress.isShowing());
		assertFalse(Audio.MediaFileExistList.get(2));
	}

	@Test
	public void pageHeaderRowDownloadsItsAudioThenPlaysIt() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		BookIndexActivity Index = contents(BOOK2);
		MediaSelectActivity Media = next(Index, MediaSelectActivity.class);
		click(menu(Media), Media.getString(R.string.text));
		Index = next(Media, BookIndexActivity.class);
		click(list(Index), TALK1);
		PageViewActivity Page = next(Index, PageViewActivity.class);
		idle();
		android.widget.ListView Header = (android.widget.ListView) ((MyPageAdapter) Page.pager.getAdapter()).getCurrentFragment().getView().findViewById(android.R.id.list);
		TextView Row = (TextView) Header.getAdapter().getView(0, null, Header);
		assertEquals(Page.getString(R.string.download_audio) + " ( \u06f0.\u06f5MB)", Row.getText().toString());
		click(Header, " ");
		SystemDownloads.deliver();
		assertTrue(local("Motahar/audio/2/1.mp3").exists());
		Row = (TextView) Header.getAdapter().getView(0, null, Header);
		assertEquals(Page.getString(R.string.play_audio), Row.getText().toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local("Motahar/audio/2/1.mp3").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		click(Header, " ");
		PlayerActivity Player = next(Page, PlayerActivity.class);
		assertEquals(BOOK2 + "/" + TALK1, ((TextView) Player.findViewById(R.id.songTitle)).getText().toString());
	}

	@Test
	public void lecturesListTheirPartsAndWithoutNetworkADownloadShowsTheAlert() throws Exception {
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), Main.getString(R.string.lecs));
		MainPageActivity Lecs = next(Main, MainPageActivity.class);
		assertEquals(2, rows(menu(Lecs)).size());
		click(menu(Lecs), rows(menu(Lecs)).get(0));
		BookIndexActivity Parts = next(Lecs, BookIndexActivity.class);
		assertEquals(MediaTypes.AUDIO, Parts.TocMediaType);
		assertEquals(2, rows(list(Parts)).size());
		click(list(Parts), rows(list(Parts)).get(0));
		assertEquals(Parts.getString(R.string.nointernet), shadowOf(alert()).getMessage().toString());
		assertEquals(0, SystemDownloads.Requests.size());

		click(menu(Lecs), rows(menu(Lecs)).get(1));
		assertEquals(2, rows(list(next(Lecs, BookIndexActivity.class))).size());
	}

	@Test
	public void aLectureDownloadedFromOneListShowsAsDownloadedInTheOther() throws Exception {
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
		remote("Motahar/audio/lec/1.mp3", "lecture 1");
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), Main.getString(R.string.lecs));
		MainPageActivity Lecs = next(Main, MainPageActivity.class);
		click(menu(Lecs), rows(menu(Lecs)).get(0));
		click(list(next(Lecs, BookIndexActivity.class)), LEC1);
		SystemDownloads.deliver();
		click(menu(Lecs), rows(menu(Lecs)).get(1));
		BookIndexActivity Special = next(Lecs, BookIndexActivity.class);
		assertEquals(Arrays.asList(LEC3, LEC1), rows(list(Special)));
		assertEquals(Arrays.asList(false, true), Special.MediaFileExistList);
	}
}
