/*
 * Replaces DownloadManager for the update tests. enqueue records each request under its id, and
 * query reports the recorded size, progress and status for the ids asked. The transfer itself
 * happens only when a test calls deliver. networkOn sets up the package manager and connectivity
 * so the app believes downloads can run.
 */
package com.priterex.booklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The test as the system's download service: a request reports its size as unknown (-1) until
 * deliver fetches its URI, through the JVM's proxy, from the stub server into its destination
 * and reports the bytes, or reports it failed when the server has no such file.
 */
@Implements(DownloadManager.class)
public class SystemDownloads extends ShadowDownloadManager {
	/**
	 * Static and kept in insertion order, so deliver sees requests from any DownloadManager
	 * instance in the order they were enqueued.
	 */
	static LinkedHashMap<Long, DownloadManager.Request> Requests = new LinkedHashMap<Long, DownloadManager.Request>();

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		// The super call assigns the id and keeps the request for getRequest. A total size of -1
		// marks the request as pending, which is the sign deliver looks for.
		long Id = super.enqueue(request);
		((ShadowRequest) Shadow.extract(request)).setTotalSize(-1);
		Requests.put(Id, request);
		return Id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor Result = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_STATUS});
		// The ids are read from the query's private mIds field by reflection. Ids with no recorded
		// request are skipped, so the cursor can have fewer rows than ids.
		for (long Id : (long[]) ReflectionHelpers.getField(query, "mIds"))
			if (getRequest(Id) != null) {
				ShadowRequest Req = Shadow.extract(getRequest(Id));
				Result.addRow(new Object[] {Id, Req.getTotalSize(), Req.getBytesSoFar(), Req.getStatus()});
			}
		return Result;
	}

	/**
	 * Delivers the requests one by one while the download dialog shows.
	 */
	static void deliver() throws Exception {
		Dialog Progress = ShadowDialog.getLatestDialog();
		// Runs up to 300 rounds of 20 ms plus transfer time while the latest dialog shows, and
		// stops as soon as the app dismisses it.
		for (int i = 0; i < 300 && Progress.isShowing(); i++) {
			// Iterates over a snapshot, so a request enqueued during a round is picked up in the
			// next round.
			for (DownloadManager.Request Request : new ArrayList<DownloadManager.Request>(Requests.values())) {
				ShadowRequest Req = Shadow.extract(Request);
				// Pending means a size of -1 and no failure. A failed request keeps -1 but is
				// skipped, and a delivered one carries its real size.
				if (Req.getTotalSize() == -1 && Req.getStatus() != DownloadManager.STATUS_FAILED) {
					InputStream In;
					try {
						In = new URL(Req.getUri().toString()).openStream();
					} catch (java.io.FileNotFoundException e) {
						Req.setStatus(DownloadManager.STATUS_FAILED);
						continue;
					}
					File Dest = new File(Req.getDestination().getPath());
					Dest.getParentFile().mkdirs();
					FileOutputStream Out = new FileOutputStream(Dest);
					long Size = 0;
					// Copies one byte at a time and counts them, so a file holding "new" reports a
					// size of 3.
					for (int b; (b = In.read()) != -1; Size++)
						Out.write(b);
					In.close();
					Out.close();
					// Sizes are set before the status, so a successful status always comes with
					// the full byte count.
					Req.setBytesSoFar(Size);
					Req.setTotalSize(Size);
					Req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
				}
			}
			// The sleep lets the app's background threads run, and the idle runs main-thread work
			// such as handling a finished download.
			Thread.sleep(20);
			Screens.idle();
		}
	}

	/**
	 * Connects the network and the downloads UI that GlobalApp.isNetworkConnected asks for.
	 */
	static void networkOn(Context context) {
		ComponentName DownloadList = new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
		android.content.IntentFilter Filter = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
		Filter.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		Filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The activity is registered first, because the intent filter is attached to an activity
		// the package manager already knows.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(DownloadList);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(DownloadList, Filter);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * A request's public-folder destination as the system gives it to an app that targets SDK 22:
	 * any folder under external storage.
	 */
	@Implements(DownloadManager.Request.class)
	public static class Destination extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		DownloadManager.Request Real;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Resolves the destination to external storage / dirType / subPath and returns the
			// real request, as the real method does for chaining.
			return Real.setDestinationUri(Uri.fromFile(new File(new File(Environment.getExternalStorageDirectory(), dirType), subPath)));
		}
	}
}
