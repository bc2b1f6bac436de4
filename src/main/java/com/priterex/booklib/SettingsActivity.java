/*
 * Lets the user pick a typeface, a text size and a weight from three radio groups, with the
 * initial checks taken from GlobalApp's saved settings. Every change in any group, and the end of
 * onCreate, goes through UpdateFonts. UpdateFonts builds one typeface from the weight and face
 * choices and draws the size and weight options and the section titles in it. It then writes the
 * three checked ids to private preferences and hands them to GlobalApp.Set, so each change is
 * saved at once with no separate save step.
 */
package com.priterex.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SettingsActivity extends MyActivity {

	private RadioGroup FontList, SizeList, BoldList;
	View SettingsView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_page);
		FontList = (RadioGroup) findViewById(R.id.font_list);
		SizeList = (RadioGroup) findViewById(R.id.size_list);
		BoldList = (RadioGroup) findViewById(R.id.bold_list);
    	final GlobalApp GApp = (GlobalApp) getApplication();
    	// The saved settings are filled in before the CurFontId, CurSizeId and CurBoldId fields
    	// are read by the checks below.
    	GApp.FillSavedSettings();
    	FontList.check(GApp.CurFontId);
    	SizeList.check(GApp.CurSizeId);
    	BoldList.check(GApp.CurBoldId);
		

		((RadioButton)FontList.findViewById(R.id.mitra)).setTypeface(GApp.MitraB);
		((RadioButton)FontList.findViewById(R.id.zar)).setTypeface(GApp.ZarB);
		((RadioButton)FontList.findViewById(R.id.traffic)).setTypeface(GApp.TrafficB);
    	// The listeners are attached only after the initial checks, so loading the saved ids does
    	// not call UpdateFonts once per group.
    	FontList.setOnCheckedChangeListener(
	            new RadioGroup.OnCheckedChangeListener() {
	                @Override
	                public void onCheckedChanged(RadioGroup group,
	                                             	int checkedId) {
						UpdateFonts(GApp);
	                } 
	            }
    	);
    	
		((RadioButton)SizeList.findViewById(R.id.small)).setTextSize(19);
		((RadioButton)SizeList.findViewById(R.id.medium)).setTextSize(23);
		((RadioButton)SizeList.findViewById(R.id.large)).setTextSize(27);
    	SizeList.setOnCheckedChangeListener(
	            new RadioGroup.OnCheckedChangeListener() {
	                @Override
	                public void onCheckedChanged(RadioGroup group,
	                                             	int checkedId) {
						UpdateFonts(GApp);
	                } 
	            }
    	);
    	
    	BoldList.setOnCheckedChangeListener(
	            new RadioGroup.OnCheckedChangeListener() {
	                @Override
	                public void onCheckedChanged(RadioGroup group,
	                                             	int checkedId) {
						UpdateFonts(GApp);
	                } 
	            }
    	);
		

    	// The initial checks fired no listener, so this call applies the loaded style once and
    	// also writes it straight back to preferences.
    	UpdateFonts(GApp);
	}

	/**
	 * Reads all three groups' current checks on each call, so it does not matter which group
	 * changed.
	 */
	void UpdateFonts(GlobalApp GApp)
	{
		// GetFont takes the weight id first and then the face id.
		Typeface TheFont = GApp.GetFont(BoldList.getCheckedRadioButtonId(), FontList.getCheckedRadioButtonId());
		((RadioButton)SizeList.findViewById(R.id.small)).setTypeface(TheFont);
		((RadioButton)SizeList.findViewById(R.id.medium)).setTypeface(TheFont);
		((RadioButton)SizeList.findViewById(R.id.large)).setTypeface(TheFont);
		((RadioButton)BoldList.findViewById(R.id.regular)).setTypeface(TheFont);
		((RadioButton)BoldList.findViewById(R.id.bold)).setTypeface(TheFont);
		
    	((TextView)findViewById(R.id.font_title)).setTypeface(TheFont);
    	((TextView)findViewById(R.id.size_title)).setTypeface(TheFont);
    	((TextView)findViewById(R.id.bold_title)).setTypeface(TheFont);
    	((TextView)findViewById(R.id.font_title)).setTextSize(19);
    	((TextView)findViewById(R.id.size_title)).setTextSize(19);
    	((TextView)findViewById(R.id.bold_title)).setTextSize(19);

       	// The values stored are the checked buttons' view ids, not font names or point sizes.
       	SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_key), Context.MODE_PRIVATE);
       	SharedPreferences.Editor editor = preferences.edit();
       	int FontId = FontList.getCheckedRadioButtonId();
       	int FontSizeId = SizeList.getCheckedRadioButtonId();
       	int BoldId = BoldList.getCheckedRadioButtonId();
       	
       	editor.putInt("FontFace", FontId);
       	editor.putInt("FontSize", FontSizeId);
       	editor.putInt("FontBold", BoldId);
       	// commit writes the preferences synchronously on the UI thread.
       	editor.commit();

       	// The argument order here is weight, face, size, which differs from the order of the
       	// preference keys above.
       	GApp.Set(BoldId, FontId, FontSizeId);

	}

}
