package com.priterex.booklib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {


	public MyTextView(Context context) {

		super(context);
		// Instance field initializers run right after super(), so MitraFontface is already loaded
		// here. A setText call made from inside the TextView constructor runs before this line and
		// gets the default font.
		setTypeface(MitraFontface); // set font
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(MitraFontface); // set font
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(MitraFontface); // set font
	}

	//Font used by every text view of the app
	Typeface MitraFontface = Typeface.createFromAsset(getContext().getAssets(), "All/MITRB.TTF");
 
 	public void setText(CharSequence Str, BufferType type) {
		
		// SetNum2Far returns a plain String, so converting a spanned builder would drop its spans.
		if (Str.getClass().getName().indexOf("SpannableStringBuilder") == -1)			// formatted strings are passed through unchanged
			super.setText(SetNum2Far(Str), type);
		else
			super.setText(Str, type);
		 
	}
	
	/**
	 * Characters between '<' and '>' are copied unchanged, so digits in tag names and attributes
	 * stay ASCII.
	 */
	public static String SetNum2Far(CharSequence Str)				// Convert English Numbers in Text to Farsi, skipping HTML tags
	{
		
		String Res = "";
		boolean InTag=false;
		
		for (int i = 0; i < Str.length(); i++) {
			
			if (Str.charAt(i) == '<')
				InTag=true;
			if (Str.charAt(i) == '>')
				InTag=false;
			
			// Each ASCII digit maps to an Extended Arabic-Indic digit at the same offset from
			// U+06F0. For example, '3' is 51, and 51 + 1776 - 48 = 1779 (U+06F3).
			if ((Str.charAt(i) <= '9' && Str.charAt(i) >= '0') && !InTag)
				Res += (char) (Str.charAt(i) + 1776 - '0');
			else
				Res += Str.charAt(i);
		}
		return Res;
	}
	
	
}
