package com.priterex.booklib;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background search over the books in BookInfoList. The parameter is the query, progress values
 * are page numbers (or -1 for a preparation step), and all view updates are posted to the
 * SearchActivity's UI thread.
 */
public class SearchClass extends AsyncTask<String, Integer, Long> {
	
	ArrayList <BookInfoClass> BookInfoList = new ArrayList <BookInfoClass> ();
	
	class SearchResultClass
	{
		String ResLine;
		int Pos;
		int Len;
		BookInfoClass BookInfo;
		int PageNo;
	}
	SearchActivity context;
	ProgressBar mProgress;
	TextView MessLabel;

	int TotalPages = 0;
	int InputPageNo = -1;
	String Query;
	
	/**
	 * TheContext must be a SearchActivity, since it is cast to one. PageNo -1 searches every page;
	 * any other value only matches pages with that PageNo, in every book.
	 */
	public SearchClass(Context TheContext, ArrayList <BookInfoClass> BookRecArray, int PageNo)
	{
		context = (SearchActivity) TheContext;
		mProgress = (ProgressBar) context.findViewById(R.id.progressBar);
		MessLabel = (TextView) context.findViewById(R.id.labelTextView);
		InputPageNo = PageNo;
		BookInfoList = BookRecArray;
		if (InputPageNo != -1)
			TotalPages = 1;
	}
	
	void StartSearch (String Query) 
	{
		BufferedReader ISB = null;
		try
		{
			mProgress.setProgress(0);
			mProgress.setMax(BookInfoList.size());
			TotalPages = 0;
			// This first pass loads missing page IDs and sums page counts, so the second pass can
			// size the progress bar. Each book advances the bar by one here.
			for (int i = 0; i < BookInfoList.size() && !isCancelled(); i ++)
			{
				BookInfoClass CurBookInfo = BookInfoList.get(i);
				if (CurBookInfo.PageIDs == null)
					CurBookInfo.FillPageIDs(context);
				SetLabel(context.getResources().getString(R.string.preparing) + " " + CurBookInfo.Title);
				publishProgress(-1);
				TotalPages += CurBookInfo.PageIDs.size();
			}
			// With a single page selected, only that page of each book reports progress, so the bar
			// needs one step a book.
			if (InputPageNo != -1)
				TotalPages = BookInfoList.size();
			
			this.Query = Query;
			mProgress.setProgress(0);
			mProgress.setMax(TotalPages);
			// ClearList is posted before any AddToResList from this thread, and UI-thread posts
			// run in order, so the old results are gone before new ones arrive.
			ClearList();
			Pattern QueryPattern = Pattern.compile(GetQueryPattern(Query));
			int i = 0;
			while (! isCancelled() && i < BookInfoList.size())
			{
				BookInfoClass CurBookInfo = BookInfoList.get(i);
				SetLabel(CurBookInfo.Title);
				
				ISB = new BufferedReader(CurBookInfo.GetBookPageInputStream(context));
				// pages are counted from after the header line, as in GetPageContent
				ISB.readLine();
				
				// pages are read back to front; every page is read so the stream stays aligned
				for (int j = CurBookInfo.PageIDs.size() - 1; j >= 0; j --)
				{
					PageIDClass PageID = CurBookInfo.PageIDs.get(j);
					
					char [] Buff = new char [PageID.PageLen];
					// one read may return fewer chars than asked, so read until the page is full
					int Got = 0, Len;
					while (Got < PageID.PageLen && (Len = ISB.read(Buff, Got, PageID.PageLen - Got)) != -1)
						Got += Len;
					if (InputPageNo != -1 && InputPageNo != PageID.PageNo)
						continue;
					
					String PageStr = new String(Buff);
				
					publishProgress(PageID.PageNo);
					// This splits at CRLF, newline, any tag, '!', ':', whitespace before a dot,
					// and the escaped character. A result line never spans these, and tags never
					// appear in it.
					String [] Lines = PageStr.split("(\r\n|<.+?>|\n|\\\u061f|!|:|\\s\\.)");
					
					for (int k = 0; k < Lines.length; k ++)
					{
						Matcher M = QueryPattern.matcher(Lines[k]);
						SearchResultClass TheRes = null;
						// All matches in one line make a single result. Each match wraps every
						// occurrence of its text in red font.
						while (M.find())
						{
							if (TheRes == null)
							{
								TheRes = new SearchResultClass();
								TheRes.ResLine = Lines[k];
							}
							// The matched text is taken literally, an occurrence already marked is
							// not marked again, and $0 refers to that replaceAll's own match.
							TheRes.ResLine = TheRes.ResLine.replaceAll(Pattern.quote(M.group(1)) + "(?!</font>)", "<font color=red>$0</font>").replace('\u200F',' ');
						}
						
						if (TheRes != null)
						{
							TheRes.PageNo = PageID.PageNo;
							TheRes.BookInfo = CurBookInfo;
							AddToResList ( TheRes );
						}
					}
					
					// Cancellation is checked after each page and each book. The stream is closed
					// before leaving the book loop.
					if (isCancelled())
						break;
				}
				ISB.close();
					
				if (isCancelled())
					break;
				i ++;
			}
		}
		catch (Exception E)
		{
			E.printStackTrace();
			// the book being read when the error came is closed too
			if (ISB != null)
				try { ISB.close(); } catch (IOException CloseE) {}
		}
		// This runs after completion, cancellation or failure, and sets the StopBtn text back to
		// start.
		context.runOnUiThread(new Runnable() {
		     public void run() {
		    	 MyButton Btn = (MyButton) context.findViewById(R.id.StopBtn);
		    	 Btn.setText(R.string.start);
		     }
		});
	}
	
