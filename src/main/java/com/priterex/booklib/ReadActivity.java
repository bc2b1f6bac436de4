/*
 * Shows the five reading options as a list, each with an icon drawn beside its title. A tap opens
 * the all-pages index, the seir book index, the go-to-part dialog, or the saved last-read or
 * bookmark list.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReadActivity extends MyActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_view);
		
		setTitle( getResources().getString(R.string.read));
		
		Resources Res = getResources();
		
		// The order of the items must match ResIDs and the positions checked in onItemClick: 0 all
		// pages, 1 seir, 2 go to part, 3 last read, 4 bookmarks.
		String [] items  = new String[] {  Res.getString(R.string.toc_all_page), Res.getString(R.string.toc_seir), Res.getString(R.string.gotopart), Res.getString(R.string.lastread), Res.getString(R.string.toc_bookmark)};  
		
		ListView LV = (ListView) findViewById(android.R.id.list);

		
		LV.setAdapter(new ArrayAdapter<String>(this, R.layout.list_view_item, R.id.item_title, items){
			
			// Icons in the same order as items, looked up by list position, so both arrays must
			// keep five entries. The first two options share one icon.
			int [] ResIDs = new int[] {R.drawable.list, R.drawable.list, R.drawable.gotob, R.drawable.lastread, R.drawable.bookmark};
			
			public View getView(int position, View convertView, ViewGroup parent) {

				//Add Image By Drawable Specification
				Drawable DR = getResources().getDrawable(ResIDs[position] ); 
				 
				// setCompoundDrawables draws a drawable at its own bounds, so without this 128 by
				// 128 size the icon would not show.
				DR.setBounds(0, 0, 128, 128);
				
				View v = super.getView(position, convertView, parent);
				
				TextView Title = (TextView) v.findViewById(R.id.item_title);
				
				// The arguments are left, top, right and bottom, so the icon sits to the right of
				// the title.
				Title.setCompoundDrawables(null , null, DR, null);
				
				
				return v;
			}
		});
		
		LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {

				if (position == 0)
				{
					Intent intent = new Intent(ReadActivity.this, MainIndexActivity.class);
					
					intent.putExtra("ListType",R.string.toc_all_page);
					startActivity(intent);
				}
				
				if (position == 1)
				{
					Intent intent = new Intent(ReadActivity.this, BookIndexActivity.class);
					// The seir index is built from the page file "pageseir.db", and
					// MediaTypes.SEIR tells BookIndexActivity which kind of table of contents to
					// show.
					intent.putExtra("BookInfo", new BookInfoClass().FromPageFile(ReadActivity.this, "pageseir.db"));
					intent.putExtra("TocMediaType", MediaTypes.SEIR);
					startActivity(intent);
				}
				
				if (position == 2)
				{
					DialogFragment GoToFragment = new GotoDialog();
					
					// The localized go-to-part text doubles as the fragment tag.
					GoToFragment.show(ReadActivity.this.getSupportFragmentManager(), ReadActivity.this.getResources().getString(R.string.gotopart));
				}
				
				if (position == 3 || position == 4)
				{
					// Opened only when the saved list is not empty.
					ArrayList<BookInfoClass> AddressList = BookInfoClass.GetSharedBookList(ReadActivity.this, position == 3 ? "Last" : "Mark", position == 4);
					if (AddressList.size() > 0)
					{
						Intent intent = new Intent(ReadActivity.this, MainIndexActivity.class);
						// ListType tells MainIndexActivity which saved list it is showing.
						intent.putExtra("ListType", position == 3 ? R.string.lastread : R.string.toc_bookmark);
						intent.putExtra("AddressList", AddressList);
				    	startActivity(intent);
					}
				}
				
				
			}
			
		});
		
	}

	
	
}
