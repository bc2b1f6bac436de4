/*
 * A WebView with one extra int, PageNo, which is 0 until assigned; the two-argument constructor
 * lets layouts inflate it.
 */
package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of one page, remembering the page number it shows.
 */
public class MyWebView extends WebView {
	int PageNo;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
