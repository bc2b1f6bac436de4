/*
 * Robolectric tests of the app list. Each opens the list from the main page, opens one app's page,
 * checks the state text and right-hand icon of its first row, then checks what a click starts. The
 * fake server serves an empty apk and system downloads are shadowed, so nothing finishes until
 * deliver() runs. install() plants a fake installed package with a chosen version code, and
 * localApk() is where a downloaded apk lands.
 */
package com.priterex.booklib;

import static com.priterex.booklib.ReadingTest.*;
import static com.priterex.booklib.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemDownloads.class, SystemDownloads.Destination.class})
public class AppsTest extends WithServer {
	static final String NAHJ = "\u0646\u0647\u062c \u0627\u0644\u0628\u0644\u0627\u063a\u0647",
			SAHIFEH = "\u0635\u062d\u064a\u0641\u0647 \u0633\u062c\u0627\u062f\u064a\u0647";
	PageViewActivity Page;

	// Every test starts with an empty apk on the server and the network marked as up, so a
	// download click can complete on deliver().
	@Before
	public void remoteApk() throws Exception {
		File Apk = new File(Remote.getRoot(), "Nahj/Nahj.apk");
		Apk.getParentFile().mkdirs();
		new FileOutputStream(Apk).close();
		SystemDownloads.networkOn(RuntimeEnvironment.getApplication());
	}

	static BookIndexActivity apps() {
		MainPageActivity Main = start(MainPageActivity.class);
		click(menu(Main), "\u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631\u0647\u0627");
		return next(Main, BookIndexActivity.class);
	}

	ListView nahjRow() {
		BookIndexActivity Apps = apps();
		click(list(Apps), NAHJ);
		Page = next(Apps, PageViewActivity.class);
		idle();
		// idle() has run queued work first. Until the pager calls setPrimaryItem,
		// getCurrentFragment returns null and this chain would fail. The page's rows live in the
		// fragment's android.R.id.list.
		return (ListView) ((MyPageAdapter) Page.pager.getAdapter()).getCurrentFragment().getView().findViewById(android.R.id.list);
	}

	String state(ListView Row) {
		// Builds row 0's view anew from the adapter, so the text reflects the adapter's current
		// state.
		TextView Title = (TextView) Row.getAdapter().getView(0, null, Row);
		return Title.getText().toString();
	}

	static android.graphics.drawable.Drawable icon(ListView Row) {
		// Index 2 of the compound drawables is the right-hand one. Tests compare it with a
		// resource id, or with Icon by identity.
		return ((TextView) Row.getAdapter().getView(0, null, Row)).getCompoundDrawables()[2];
	}

	// A single shared instance, so a test can check with == that the row shows exactly the icon
	// handed to the package manager.
	static final android.graphics.drawable.Drawable Icon = new android.graphics.drawable.ColorDrawable(0xFF2040C0);

	// Registers com.example.nahj as installed with the given version code and Icon. It also adds a
	// MAIN/LAUNCHER activity, so a launch intent for the package can be resolved.
	static void install(int VersionCode) {
		PackageInfo Info = new PackageInfo();
		Info.packageName = "com.example.nahj";
		Info.versionCode = VersionCode;
		Info.applicationInfo = new ApplicationInfo();
		Info.applicationInfo.packageName = Info.packageName;
		PackageManager PM = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(PM).installPackage(Info);
		shadowOf(PM).setApplicationIcon(Info.packageName, Icon);
		ComponentName Main = new ComponentName(Info.packageName, "com.example.nahj.MainActivity");
		IntentFilter Launcher = new IntentFilter(Intent.ACTION_MAIN);
		Launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(PM).addActivityIfNotPresent(Main);
		shadowOf(PM).addIntentFilterForActivity(Main, Launcher);
	}

	// The tests create this file themselves to simulate an earlier download.
	static File localApk() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "Motahar/app/Nahj.apk");
	}

	@Test
	public void appsAreListedWithoutTheAppsOwnEntry() {
		BookIndexActivity Apps = apps();
		assertEquals(MediaTypes.APP, Apps.TocMediaType);
		assertEquals(Arrays.asList(NAHJ, SAHIFEH), rows(list(Apps)));
	}

	@Test
	public void notDownloadedAppDownloadsAndGoesToTheInstaller() throws Exception {
		ListView Row = nahjRow();
		assertEquals(Page.getString(R.string.app_download), state(Row));
		assertEquals(R.drawable.download, shadowOf(icon(Row)).getCreatedFromResId());
		click(Row, " ");
		// Completes the queued download. The test then expects the file on disk, an ACTION_VIEW
		// intent of the package-archive type aimed at it, and the page finishing.
		SystemDownloads.deliver();
		assertTrue(localApk().exists());
		Intent Installer = shadowOf(Page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Installer.getAction());
		assertEquals("application/vnd.android.package-archive", Installer.getType());
		assertEquals(localApk().getAbsolutePath(), Installer.getData().getPath());
		assertTrue(Page.isFinishing());
	}

	@Test
	public void downloadedAppGoesToTheInstaller() throws Exception {
		localApk().getParentFile().mkdirs();
		new FileOutputStream(localApk()).close();
		ListView Row = nahjRow();
		assertEquals(Page.getString(R.string.app_install), state(Row));
		assertEquals(R.drawable.run, shadowOf(icon(Row)).getCreatedFromResId());
		click(Row, " ");
		Intent Installer = shadowOf(Page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Installer.getAction());
		assertEquals(localApk().getAbsolutePath(), Installer.getData().getPath());
	}

	// With version 2 installed, the row offers an upgrade, shows the installed app's icon, and a
	// click queues exactly one system download request.
	@Test
	public void olderInstalledAppOffersTheUpgradeDownload() throws Exception {
		install(2);
		ListView Row = nahjRow();
		assertEquals(Page.getString(R.string.app_upgrade), state(Row));
		assertTrue(icon(Row) == Icon);
		click(Row, " ");
		assertEquals(1, SystemDownloads.Requests.size());
	}

	// With version 2 installed and a local archive reporting version 3, the row offers to install
	// that file rather than to download again.
	@Test
	public void olderInstalledAppWithTheLastApkDownloadedOffersItsInstall() throws Exception {
		install(2);
		localApk().getParentFile().mkdirs();
		new FileOutputStream(localApk()).close();
		PackageInfo Apk = new PackageInfo();
		Apk.versionCode = 3;
		Apk.applicationInfo = new ApplicationInfo();
		Apk.applicationInfo.packageName = "com.example.nahj";
		// The local file is empty, so the shadow package manager is told which package and version
		// it holds.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(localApk().getAbsolutePath(), Apk);
		ListView Row = nahjRow();
		assertEquals(Page.getString(R.string.app_install), state(Row));
		click(Row, " ");
		assertEquals(localApk().getAbsolutePath(), shadowOf(Page).getNextStartedActivity().getData().getPath());
	}

	// With version 3 installed, the row launches the app, and the started intent names its
	// package.
	@Test
	public void upToDateAppLaunches() {
		install(3);
		ListView Row = nahjRow();
		assertEquals(Page.getString(R.string.app_lunch), state(Row));
		assertTrue(icon(Row) == Icon);
		click(Row, " ");
		Intent Launch = shadowOf(Page).getNextStartedActivity();
		assertEquals("com.example.nahj", Launch.getComponent().getPackageName());
	}
}
