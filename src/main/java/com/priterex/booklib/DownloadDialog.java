/*
 * A horizontal progress dialog that downloads a list of DownloadStruct entries one after another
 * through the system DownloadManager, starting when shown. For each entry, startdownload either
 * skips an existing file or enqueues a request. It then polls the request every 10 ms on a Timer
 * thread. When an entry ends or fails, its Downloaded flag is set and nextdownload runs on the UI
 * thread. nextdownload moves to the next index, or dismisses the dialog and passes the whole list
 * to the listener, which must be set before show. The back key asks whether to cancel.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadDialog extends ProgressDialog {
	private DownloadManager dm;
	ArrayList<DownloadStruct> DA;
	MyActivity PageContext;
	/**
	 * Id of the request now queued, reset to 0 when the user cancels.
	 */
	long QueueID = 0;
	Timer myTimer = null;
	/**
	 * Position in DA of the entry being handled; it only increases.
	 */
	int CurDownloadIndex = 0;
	DownloadCompletedListener downloadCompletedListener;
	
	public DownloadDialog(MyActivity context, DownloadStruct DS) {
		super(context);
		PageContext = context;
		DA = new ArrayList<DownloadStruct>();
		DA.add(DS);
		Init();
	}

	public DownloadDialog(MyActivity context, ArrayList<DownloadStruct> dA) {
		super(context);
		PageContext = context;
		// The caller's list object is kept, so the Downloaded flags are written into the caller's
		// entries.
		DA = dA;
		Init();
	}

	void SetOnDownloadCompletedListener(DownloadCompletedListener dcl) {
		downloadCompletedListener = dcl;
	}

	void Init(){
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgress(0);
		// The scale is 100 until a poll reports the total size, after which it is set to that byte
		// count.
		setMax(100);
		setCanceledOnTouchOutside(false);		
	}
	@Override
	public void show() {
		super.show();
		startdownload();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	/**
	 * Yes stops polling, removes the queued download and closes both dialogs without calling the
	 * listener. No also closes the progress dialog, but it leaves the download and its timer
	 * running, so nextdownload still runs when the download ends. Cancel only closes the question.
	 */
	@Override public void onBackPressed() {   
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setTitle(R.string.alert);
	    builder.setMessage(R.string.sure_canceldownload);
	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	myTimer.cancel();
	        	myTimer = null;
				dm.remove(QueueID);
				QueueID = 0;
                dialog.dismiss();
				DownloadDialog.this.dismiss();
	        }
	    });
	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				DownloadDialog.this.dismiss();
	        }
	    });
	    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
	        }
	    });

	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
    public interface DownloadCompletedListener
    {
        public void DownloadCompleted(ArrayList<DownloadStruct> result);

    }	

    public void nextdownload() {
    	// With three entries the index goes 0, 1, 2; at 2 the dialog is dismissed and the listener
    	// gets all three.
    	if(CurDownloadIndex >= DA.size() - 1) {
			dismiss();
			downloadCompletedListener.DownloadCompleted(DA);
    	} else {
    		CurDownloadIndex++;
    		startdownload();
    	}
    }
	public void startdownload() {
		String Title = DA.get(CurDownloadIndex).Title;
		setProgress(0);
		setMessage(getContext().getResources().getString(R.string.downloading) + " " + Title + "...");
		setTitle(Title);
		
		String TheUrl = DA.get(CurDownloadIndex).Url;
		Uri Src = Uri.parse(TheUrl);
		DownloadManager.Request request = new DownloadManager.Request(Src);
		
		// FilePath is used both under the external storage root for the existence check and as the
		// public directory for DownloadManager, so both refer to the same file.
		String RootPath = DA.get(CurDownloadIndex).FilePath;
		
		String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File TheDir = new File(SDPath + "/" + RootPath);
		if(!TheDir.exists())
			TheDir.mkdirs();
		
		// Existing files are skipped; existing app packages and updated books (IsApp) are replaced
		File TheFile = new File(SDPath + "/" + RootPath + "/" + DA.get(CurDownloadIndex).FileName);
		if(TheFile.exists()) {
			// A skipped entry leaves its Downloaded value as it was, and the next entry starts at
			// once.
			if(!DA.get(CurDownloadIndex).IsApp) {
				nextdownload();
				return;
			}
			else {
				TheFile.delete();
			}
			
		}
		
		request.setDestinationInExternalPublicDir(RootPath, DA.get(CurDownloadIndex).FileName)
				.setTitle(Title)
				.setDescription("");     
		dm = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		QueueID = dm.enqueue(request);
		
		// Poll the download manager for progress until the download finishes
		myTimer = new Timer();
		// The first poll runs immediately, then every 10 ms on the Timer's own thread, which is
		// why progress and nextdownload are posted to the UI thread.
		myTimer.schedule(new TimerTask() {
			public void run() {
				Cursor cursor = null;
				try {
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(QueueID);
					cursor = dm.query(q);
					cursor.moveToFirst();
					final int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					// DownloadManager reports a total of -1 until the size is known, so the check
					// at 537 keeps that value out of setMax.
					boolean failed = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
					// a failed download ends too, not downloaded, and the next one starts
					if (bytes_downloaded == bytes_total || failed) {
						myTimer.cancel();
						myTimer = null;
						DA.get(CurDownloadIndex).Downloaded = !failed;
						setProgress(bytes_downloaded);
						// the next download sets the dialog's title, which only the UI thread may do
						PageContext.runOnUiThread(new Runnable() {
							public void run() {
								nextdownload();
							}
						});
					} else {
						if (bytes_total > 0)
							setMax(bytes_total);
						PageContext.runOnUiThread(new Runnable() {
							public void run() {
								setProgress(bytes_downloaded);
							}
						});
					}
				} catch (Exception e) {
				} finally {
					// An exception in one poll is dropped, and the timer simply polls again 10 ms
					// later.
					if (cursor != null)
						cursor.close();
				}
			}
		}, 0, 10);				
	}
}
