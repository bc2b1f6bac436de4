/*
 * Shows a button label in a font from the app assets, with ASCII digits turned into Extended
 * Arabic-Indic digits outside <...> tags.
 */
package com.priterex.booklib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

public class MyButton extends Button {

	/**
	 * Field initializers run after super() returns, so getContext() works here and the font is
	 * ready when each constructor body applies it.
	 */
	Typeface MitraFontface = Typeface.createFromAsset(getContext().getAssets(), "All/MITRB.TTF");
	
	public MyButton(Context context) {
		super(context);
		this.setTypeface(MitraFontface);
	}

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeface(MitraFontface);
	}

	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeface(MitraFontface);
	}

	// Automatically convert 1234567890 to equivalent Farsi characters
	public void setText(CharSequence text, TextView.BufferType type) {
		// SetNum2Far returns a plain String, so styled SpannableStringBuilder text goes on
		// unchanged to keep its spans.
		if (text.getClass().getName().indexOf("SpannableStringBuilder")==-1)
			super.setText(SetNum2Far(text), type);
		else
			super.setText(text, type);
	}

	public static String SetNum2Far(CharSequence Str){
		String Res = "";
		boolean InTag = false;
		for (int i = 0; i < Str.length(); i++) {
			if (Str.charAt(i) == '<')
				InTag = true;
			if (Str.charAt(i) == '>')
				InTag = false;
			// Each digit outside a tag is shifted by the gap between '۰' and '0', so "<font
			// size=2>12" becomes "<font size=2>۱۲".
			if (Str.charAt(i) <= '9' && Str.charAt(i) >= '0' && InTag == false)
				Res += (char)(Str.charAt(i) + '۰' - '0');
			else
				Res += Str.charAt(i);
		}
		return Res;
	}
}
