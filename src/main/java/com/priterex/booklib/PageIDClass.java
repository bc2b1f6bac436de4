/*
 * Parses one page index record of the form <page no>^<position>#<length>, with an optional "@"
 * flag suffix, into the page's number, position, length and content flags.
 */
package com.priterex.booklib;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageIDClass implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int BookID;

	public String PageTitle;

	public int PageNo;

	public int PagePos;

	public int PageLen;
	
	public boolean HasAudio = false;
	
	public boolean HasVideo = false;

	public boolean HasText = true;

	public PageIDClass(int BookID, String Rec)
	{
		// E.g. "12^340#56@101" gives PageNo 12, PagePos 340, PageLen 56, with text and video on
		// and audio off; a record that does not match fully leaves every field at its default,
		// BookID included.
		Pattern P = Pattern.compile("(\\d+)\\^(\\d+)#(\\d+)(@\\d+)?");
        Matcher M = P.matcher(Rec);

        if (M.matches())
        {
        	PageNo = Integer.parseInt(M.group(1));
            PagePos = Integer.parseInt(M.group(2));
            PageLen = Integer.parseInt(M.group(3));
        	this.BookID = BookID;
        	
        	if (M.group(4) != null)
        	{
        		HasText = M.group(4).substring(1,2).equals("1");
        		HasAudio = M.group(4).substring(2,3).equals("1");
        		HasVideo = M.group(4).substring(3,4).equals("1");
        	}
    	}
	}
}
