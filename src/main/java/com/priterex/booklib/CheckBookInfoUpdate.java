/*
 * Checks whether one stored book or page file has a newer version on the server, and handles the
 * user's answer to an update prompt for a book or for the app itself. The caller runs it with a
 * local file name and a remote URL. The background step compares the local record's Ver with the
 * first line served at that URL and, with AutoUpdate, overwrites the local file. onPostExecute
 * reports the outcome to the listener. The OnAlertYes overloads download through a DownloadDialog
 * and then act on the parent activity. The OnAlertNo overloads handle a refusal.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;

class CheckBookInfoUpdate extends CheckUpdate {
	/**
	 * When true, a newer remote file is downloaded over the local one during the background step,
	 * rather than only being reported.
	 */
	boolean AutoUpdate = false;
	
	/**
	 * Both are set by NewerExists. LocalBookInfo stays null when the local page file yields no
	 * record, and onPostExecute reports that case as false.
	 */
	BookInfoClass RemoteBookInfo, LocalBookInfo;
	public CheckBookInfoUpdate(MyActivity myActivity, boolean autoUpdate) {
		parent = myActivity;
		AutoUpdate = autoUpdate;
	}
	private MyUpdateListener TheListener;
	void SetOnUpdateListener(MyUpdateListener Listener) {
		TheListener = Listener;
	}	

	/**
	 * The app package goes to app_key/app/ with list index -1. On success the installer view
	 * intent is opened on the saved file and the current activity is finished.
	 */
	void OnAlertYes(PageContentClass.AppInfoClass appInfo) {
		DownloadDialog barProgressDialog = new DownloadDialog(parent, 
				new DownloadStruct(
					parent.getResources().getString(R.string.UpdateTitle) + " " + appInfo.Title, -1,
					parent.getResources().getString(R.string.app_key) + "/app/", appInfo.ApkName,
					"http://www.library-host.example/android/link/?p=" + parent.getResources().getString(R.string.app_key) + "/" + appInfo.ApkName, true));
		barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {

			public void DownloadCompleted(ArrayList<DownloadStruct> dA) {
				// The dialog was built from a single DownloadStruct, so entry 0 is the only one.
				final DownloadStruct DS = dA.get(0);
				if(DS.Downloaded) {
					// This rebuilds the path DownloadDialog saved to: the external storage root,
					// then FilePath (which already ends in "/"), then FileName.
					Intent SetupIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DS.FilePath + DS.FileName)), "application/vnd.android.package-archive");
					parent.startActivity(SetupIntent);
					parent.finish();
				}
			}});
		
		barProgressDialog.show();			
	}
	void OnAlertNo(PageContentClass.AppInfoClass appInfo) {
		
	}
	/**
	 * CurBookIdx becomes the DownloadStruct's ListIdx. For an index of -1 the parent must be a
	 * MainPageActivity; for any other index it must be a MainIndexActivity. The casts below throw
	 * otherwise.
	 */
	void OnAlertYes(final BookInfoClass CurBook, final int CurBookIdx) {
		DownloadDialog barProgressDialog = new DownloadDialog(parent, 
				new DownloadStruct(
					parent.getResources().getString(R.string.UpdateTitle) + " " + CurBook.Title, CurBookIdx,
					parent.getResources().getString(R.string.app_key) + "/data/", CurBook.FileName,
					"http://www.library-host.example/android/link/?p=" + parent.getResources().getString(R.string.app_key) + "/data/" + CurBook.FileName, true));
		barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {

			public void DownloadCompleted(ArrayList<DownloadStruct> dA) {
				if(CurBookIdx != -1) {
					for(DownloadStruct DS : dA) {
						if(DS.Downloaded)
							((MainIndexActivity)parent).BookList.get(DS.ListIdx).HasUpdate = false;
					}
					
					// Redraws the list rows so they show the cleared HasUpdate flags.
					parent.runOnUiThread(new Runnable() {
				        public void run() {
							((MainIndexActivity)parent).MainList.invalidateViews();
				        }
					});
				}
				else {
					((MainPageActivity)parent).BookList = new BookInfoClass().GetBookList(parent);
					// This opens the first book of the list just reloaded from disk, which is not
					// necessarily CurBook.
					Intent intent = new Intent(parent, BookIndexActivity.class);
					intent.putExtra("BookInfo", ((MainPageActivity)parent).BookList.get(0));
					parent.startActivity(intent);
				}
			}});
		
		barProgressDialog.show();	

	}
	void OnAlertNo(BookInfoClass CurBook, int CurBookIdx) {
		// Declining opens the current book as it stands.
		Intent intent = new Intent(parent, BookIndexActivity.class);
		intent.putExtra("BookInfo", CurBook);
		parent.startActivity(intent);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// params[0] is the local file name and params[1] is the remote URL. Any IOException yields
		// false, the same result as "no newer version".
		try {
			boolean res = NewerExists(params[0], params[1]);
			if(!res)
				return false;
			else {
				// With AutoUpdate, true means the file was replaced; without it, true only means a
				// newer version exists.
				if(AutoUpdate)
					return UpdateLocalFile(params[0], params[1]);
				else
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
		// The result is passed on only if the run was not cancelled and a local record was loaded;
		// otherwise the listener gets false. With no listener set, the result is dropped.
		if(TheListener != null) {
	        if(!isCancelled()  && LocalBookInfo != null)
	        	TheListener.Update(result);
	        else
	        	TheListener.Update(false);
		}	
    }
	
    public interface MyUpdateListener
    {
        public void Update(boolean success);

    }		
	
	/**
	 * Returns false without touching the network when the local record is missing. Only the remote
	 * first line is read, and only a strictly higher remote Ver counts: local 3 and remote 4 gives
	 * true, while 4 and 4 gives false.
	 */
	public Boolean NewerExists(String LocalName, String RemoteUrl) throws IOException  {
		LocalBookInfo = (new BookInfoClass()).FromPageFile(parent, LocalName);
		if(LocalBookInfo == null)
			return false;
		
		URL AppUrl = new URL(RemoteUrl);
		InputStream IS = AppUrl.openStream();
		BufferedReader BR = new BufferedReader(new InputStreamReader(IS, "windows-1256"));
		String Line;
		try {
			Line = BR.readLine();
		} finally {
			BR.close();
			IS.close();
		}
		
		RemoteBookInfo = BookInfoClass.FromPageRec(parent, Line);
		if(LocalBookInfo.Ver < RemoteBookInfo.Ver)
			return true;
		
		return false;
	}	
	
	/**
	 * Makes sure app_key/data/ exists, then replaces Name with the whole remote content,
	 * re-encoded in the charset it was decoded with. Success always returns true; failures arrive
	 * as IOException.
	 */
	boolean UpdateLocalFile(String Name, String RemoteUrl) throws IOException {
		String LocalFilePath  = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + parent.getResources().getString(R.string.app_key) + "/data/";
		File LocalDir = new File(LocalFilePath);
		if(!LocalDir.exists())
			LocalDir.mkdirs();
			
		LocalFilePath = LocalFilePath + Name;
		File LocalFile = new File(LocalFilePath);
		if(!LocalFile.exists())
			LocalFile.createNewFile();			
		
		URL AppUrl = new URL(RemoteUrl);
		InputStream IS = AppUrl.openStream();
		InputStreamReader ISR = new InputStreamReader(IS, "windows-1256");
		
		// FileOutputStream truncates an existing file, so no old content is left past the new end.
		OutputStreamWriter OSW = new OutputStreamWriter(new FileOutputStream(LocalFilePath), "windows-1256");
		try {
			writeRemoteFileToDisk(ISR, OSW);
		} finally {
			// Closing the writer flushes it. Closing the reader also closes the stream it wraps.
			OSW.close();
			ISR.close();
		}
		// the saved file is read from now on, at its own offsets
		RemoteBookInfo = new BookInfoClass().FromPageFile(parent, Name);
		return true;
	}

	/**
	 * read returns at least one char or -1 at end of stream, so the loop copies 1024-char chunks
	 * until the end. The caller closes both streams.
	 */
	public void writeRemoteFileToDisk(InputStreamReader in, OutputStreamWriter outs) throws IOException{
		char[] buffer = new char[1024];
		int length;
		while((length = in.read(buffer)) > 0){
			outs.write(buffer, 0, length);
		}
		outs.flush();        
	}	
	
}
