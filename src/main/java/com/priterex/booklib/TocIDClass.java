/*
 * Turns one table-of-contents record into a title, a page number, content flags and a size, and
 * strips leading markers from a title for display. If a record does not match the pattern, every
 * field keeps its default.
 */
package com.priterex.booklib;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TocIDClass implements Serializable 
{
	static final int MaxLevels = 12;
	private static final long serialVersionUID = 1;
	String Title;
	int PageNo;
	int LineNo;
	int LevelNo;
	boolean HasAudio = false;
	boolean HasVideo = false;
	boolean HasText = true;
	boolean HasApp = false;
	float Size = 0;
	public TocIDClass (String Rec)
	{
		Pattern P = Pattern.compile("(.+)#(\\d*)(@\\d+)?(@.+)?");
	    Matcher M = P.matcher(Rec);
	    if (M.matches())
	    {
	        Title = M.group(1);
	        // An empty page part makes parseInt throw, so PageNo becomes -1.
	        try {PageNo = Integer.parseInt(M.group(2));}
	        catch (Exception e){PageNo = -1;}
	        // Group 3 holds '@' and then one digit per flag: text, audio, video, and app when a
	        // fourth digit is present.
	        if (M.group(3) != null)
	        {
	        	HasText = M.group(3).substring(1, 2).equals("1");
	        	HasAudio = M.group(3).substring(2, 3).equals("1");
	        	HasVideo = M.group(3).substring(3, 4).equals("1");
	        	if (M.group(3).length() == 5)
	        		HasApp = M.group(3).substring(4,5).equals("1");
	        }
	        if (M.group(4) != null)
	        	Size = Float.parseFloat(M.group(4).substring(1));
	    }
	}
	
	/**
	 * For example, "3-1) Intro" keeps "1) Intro" after the dash, then drops up to the ')' that has
	 * no '(' before it, which leaves "Intro".
	 */
	static String ClearTocItem (String Title)
	{
		int Idx = Title.indexOf('-');
		if (Idx != -1)
			Title = Title.substring(Idx + 1);
		Idx = Title.indexOf('\uFFFD');
		if (Idx != -1)
			Title = Title.substring(Idx + 1);
		Title = Title.replace('*', ' ');
		Idx = Title.indexOf(')');
		int PIdx = Title.indexOf('(');
		if ( (Idx != -1 && PIdx == -1)
				||
			 (Idx != -1 && PIdx != -1 && Idx < PIdx))
			Title = Title.substring(Idx + 1);
		return Title.trim();
	}
}
