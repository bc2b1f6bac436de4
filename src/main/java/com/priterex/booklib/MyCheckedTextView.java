/*
 * A CheckedTextView that uses a font from the app assets and shows digits outside <...> tags in
 * Extended Arabic-Indic form; each constructor applies the font and setText converts plain text.
 */
package com.priterex.booklib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.TextView;

public class MyCheckedTextView extends CheckedTextView {

	Typeface MitraFontface = Typeface.createFromAsset(getContext().getAssets(), "All/MITRB.TTF");
	
	public MyCheckedTextView(Context context) {
		super(context);
		this.setTypeface(MitraFontface);
	}

	public MyCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeface(MitraFontface);
	}

	public MyCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeface(MitraFontface);
	}

	// Automatically convert 1234567890 to equivalent Farsi characters
	public void setText(CharSequence text, TextView.BufferType type) {
		// Plain text is replaced by the new String from SetNum2Far, while a SpannableStringBuilder
		// skips that step and so keeps its spans.
		if (text.getClass().getName().indexOf("SpannableStringBuilder")==-1)
			super.setText(SetNum2Far(text), type);
		else
			super.setText(text, type);
	}

	public static String SetNum2Far(CharSequence Str){
		String Res = "";
		boolean InTag = false;
		for (int i = 0; i < Str.length(); i++) {
			// A '<' with no later '>' leaves every digit after it unchanged, and empty input
			// returns an empty string.
			if (Str.charAt(i) == '<')
				InTag = true;
			if (Str.charAt(i) == '>')
				InTag = false;
			if (Str.charAt(i) <= '9' && Str.charAt(i) >= '0' && InTag == false)
				Res += (char)(Str.charAt(i) + '۰' - '0');
			else
				Res += Str.charAt(i);
		}
		return Res;
	}
}
