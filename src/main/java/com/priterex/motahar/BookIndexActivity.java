package com.priterex.motahar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Shows one book's table of contents, taken from its slice of toc.txt, and opens the page of the
 * chosen entry.
 */
public class BookIndexActivity extends Activity {
	ArrayList<TocIDClass> TocIDs = new ArrayList<TocIDClass>();
	ArrayList<String> IndexList = new ArrayList<String>();
	ArrayAdapter<TocIDClass> MyListAdapter;
	BookInfoClass BookInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_list_view);

		try {
			BookInfo = new BookInfoClass(getIntent().getStringExtra("BookInfo"));
			
			setTitle(BookInfo.Title + " - " + getResources().getString(R.string.toc_page));

			// Read TOC from text file and store index position
			InputStreamReader	IS = new InputStreamReader(getAssets().open("All/toc.txt"), "windows-1256");
			// This skips characters, not bytes. windows-1256 maps each byte to one character, so
			// TocPos also works as a byte offset.
			IS.skip(BookInfo.TocPos);
			BufferedReader TheReader = new BufferedReader(IS);
			int TocLen = 0;
			String Line;
			while((Line = TheReader.readLine())!= null && (TocLen < BookInfo.TocLen)){
				TocIDClass TocID = new TocIDClass(Line);
				TocIDs.add(TocID);
				IndexList.add(TocID.Title);
				// Each line is taken to end in a two-character CRLF, so "Intro#5" adds 9. The
				// limit is checked after a line is read, so the first line past TocLen is read and
				// then dropped.
				TocLen += Line.length() + 2;
			}

			// Close the input stream
			TheReader.close();
			IS.close();


			// Convert TocIDs to an Array; the list shows each entry's Title
			final TocIDClass[] items = TocIDs.toArray(new TocIDClass[TocIDs.size()]);

			// Init and set ListView ListAdapter
			ListView MainList = (ListView) findViewById(R.id.Main_index_listView);
			MyListAdapter = new ArrayAdapter<TocIDClass>(this, R.layout.book_index_item, R.id.index_title, items){
				public View getView(int position, View view, ViewGroup viewGroup) {
					View v = super.getView(position, view, viewGroup);
					TextView ThePage = (TextView) v.findViewById(R.id.index_page);
					// The adapter holds the entries themselves, so two equal titles keep their own
					// pages.
					int RealPos = TocIDs.indexOf(MyListAdapter.getItem(position));
					ThePage.setText(String.valueOf(TocIDs.get(RealPos).PageNo));
					return v;
				}
			};

			MainList.setAdapter(MyListAdapter);
			MainList.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> l, View v, int position, long id) {

							// Real position is different for filtered lists
							int RealPos = TocIDs.indexOf(MyListAdapter.getItem(position));

							Intent intent = new Intent(BookIndexActivity.this, PageViewActivity.class);
							intent.putExtra("BookInfo", BookInfo.InfoStr);
							intent.putExtra("PageNo", String.valueOf(TocIDs.get(RealPos).PageNo));
							startActivity(intent);
						}
					});

			final EditText ET = (EditText) findViewById(R.id.SearchEditText);
			ET.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					MyListAdapter.getFilter().filter(s);
				}
			});

			// Clear search text on focus change
			ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean focused) {
					// This runs when the box gains focus and when it loses it. Clearing the text
					// also resets the list filter through onTextChanged.
					ET.setText("");
					ET.setTextColor(Color.BLACK);
				}});


			MainList.requestFocus();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onSearchRequested()
	{
		final EditText ET = (EditText) findViewById(R.id.SearchEditText);
		ET.requestFocus();

		return true;
	}

	// Internal class for Table Of Content item
	class TocIDClass{
		public String Title;
		public int PageNo;

		public TocIDClass(String Rec){
			// The line is split at the first '#': "Intro#5" gives Title "Intro" and PageNo 5. A
			// line with no '#', or a page that is empty or not a number, gives PageNo -1.
			int Idx = Rec.indexOf('#');
			if (Idx != -1){
				try {PageNo = Integer.parseInt(Rec.substring(Idx + 1));}
				catch (NumberFormatException e) {PageNo = -1;}
				Title = Rec.substring(0, Idx);
			}
			else{
				PageNo = -1;
				Title = "-1";
			}
		}

		// The list shows and filters the entries by this text.
		public String toString(){
			return Title;
		}
	}

}
