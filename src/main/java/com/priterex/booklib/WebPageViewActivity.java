/*
 * Shows a page read from the asset named by the intent's Url extra, decoded as windows-1256. The
 * page is wrapped in GlobalApp's head and foot and loaded into a WebView with the assets folder as
 * base, so relative references resolve inside the assets.
 */
package com.priterex.booklib;

import android.os.Bundle;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WebPageViewActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webpage_view);
        String TheTitle = getIntent().getStringExtra("Title");
        if (TheTitle != null)
        	setTitle(TheTitle);
        
        String Url = getIntent().getStringExtra("Url");
        String PageHtml = "";
        try {
        	InputStreamReader IS = new InputStreamReader(getAssets().open(Url), "windows-1256");
        	BufferedReader BR = new BufferedReader(IS);
        	String Line;
        	while ( (Line = BR.readLine()) != null)
        	{
        		// Line breaks are replaced by single spaces.
        		PageHtml += Line + " ";
        	}
        	BR.close();
        	IS.close();
    		GlobalApp GApp = (GlobalApp) getApplication();
    		PageHtml = GApp.GetWebPageHead() + PageHtml + GlobalApp.GetWebPageFoot();
        } catch (IOException e) {
            e.printStackTrace();
        }
 
        final WebView browser = (WebView) findViewById(R.id.content_webview);
        browser.loadDataWithBaseURL("file:///android_asset/", PageHtml, "text/html", "UTF-8", null);
    }
}
