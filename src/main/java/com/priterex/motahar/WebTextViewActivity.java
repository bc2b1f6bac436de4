/*
 * Shows an HTML asset, named by the "Url" extra, as styled text in a TextView through
 * Html.fromHtml, with the optional "Title" extra as the title.
 */
package com.priterex.motahar;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class WebTextViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webtext_view);
		
		String TheTitle = getIntent().getStringExtra("Title");
		if(TheTitle != null)
			setTitle(TheTitle);
		
		String Url = getIntent().getStringExtra("Url");
		InputStream input;
		try {
			input = getAssets().open(Url);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			TextView tv = (TextView) findViewById(R.id.MyTextView1);
			// The bytes are decoded with the platform's default charset, which is UTF-8 on
			// Android; if opening fails, the TextView keeps its layout text.
			tv.setText(Html.fromHtml(new String(buffer)));
			
		} catch (IOException e) {
			e.printStackTrace();
		}				
	}
}
