/*
 * Builds a checkable list of the books from BookInfoClass.GetBookList, each row showing the book's
 * title and a cover drawable on its right, and keeps a red counter of ticked rows in a label. Tick
 * state is never copied into fields; GetCheckedCount and GetCheckedArray read it from the ListView
 * each time. TextChanged records whether the edit box holds real user text rather than the
 * search_phrase placeholder. The search button checks the query first, then the selection, and
 * only then starts SearchActivity. The three lists must be filled before the adapter is built,
 * because getView indexes ImageList.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lets the user tick books and enter a query, then opens SearchActivity with the query and the
 * BookInfo of each ticked book. AddressList, IndexList and ImageList are parallel: index i in each
 * refers to the same book.
 */
public class SearchBookIndexActivity extends Activity {
	/**
	 * Replaced as a whole by the result of GetBookList in onCreate; its order fixes the list
	 * position of every book.
	 */
	ArrayList<BookInfoClass> AddressList = new ArrayList<BookInfoClass>();
	ArrayList<Drawable> ImageList = new ArrayList<Drawable>();
	ArrayList<String> IndexList = new ArrayList<String>();
	/**
	 * Its own getView refers back to this field, so the field must be assigned before the list
	 * draws any row.
	 */
	ArrayAdapter<String> MyListAdapter;
	MyTextView ltv;
	MyEditText ET;
	/**
	 * Stays false while the edit box shows the placeholder phrase; the search button refuses to
	 * search until it is true.
	 */
	boolean TextChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_book_list_view);
		
		ListView MainList = (ListView) findViewById(R.id.Main_index_listView);
		
		setTitle(getResources().getString(R.string.Search));

		ltv = (MyTextView) findViewById(R.id.SelLB);
		// The label text, search_nobook plus the count in red HTML, is rebuilt the same way after
		// a row click and after select-all.
		ltv.setText((Html.fromHtml(getResources().getString(R.string.search_nobook) + "<font color=red>" + MyTextView.SetNum2Far(GetCheckedCount() + "") + "</font>")));
		
		MyTextView tv = (MyTextView) findViewById(R.id.SelAllLB);
		// Tapping the label only toggles the checkbox; the checkbox's own listener then ticks the
		// rows and refreshes the count.
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				CheckBox cb = (CheckBox) findViewById(R.id.SelAllCB);
				cb.toggle();
			}
		});

		AddressList = new BookInfoClass().GetBookList(this);

		for (BookInfoClass BookInfo : AddressList) {
			IndexList.add(BookInfo.Title);
			Drawable DR;
			try {
				// The cover is looked up by BookID under img. setCompoundDrawables draws using
				// the drawable's bounds, so bounds must be set here: 75x106 for a cover, or a
				// 75x75 square for the launcher icon when no cover exists.
				InputStream IS = getAssets().open("img/" + BookInfo.getBookID() + ".jpg");
				DR = Drawable.createFromStream(IS, null);
				IS.close();
	            DR.setBounds( 0, 0, 75, 106 );
			}
			catch(IOException e) {
				DR = getResources().getDrawable(R.drawable.ic_launcher); 
	            DR.setBounds( 0, 0, 75, 75 );
			}
			ImageList.add(DR);
		}		

		// The adapter gets a fixed array of the titles, in the same order as AddressList.
		String[] items = IndexList.toArray(new String[IndexList.size()]);
		MyListAdapter = new ArrayAdapter<String>(this, R.layout.search_book_list_item, items) {
		public View getView(int position, View view, ViewGroup viewGroup) {
	            View v = super.getView(position, view, viewGroup);
	            MyCheckedTextView Title = ((MyCheckedTextView)v.findViewById(R.id.book_list_title));
	            
	            // The row's title is looked up in IndexList to find its cover. If two books share
	            // a title, indexOf returns the first, so both rows show the first book's drawable.
	            int RealPos = IndexList.indexOf(MyListAdapter.getItem(position));
	            
            	Title.setCompoundDrawables( null, null, ImageList.get(RealPos), null );
	            
	            return v;
			}
		};
		
		MainList.setAdapter(MyListAdapter);

		MainList.requestFocus();
		
		// The ListView itself toggles a row's tick state, so this listener only refreshes the
		// counter.
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View view, int position, long id) {
				ltv.setText((Html.fromHtml(getResources().getString(R.string.search_nobook) + "<font color=red>" + MyTextView.SetNum2Far(GetCheckedCount() + "") + "</font>")));	
			}
		});
		
		CheckBox cb = (CheckBox) findViewById(R.id.SelAllCB);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean state) {
				ListView MainList = (ListView) findViewById(R.id.Main_index_listView);
				// setItemChecked does not call the item click listener, so the label is refreshed
				// explicitly just below.
				for(int i=0; i<IndexList.size(); i++)
					MainList.setItemChecked(i, state);

				ltv.setText((Html.fromHtml(getResources().getString(R.string.search_nobook) + "<font color=red>" + MyTextView.SetNum2Far(GetCheckedCount() + "") + "</font>")));	
			}
		});
		
		ET = (MyEditText) findViewById(R.id.SearchEditText);
		// Runs on both gaining and losing focus. Either way, if the box still holds the
		// placeholder phrase it is emptied and switched to black text.
		ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean focused) {
				String EText = ET.getText().toString();
				String ResStr = getResources().getString(R.string.search_phrase);
				if(EText.equals(ResStr)){
					ET.setText("");	
					ET.setTextColor(Color.BLACK);
					TextChanged = true;
				}
			}
		});

		// A query saved under "SearchQuery" in the preferences named by app_key is shown in black and
		// counted as user text, so it can be searched without retyping.
		String LastQuery = getSharedPreferences(getResources().getString(R.string.app_key), MODE_PRIVATE).getString("SearchQuery", "");
		if(!(LastQuery == "")) {
			ET.setTextColor(Color.BLACK);
			ET.setText(LastQuery);
			TextChanged = true;
		}
		
		MyButton SBtn = (MyButton) findViewById(R.id.SearchBtn);
		SBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String Query = ET.getText().toString();
				// Whitespace-only text such as "  " trims to "" and is refused, and so is any text
				// while the placeholder is still in place.
				if(Query.trim().equals("") || !TextChanged) {
					new AlertDialog.Builder(SearchBookIndexActivity.this).setTitle(R.string.alert).setMessage(R.string.search_noquery).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					}).show();					
					return;
				}
				if(GetCheckedCount() == 0) {
					new AlertDialog.Builder(SearchBookIndexActivity.this).setTitle(R.string.alert).setMessage(R.string.search_nobooksel).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					}).show();					
					return;
				}
				
				Intent ContentIntent = new Intent(SearchBookIndexActivity.this, SearchActivity.class);
				ContentIntent.putExtra("query",Query);        
				Bundle appData = new Bundle();
				// The ticked books go inside a nested Bundle under "app_data"; putSerializable
				// needs the list and every BookInfoClass in it to be serializable.
				appData.putSerializable("BookInfoArray", GetCheckedArray());
				ContentIntent.putExtra("app_data", appData);				
				SearchBookIndexActivity.this.startActivity(ContentIntent);		
			}
		});
	}
	
    /**
     * The search key moves focus to the query box instead of opening the system search; returning
     * true reports the request as handled.
     */
    public boolean onSearchRequested() {
        EditText ET = (EditText) findViewById(R.id.SearchEditText);
        ET.requestFocus();
        return true;
    }

    int GetCheckedCount() {
    	int Cnt=0;
		ListView MainList = (ListView) findViewById(R.id.Main_index_listView);
    	// This array can keep false entries for rows that were ticked and then unticked, so each
    	// value is tested instead of taking its size. With rows 0 and 2 ticked and then row 2
    	// unticked, size() is 2 but the count is 1.
    	SparseBooleanArray checkedItems = MainList.getCheckedItemPositions();
    	for(int i=0; i<checkedItems.size(); i++) {
    		if(checkedItems.valueAt(i)) Cnt++;
    	}
    	
    	return Cnt;
    }

    ArrayList<BookInfoClass> GetCheckedArray() {
    	ArrayList<BookInfoClass> ChkList = new ArrayList<BookInfoClass>();
		ListView MainList = (ListView) findViewById(R.id.Main_index_listView);
    	SparseBooleanArray checkedItems = MainList.getCheckedItemPositions();
    	for(int i=0; i<checkedItems.size(); i++) {
    		// keyAt gives the row position, and row positions match AddressList indexes. The
    		// result is therefore in ascending list order.
    		if(checkedItems.valueAt(i)) ChkList.add(AddressList.get(checkedItems.keyAt(i)));
    	}
    	return ChkList;
    }
}
