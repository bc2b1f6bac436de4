/*
 * An EditText drawn in a font from the app assets, whose setText turns ASCII digits into Extended
 * Arabic-Indic digits outside <...> tags.
 */
package com.priterex.booklib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class MyEditText extends EditText {

	/**
	 * Initialized after the super constructor returns and before each constructor body, so
	 * getContext() is valid and the font exists when it is set.
	 */
	Typeface MitraFontface = Typeface.createFromAsset(getContext().getAssets(), "All/MITRB.TTF");
	
	public MyEditText(Context context) {
		super(context);
		this.setTypeface(MitraFontface);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeface(MitraFontface);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeface(MitraFontface);
	}

	// Automatically convert 1234567890 to equivalent Farsi characters
	public void setText(CharSequence text, TextView.BufferType type) {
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
			// A matched digit is offset by '۰' minus '0', so "page 3" becomes "page ۳".
			if (Str.charAt(i) <= '9' && Str.charAt(i) >= '0' && InTag == false)
				Res += (char)(Str.charAt(i) + '۰' - '0');
			else
				Res += Str.charAt(i);
		}
		return Res;
	}
}
