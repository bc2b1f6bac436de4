/*
 * Searches the chosen books' page text for one query on a background thread and streams matching
 * sentences into SearchActivity's result list. The constructor turns each record line into a
 * BookInfoClass and totals the pages to set the progress maximum. For each book, StartSearch reads
 * that book's slice of the shared page index. Each index line gives a page number and a length,
 * and that many chars are read from the book's text file. The page is split into sentence pieces
 * and matched against a pattern that tolerates marks and letter variants. Every change to ResList
 * and the label is posted to the UI thread, and cancellation is checked after each page and each
 * book.
 */
package com.priterex.motahar;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchClass extends AsyncTask <String, Integer, Long> {
	SearchActivity context;
	ArrayList<BookInfoClass> BookInfoList = new ArrayList<BookInfoClass>();
	TextView MessLabel;
	ProgressBar mProgress;
	String Query;
	/**
	 * Sum of Max - Min + 1 over the books; a book with Min 1 and Max 10 adds 10.
	 */
	int TotalPages=0;
	
	public SearchClass(Context TheContext, ArrayList<String> BookRecArray) {
		context = (SearchActivity) TheContext;
		mProgress = (ProgressBar) context.findViewById(R.id.progressBar);
		MessLabel = (TextView) context.findViewById(R.id.labelTextView);
		Init(BookRecArray);
	}

	void Init(ArrayList<String> BookRecArray) {
		BookInfoList.clear();
		for (String Line : BookRecArray) {
			BookInfoClass BIC = new BookInfoClass(Line);
			BookInfoList.add(BIC);
			TotalPages += BIC.Max - BIC.Min + 1;
		}
	}
	
	void StartSearch(String Query) {
		int PageNo;
		String PageLen;
		InputStreamReader IS = null, ISB = null;
		
		try {
			this.Query = Query;
			mProgress.setProgress(0);
			mProgress.setMax(TotalPages);
			ClearList();
			Pattern QueryPattern = Pattern.compile(GetQueryPattern(Query));
			
			for(int i=0; i<BookInfoList.size(); i++) {
				SetLabel(BookInfoList.get(i).Title);
				
				// windows-1256 is a single-byte charset, so skipping IdxPos chars lands on byte
				// offset IdxPos of the index file.
				IS = new InputStreamReader(context.getAssets().open("All/page.idx"), "windows-1256");
				IS.skip(BookInfoList.get(i).IdxPos);
				BufferedReader TheReader = new BufferedReader(IS);
				String Line;
				// Counts the index chars used so far, adding 2 per line for its line break.
				// Reading stops once the book's IdxLen is reached, so the next book's lines are
				// not read.
				int TotalIdxLen = 0;
				ISB = new InputStreamReader(context.getAssets().open("All/page" + BookInfoList.get(i).BookID + ".txt"), "windows-1256");
				// Each index line is "<page>^...#<length>"; the page text follows in the book file
				while((Line = TheReader.readLine()) != null && (TotalIdxLen < BookInfoList.get(i).IdxLen)){
					// For a line "12^...#340", PageNo is 12 and PageLen is "340".
					PageNo = Integer.parseInt(Line.substring(0, Line.indexOf('^')));
					PageLen = Line.substring(Line.indexOf('#') + 1);
					TotalIdxLen += Line.length() + 2;
					char[] Buff = new char[Integer.parseInt(PageLen)];
					// One read may return fewer chars than asked, so read until the page is whole.
					int Got = 0, N;
					while(Got < Buff.length && (N = ISB.read(Buff, Got, Buff.length - Got)) != -1)
						Got += N;
					String PageStr = MyTextView.SetNum2Far(new String(Buff));
					// Sends the page number and the book's Max; onProgressUpdate advances the bar
					// by one for each page.
					publishProgress(PageNo, BookInfoList.get(i).Max);
					// Pieces end at CRLF, newline, any tag in angle brackets, the Arabic question
					// mark, "!", ":" or a space followed by ".". Tags are consumed as separators,
					// so no piece contains one.
					String[] Lines = PageStr.split("(\r\n|<.+?>|\n|\\؟|!|:|\\s\\.)");
					for(int j=0; j<Lines.length; j++){
						Matcher M = QueryPattern.matcher(Lines[j]);
						SearchResultClass TheRes = null;
						// replaceAll marks every copy of the match at once, and the lookahead
						// stops a later find of the same text from wrapping it a second time.
						while(M.find()){
							if(TheRes == null){
								TheRes = new SearchResultClass();
								TheRes.ResLine = Lines[j];
							}
							// The matched text is replaced as plain text, once: text already followed
							// by </font> or inside a tag is skipped.
							TheRes.ResLine = TheRes.ResLine.replaceAll(Pattern.quote(M.group(1)) + "(?!</font>)(?![^<>]*>)", "<font color=red>$0</font>");
						}
						// One result is added for each matching piece, however many matches it
						// holds.
						if(TheRes != null){
							TheRes.PageNo = PageNo;
							TheRes.BookInfo = BookInfoList.get(i);
							AddToResList(TheRes);
						}
					}
					if(isCancelled()) break;
				}
				ISB.close();				
				IS.close();				
				if(isCancelled()) break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				if(ISB != null) ISB.close();
				if(IS != null) IS.close();
			} catch (Exception e2) {}
		}
		
		// Reached after a full run, after cancellation or after a failure, so the stop button
		// always reads start again.
		context.runOnUiThread(new Runnable() {
			public void run() {
			    MyButton btn = ((MyButton)context.findViewById(R.id.StopBtn));
				btn.setText(R.string.start);
			}
		});
	}

	/**
	 * Every char of the query may be followed by any number of the combining marks U+064B to
	 * U+065E, and the whole is wrapped in the group 1 used by M.group(1). For example, "ab"
	 * becomes "(a[marks]*b[marks]*)" before letter variants are expanded.
	 */
	static String GetQueryPattern(String Word) {
		String ErPattern = "[\\u064b-\\u065e]*";
		
		String Pattern = "";
		// Each char that is no letter or digit is escaped, so it matches itself.
		for(int i=0; i<Word.length(); i++)
			Pattern += (Character.isLetterOrDigit(Word.charAt(i)) ? "" : "\\") + Word.charAt(i) + ErPattern;

		// The variant classes are inserted after escaping, so their brackets act as regex syntax.
		Pattern = GetNoSimilarPattern(Pattern);
		
		return "(" + Pattern + ")";
	}
	
	/**
	 * Deletes every run of the same combining marks that the query pattern allows.
	 */
	String GetNoErab(String Str) {
		return Str.replaceAll("[\\u064b-\\u065e]+", "");
	}

	/**
	 * Maps each variant letter onto one base form, matching the groups used in
	 * GetNoSimilarPattern.
	 */
	String GetNoSimilar(String Str) {
		Str = Str.replace('آ', 'ا');
		Str = Str.replace('إ', 'ا');
		Str = Str.replace('أ', 'ا');
		Str = Str.replace('ئ', 'ي');
		Str = Str.replace('ی', 'ي');
		Str = Str.replace('ى', 'ي');
		Str = Str.replace('ؤ', 'و');
		Str = Str.replace('ة', 'ه');
		Str = Str.replace('ک', 'ك');
		return Str;
	}
	
	static String GetNoSimilarPattern(String Str) {
		Str = Str.replaceAll("آ", "[إآاأ]");
		Str = Str.replaceAll("إ", "[إآاأ]");
		Str = Str.replaceAll("أ", "[إآاأ]");
		Str = Str.replaceAll("ا", "[إآاأ]");
		Str = Str.replaceAll("ئ", "[يىیئ]");
		Str = Str.replaceAll("ی", "[يىیئ]");
		Str = Str.replaceAll("ى", "[يىیئ]");
		Str = Str.replaceAll("ي", "[يىیئ]");
		Str = Str.replaceAll("ؤ", "[وؤ]");
		Str = Str.replaceAll("و", "[وؤ]");
		Str = Str.replaceAll("ة", "[هة]");
		Str = Str.replaceAll("ه", "[هة]");
		Str = Str.replaceAll("ک", "[كک]");
		Str = Str.replaceAll("ك", "[كک]");
		return Str;
	}
	
	String ClearAlamats(String Str) {
		// Non-word chars, digits, whitespace, underscore and the ـ character all become spaces,
		// and runs of spaces then collapse to one.
		Str = Str.replaceAll("[\\W\\d\\s_ـ]"," ");
		Str = Str.replaceAll("\\s+"," ");
		return Str;
	}

	String ClearFormats(String Str) {
		// Each tag becomes a space, and runs of spaces are then collapsed.
		Str = Str.replaceAll("<[^>]*>"," ");
		Str = Str.replaceAll(" +"," ");
		return Str;
	}

	void AddToResList(final SearchResultClass TheRes) {
		// ResList is changed only on the UI thread, together with notifyDataSetChanged, so the
		// adapter sees each change.
		context.runOnUiThread(new Runnable() {
			public void run() {
				context.ResList.add(TheRes);
				context.ListAdapter.notifyDataSetChanged();
			}
		});	
	}
	
	void SetLabel(final String Title) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				MessLabel.setText(Title);
			}
		});	
	}

	void ClearList() {
		context.runOnUiThread(new Runnable() {
			public void run() {
				context.ResList.clear();
				context.ListAdapter.notifyDataSetChanged();
			}
		});		
	}
	
    @Override
    protected Long doInBackground(String... params) {
    	if(params.length > 0)
    		StartSearch(params[0]);
        return null;
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
       mProgress.incrementProgressBy(1);
       CharSequence Text = MessLabel.getText();
       String PageStr = " - " + context.getResources().getString(R.string.page) + " ";
       int Idx = Text.toString().indexOf(PageStr);
       if(Idx == -1)
    	   MessLabel.setText(Text + PageStr + progress[0] + "/" + progress[1] + " ");
       else
    	   MessLabel.setText(Text.toString().substring(0, Idx) + PageStr + progress[0] + "/" + progress[1] + " ");
    }
   
    @Override
    protected void onPostExecute(Long result) { 	
    	SetLabel(context.getResources().getString(R.string.no_res) + " " + context.ResList.size());
    }
    
    /**
     * One result for each matching sentence piece; PageNo and BookInfo say where the piece came
     * from.
     */
    class SearchResultClass {
    	BookInfoClass BookInfo;
    	int PageNo;
    	int Pos;
    	int Len;
    	String ResLine;
    }
}
