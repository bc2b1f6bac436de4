/*
 * Finds a page's offset and length in the page.idx asset, then reads that many characters from the
 * book's own page file and passes them through MyTextView.SetNum2Far.
 */
package com.priterex.motahar;

import android.app.Activity;

import com.priterex.booklib.MyTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BookPageClass {

	static String GetPageStr(Activity context, int BookID, int PageNo, int IdxPos, int IdxLen) throws IOException{

		InputStreamReader IS = new InputStreamReader(context.getAssets().open("All/page.idx"), "windows-1256");
		IS.skip(IdxPos);
		BufferedReader TheReader = new BufferedReader(IS);
		int TotalIdxLen = 0;
		String Line;
		String PagePos = "0";
		String PageLen = "0";
		while (((Line = TheReader.readLine()) != null) && (TotalIdxLen < IdxLen)){
			// Lines look like "12^3400#800", meaning offset 3400 and length 800; the '^' keeps
			// page 1 from matching a line for page 12.
			if (Line.indexOf(PageNo + "^") == 0){
				PageLen = Line.substring(Line.indexOf('#')+1);
				Line = Line.substring(0, Line.indexOf('#'));
				PagePos = Line.substring(Line.indexOf('^')+1);
				break;
			}
			// Counts two line-end characters per line; the scan stops once IdxLen characters of
			// index are passed.
			TotalIdxLen += Line.length() + 2;
		}

		IS.close();

		// Read page from text file
		char [] Buff = new char[Integer.parseInt(PageLen)];
		IS = new InputStreamReader(context.getAssets().open("All/page" + BookID + ".txt"), "windows-1256");
		IS.skip(Long.parseLong(PagePos));
		IS.read(Buff, 0, Integer.parseInt(PageLen));
		IS.close();
		return MyTextView.SetNum2Far(new String(Buff));

	}
}
