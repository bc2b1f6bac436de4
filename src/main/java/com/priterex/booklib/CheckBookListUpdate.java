/*
 * Compares the server's index.db book list with the parent MainPageActivity's BookList and, when
 * asked, fetches changed books and replaces the local index.db. The background step parses the
 * served list into RemoteBookList and RemoteHiddenBookList and tells the listener whether it
 * differs. OnAlertYes then queues downloads for the books that have no matching local ID and
 * version. After all of them succeed, it writes both remote lists as the new local index, reloads
 * BookList and shows how many books were updated. NewerExists must have run before OnAlertYes,
 * since it fills the remote lists.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;

class CheckBookListUpdate extends CheckUpdate {
	/**
	 * The hidden list is a copy of the static BookInfoClass.InvisibleBookList taken right after
	 * parsing, so it keeps this list's entries even if that static list is later refilled.
	 */
	ArrayList<BookInfoClass> RemoteBookList, RemoteHiddenBookList;
	String RemoteUrl, RemoteListFileName;
	public CheckBookListUpdate(MainPageActivity myActivity) {
		parent = myActivity;
		
		// The served list is saved locally under the same name in app_key/data/.
		RemoteUrl = "http://www.library-host.example/android/link/?p=" + parent.getResources().getString(R.string.app_key) + "/data/index.db";
		RemoteListFileName = "index.db";
	}
	private MyUpdateListener TheListener;
	void SetOnUpdateListener(MyUpdateListener Listener) {
		TheListener = Listener;
	}	

	/**
	 * A remote book counts as current only when a local entry has the same ID and an equal Ver, so
	 * a local copy with a higher Ver is still replaced. For example, local {A v2} and remote {A
	 * v3, B v1} queue both A and B. IsApp is true, so DownloadDialog overwrites files that already
	 * exist.
	 */
	void OnAlertYes(ArrayList<BookInfoClass> LocalBookList) {
		ArrayList<DownloadStruct> DA = new ArrayList<DownloadStruct>();
		for(BookInfoClass RemoteBI : RemoteBookList) {
			boolean LocalBookIsUptodate = false;
			for(BookInfoClass LocalBI : LocalBookList) {
				if(LocalBI.getBookID().equals(RemoteBI.getBookID()) && LocalBI.Ver == RemoteBI.Ver) {
					LocalBookIsUptodate = true;
					break;
				}
			}
			if(!LocalBookIsUptodate) 
				DA.add(new DownloadStruct(
						parent.getResources().getString(R.string.UpdateTitle) + " " + RemoteBI.Title, 0,
						parent.getResources().getString(R.string.app_key) + "/data/", RemoteBI.FileName,
						"http://www.library-host.example/android/link/?p=" + parent.getResources().getString(R.string.app_key) + "/data/" + RemoteBI.FileName, true));
		}
		if(DA.size() != 0) {
			DownloadDialog barProgressDialog = new DownloadDialog(parent, DA);
			barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
				public void DownloadCompleted(final ArrayList<DownloadStruct> dA) {
					// a book that failed to download keeps the list unsaved, so its update is offered again
					for(DownloadStruct DS : dA)
						if(!DS.Downloaded)
							return;
					try {
						// a list that could not be saved is not announced as updated
						if(!UpdateLocalBookList())
							return;
						((MainPageActivity)parent).BookList = new BookInfoClass().GetBookList(parent);

						String TitleStr = parent.getResources().getString(R.string.BooksUpdated);
						// The "X" in the message becomes the number of queued books, so three
						// downloads show "3".
						TitleStr = TitleStr.replace("X", Integer.toString(dA.size()));
						new AlertDialog.Builder(parent)
						.setTitle(R.string.UpdateTitle)
						.setMessage(TitleStr)
						.setNeutralButton(parent.getResources().getString(R.string.ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								})
						.show();
					} catch (IOException e) {
						e.printStackTrace();
					}						
				}
				});

			barProgressDialog.show();
		}
		else
			try {
				// a list that needs no download is saved at once
				UpdateLocalBookList();
				((MainPageActivity)parent).BookList = new BookInfoClass().GetBookList(parent);
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// An unreachable or unreadable list is reported as "no update".
			return NewerExists();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // SetOnUpdateListener must be called before this runs, since the listener is used without
        // a null check.
        TheListener.Update(result);
    }
	
    public interface MyUpdateListener
    {
        public void Update(boolean success);

    }	
	
	/**
	 * Reports an update when the list sizes differ. With equal sizes, it reports one when any
	 * remote entry has a higher Ver than the local entry at the same position. Books are matched
	 * by position, not by ID: local [v1, v2] against remote [v1, v3] is true at index 1, while
	 * remote [v1, v1] is false.
	 */
	public Boolean NewerExists() throws IOException {
		URL ListUrl = new URL(RemoteUrl);
		InputStream IS = ListUrl.openStream();
		InputStreamReader ISR = new InputStreamReader(IS, "windows-1256");
		
		try {
			RemoteBookList = BookInfoClass.GetBookList(parent, ISR);
			// the served list's hidden books, which GetBookList leaves aside, are saved with it
			RemoteHiddenBookList = new ArrayList<BookInfoClass>(BookInfoClass.InvisibleBookList);
		} finally {
			ISR.close();
			IS.close();
		}

		int Idx = 0;
		if(((MainPageActivity)parent).BookList.size() == RemoteBookList.size()) {
			for(BookInfoClass RemoteBookInfo : RemoteBookList) {
				if(RemoteBookInfo.Ver > ((MainPageActivity)parent).BookList.get(Idx).Ver)
					return true;
				Idx++;
			}
			
			return false;
		}
		
		return true;
	}		
	
	/**
	 * Writes the visible books and then the hidden ones, one raw IndexRecStr per line. Closing the
	 * BufferedWriter also closes outs. It always returns true; failures throw.
	 */
	boolean WriteRemoteBookList(OutputStreamWriter outs) throws IOException {
		BufferedWriter BW = new BufferedWriter(outs);
		ArrayList<BookInfoClass> AllBooks = new ArrayList<BookInfoClass>(RemoteBookList);
		AllBooks.addAll(RemoteHiddenBookList);
		for(BookInfoClass RemoteBookInfo : AllBooks) {
			BW.write(RemoteBookInfo.IndexRecStr);
			BW.newLine();
		}
		BW.close();
		return true;
	}
	
	/**
	 * IOExceptions here are caught and turned into false, which the download callback uses to skip
	 * announcing the update.
	 */
	boolean UpdateLocalBookList() throws IOException {
		boolean ret;
		try {
			String LocalFilePath  = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + parent.getResources().getString(R.string.app_key) + "/data/";
			File LocalDir = new File(LocalFilePath);
			if(!LocalDir.exists())
				LocalDir.mkdirs();
				
			LocalFilePath = LocalFilePath + RemoteListFileName;
			File LocalFile = new File(LocalFilePath);
			if(!LocalFile.exists())
				LocalFile.createNewFile();			
			
			OutputStreamWriter OSW = new OutputStreamWriter(new FileOutputStream(LocalFilePath), "windows-1256");
			try {
				WriteRemoteBookList(OSW);
			} finally {
				OSW.close();
			}
			ret = true;
		}
		catch(IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
}