	/**
	 * Each query character may be followed by any run of the ErPattern range, then similar
	 * characters become classes. For example, "ab" gives "(a[..]*b[..]*)". A character that is no
	 * letter or digit is escaped, so it matches itself. Group 1 is what StartSearch highlights.
	 */
	public static String GetQueryPattern (String Word)
	{
		String ErPattern = "[\\u064b-\\u065e]*";
		String Pattern = "";
		for (int i = 0; i < Word.length(); i ++)
			Pattern += (Character.isLetterOrDigit(Word.charAt(i)) ? "" : "\\") + Word.charAt(i) + ErPattern;
		Pattern = GetNoSimilarPattern(Pattern);
		return "(" + Pattern + ")";
	}
	
	String GetNoErab (String Str)
	{
		return Str.replaceAll("[\\u064b-\\u065e]+", "");
	}
	
	/**
	 * This is the text-side counterpart of GetNoSimilarPattern: each variant maps to one
	 * representative.
	 */
	String GetNoSimilar (String Str)
	{
		return Str.replace('\u0622', '\u0627').replace('\u0625', '\u0627').replace('\u0623', '\u0627').replace('\u0626', '\u064a').replace('\u06cc', '\u064a').replace('\u0649', '\u064a').replace('\u0624', '\u0648').replace('\u0629', '\u0647').replace('\u06a9', '\u0643');
	}
	
	/**
	 * Each listed character becomes a class of its equivalents. Later steps also rewrite
	 * characters inside classes added earlier, and Java reads nested classes as unions with the
	 * same members.
	 */
	static String GetNoSimilarPattern (String Str)
	{
		return Str.replaceAll("\u0622", "[\u0625\u0622\u0627\u0623]").replaceAll("\u0625", "[\u0625\u0622\u0627\u0623]").replaceAll("\u0623", "[\u0625\u0622\u0627\u0623]").replaceAll("\u0627", "[\u0625\u0622\u0627\u0623]").replaceAll("\u0626", "[\u064a\u0649\u06cc\u0626]").replaceAll("\u06cc", "[\u064a\u0649\u06cc\u0626]").replaceAll("\u0649", "[\u064a\u0649\u06cc\u0626]").replaceAll("\u064a", "[\u064a\u0649\u06cc\u0626]").replaceAll("\u0624", "[\u0648\u0624]").replaceAll("\u0648", "[\u0648\u0624]").replaceAll("\u0629", "[\u0647\u0629]").replaceAll("\u0647", "[\u0647\u0629]").replaceAll("\u06a9", "[\u0643\u06a9]").replaceAll("\u0643", "[\u0643\u06a9]");
	}
	
	String ClearAlamats (String Str)
	{
		Str = Str.replaceAll("[\\W\\d\\s_\u0640]", " ");
		Str = Str.replaceAll("\\s+", " ");
		return Str;
	}

	String ClearFormats (String Str)
	{
		Str = Str.replaceAll("<[^>]*>", " ");
		Str = Str.replaceAll(" +", " ");
		return Str;
	}
	
	/**
	 * ResList and its adapter are only touched on the UI thread.
	 */
	void AddToResList (final SearchResultClass TheRes)
	{
    	context.runOnUiThread(new Runnable() {
		     public void run() {
		    		 context.ResList.add(TheRes);
		    		 context.ListAdapter.notifyDataSetChanged();
		     }
    	});
	}

	
	void SetLabel(final String Title)
	{
    	context.runOnUiThread(new Runnable() {
		     public void run() {
					 MessLabel.setText(Title);
		     }
    	});
	}
	
	void ClearList()
	{
    	context.runOnUiThread(new Runnable() {
		     public void run() {
		    	 	context.ResList.clear();
		    		context.ListAdapter.notifyDataSetChanged();
		     }
    	});
	}

	/**
	 * The result is always null; onPostExecute ignores it.
	 */
	protected Long doInBackground(String... params) {
		if (params.length > 0)
			StartSearch(params[0]);
		return null;
	}

	/**
	 * Every publishProgress advances the bar by one. For a page number, any trailing "(n)" on the
	 * label is replaced, so "Title(3)" becomes "Title(4)".
	 */
	protected void onProgressUpdate(Integer... progress) {
		mProgress.incrementProgressBy(1);
		if (progress[0] != -1)
		{
			CharSequence Text = MessLabel.getText();
			String PageStr = "(";
			// only the trailing page suffix counts; a title may hold parentheses of its own
			int Idx = Text.toString().matches("(?s).*\\(\\d+\\)") ? Text.toString().lastIndexOf(PageStr) : -1;
			if (Idx == -1)
				MessLabel.setText(Text + PageStr + progress[0] + ")");
			else
				MessLabel.setText(Text.toString().substring(0, Idx) + PageStr + progress[0] + ")");
		}
	}

	/**
	 * Runs on the UI thread after all result posts queued by doInBackground, so the count includes
	 * them.
	 */
	protected void onPostExecute(Long result) {
		SetLabel(context.getResources().getString(R.string.no_res) + " " + context.ResList.size());
	}
}
