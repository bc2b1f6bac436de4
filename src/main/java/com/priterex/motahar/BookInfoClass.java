/*
 * Parses one '#'-separated book record into a title and eight integer fields, and loads all such
 * records from a windows-1256 asset file chosen by the calling activity's ListType extra.
 */
package com.priterex.motahar;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookInfoClass {
	public String Title = "";
	public int BookID, Min, Max, PagePos, IdxPos, IdxLen, TocPos, TocLen;
	public String InfoStr = "";


	/**
	 * A null record leaves every field at its default; a record that fails the pattern keeps
	 * InfoStr, but Title stays "" and the numbers stay 0.
	 */
	public BookInfoClass(String Rec) {
		if (Rec != null){
			InfoStr = Rec;
			// matches() forces exactly eight numeric groups at the end, so the lazy title can hold
			// '#': "A#B#3#1#9#0#5#20#7#4" gives Title "A#B", BookID 3, Min 1, Max 9. A digit run
			// too large for int makes parseInt throw NumberFormatException.
			Pattern P = Pattern.compile("(.+?)#(\\d+)#(\\d+)#(\\d+)#(\\d+)#(\\d+)#(\\d+)#(\\d+)#(\\d+)");
			Matcher M = P.matcher(InfoStr);
			if (M.matches()){
				Title = M.group(1);
				BookID = Integer.parseInt(M.group(2));
				Min = Integer.parseInt(M.group(3));
				Max = Integer.parseInt(M.group(4));
				PagePos = Integer.parseInt(M.group(5));
				IdxPos = Integer.parseInt(M.group(6));
				IdxLen = Integer.parseInt(M.group(7));
				TocPos = Integer.parseInt(M.group(8));
				TocLen = Integer.parseInt(M.group(9));
			}
		}
	}

	public static ArrayList<BookInfoClass> GetBookList(Activity context){

		int ListType = context.getIntent().getIntExtra("ListType", R.string.toc_all_page);
		try {

			InputStreamReader IS;
			// Only toc_seir reads seir.txt; any other value, or a missing extra, reads index.txt.
			if (ListType == R.string.toc_seir)
				IS = new InputStreamReader(context.getAssets().open("All/seir.txt"), "windows-1256");
			else
				IS = new InputStreamReader(context.getAssets().open("All/index.txt"), "windows-1256");
			BufferedReader TheReader = new BufferedReader(IS);
			ArrayList<BookInfoClass> list = new ArrayList<BookInfoClass>();
			String Line;
			while((Line = TheReader.readLine()) != null){
				// Read TOC from text line and parse it
				BookInfoClass BookInfo = new BookInfoClass(Line);
				// Every line becomes an entry, even one the pattern rejects.
				list.add(BookInfo);
			}

			// Close the input stream
			TheReader.close();
			IS.close();
			
			return list;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when opening or reading fails, so callers get null.
		return null;
	}

}
