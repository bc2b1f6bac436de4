/*
 * Lists every book record as a title with a cover image and opens the chosen book's contents in
 * BookIndexActivity. AddressList, IndexList and ImageList are filled in step, so one index names a
 * book, its title and its image. The adapter maps a shown row back to that index by title, which
 * keeps working while the search box filters the rows. Typing filters the list, and any focus
 * change on the search box clears its text and so resets the filter.
 */
package com.priterex.motahar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainIndexActivity extends Activity {


	ArrayList<BookInfoClass> AddressList = new ArrayList<BookInfoClass>();
	ArrayList<Drawable> ImageList = new ArrayList<Drawable>();
	ArrayList<String> IndexList = new ArrayList<String>();
	ArrayAdapter<String> MyListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_list_view);
		setTitle(getResources().getString(R.string.read));
		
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
				// MyListAdapter is assigned later in onCreate; this runs only once the text
				// changes.
				MyListAdapter.getFilter().filter(s);
			}
		});
		
		// Clear search text on focus change
		ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean focused) {
					// Runs on both gaining and losing focus; clearing the text fires
					// onTextChanged, which refilters with an empty string.
					ET.setText("");
					ET.setTextColor(Color.BLACK);
			}});

		// Read index list from text file
		AddressList = BookInfoClass.GetBookList(this);
		for (BookInfoClass BookInfo : AddressList){
			
			// Read a Jpg image and put it in ImageList
			IndexList.add(BookInfo.Title);
			InputStream IS;
			Drawable DR;
			try {
				IS = getAssets().open("All/img/" + BookInfo.BookID + ".jpg");
				DR = Drawable.createFromStream(IS, null);
				IS.close();
				// setCompoundDrawables in getView draws with these bounds, so a cover shows at 75
				// by 106 and the fallback icon at 75 by 75.
				DR.setBounds(0, 0, 75, 106);
			} catch (IOException e) {
				DR=getResources().getDrawable(R.drawable.ic_launcher);
				DR.setBounds(0, 0, 75, 75);
			}
			ImageList.add(DR);
		}

		// Convert IndexList to an Array of String
		final String[] items = IndexList.toArray(new String[IndexList.size()]);

		// Init and set ListView ListAdapter
		ListView MainList = (ListView) findViewById(R.id.Main_index_listView);
		MyListAdapter = new ArrayAdapter<String>(this, R.layout.book_list_item, R.id.book_list_title, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView Title = (TextView) v.findViewById(R.id.book_list_title);
				// indexOf returns the first match, so two books with the same title both show the
				// first one's image.
				int RealPos = IndexList.indexOf(MyListAdapter.getItem(position));
				Title.setCompoundDrawables(null, null, ImageList.get(RealPos), null);
				return v;
			}
		};
		MainList.setAdapter(MyListAdapter);
		MainList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						// Real position is different for filtered lists
						int RealPos = IndexList.indexOf(MyListAdapter.getItem(position));
						Intent intent = new Intent(MainIndexActivity.this, BookIndexActivity.class);
						// BookIndexActivity rebuilds the record from this line with BookInfoClass.
						intent.putExtra("BookInfo", AddressList.get(RealPos).InfoStr);
						startActivity(intent);
					}
				});
		MainList.requestFocus();
	}

	@Override
	public boolean onSearchRequested()
	{
		final EditText ET = (EditText) findViewById(R.id.SearchEditText);
		ET.requestFocus();

		return true;
	}

}
