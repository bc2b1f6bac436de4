/*
 * Holds one download's title, source Url, target path and row. The constructor fills every field
 * except Downloaded, which always starts false.
 */
package com.priterex.booklib;

/**
 * One file for DownloadDialog: it lands in FilePath + FileName under external storage, and
 * ListIdx is the list row it belongs to (-1 for none). An IsApp file (an app package or a book
 * update) replaces the one already there.
 */
class DownloadStruct {
	String Title, FilePath, FileName, Url;
	int ListIdx;
	boolean IsApp, Downloaded = false;

	DownloadStruct(String Title, int ListIdx, String FilePath, String FileName, String Url, boolean IsApp) {
		this.Title = Title;
		this.ListIdx = ListIdx;
		this.FilePath = FilePath;
		this.FileName = FileName;
		this.Url = Url;
		this.IsApp = IsApp;
	}
}
