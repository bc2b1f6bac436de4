/*
 * Shows an HTML asset, named by the "Url" extra, in a WebView titled by the optional "Title"
 * extra. The text is passed through MyTextView.SetNum2Far first, and the initial zoom comes from
 * the saved CurScale.
 */
package com.priterex.motahar;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.priterex.booklib.MyTextView;

import java.io.IOException;
import java.io.InputStream;

public class WebPageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage_view);
		
		String TheTitle = getIntent().getStringExtra("Title");
		if(TheTitle != null)
			setTitle(TheTitle);
		
		String Url = getIntent().getStringExtra("Url");
		InputStream input;
		String PageHtml = "";
		try {
			input = getAssets().open(Url);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			PageHtml = MyTextView.SetNum2Far(new String(buffer));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		WebView browser = (WebView) findViewById(R.id.content_webview);
		// Relative links and images in the page resolve under the All folder of the assets.
		browser.loadDataWithBaseURL("file:///android_asset/All/", PageHtml, "text/html", "UTF-8", null);
		    
		float CurScale = getSharedPreferences("Motahar", MODE_PRIVATE).getFloat("CurScale", 1.5f);
		// The scale is given as a percentage; the default 1.5 gives 150.
		browser.setInitialScale((int)(CurScale*100));

	}

}
