package com.priterex.motahar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReadActivity extends FragmentActivity {

	ArrayList<String> AddressList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_view);
		
		setTitle( getResources().getString(R.string.title_activity_start));
		
		Resources Res = getResources();
		
		// The order of the items must match ResIDs and the positions checked in onItemClick: 0 all
		// pages, 1 seir, 2 go to part, 3 last read.
		String [] items  = new String[] {  Res.getString(R.string.toc_all_page), Res.getString(R.string.toc_seir), Res.getString(R.string.gotopart), Res.getString(R.string.lastread)};  
		
		ListView LV = (ListView) findViewById(android.R.id.list);

		
		LV.setAdapter(new ArrayAdapter<String>(this, R.layout.main_page_item, R.id.item_title, items){
			
			int [] ResIDs = new int[] {R.drawable.list, R.drawable.list, R.drawable.gotob, R.drawable.lastread};
			
			public View getView(int position, View convertView, ViewGroup parent) {

				//Add Image By Drawable Specification
				Drawable DR = getResources().getDrawable(ResIDs[position] ); 
				 
				// setCompoundDrawables uses the drawable's own bounds, so without these the icon
				// would have no size. The size is 128x128 pixels.
				DR.setBounds(0, 0, 128, 128);
				
				View v = super.getView(position, convertView, parent);
				
				TextView Title = (TextView) v.findViewById(R.id.item_title);
				
				// The icon goes on the right side of the title.
				Title.setCompoundDrawables(null , null, DR, null);
				
				
				return v;
			}
		});
		
		LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {

				if (position == 0 || position==1)
				{
					Intent intent = new Intent(ReadActivity.this, MainIndexActivity.class);
					
					// ListType carries the string resource id, not its text.
					if (position==0) intent.putExtra("ListType",R.string.toc_all_page);
					else intent.putExtra("ListType",R.string.toc_seir);
					startActivity(intent);
				}
				
				if (position == 2)
				{
					DialogFragment GoToFragment = new GotoDialog();
					
					GoToFragment.show(ReadActivity.this.getSupportFragmentManager(), ReadActivity.this.getResources().getString(R.string.gotopart));
				}
				
				if (position == 3)
				{
					
					//Open the last read page saved in shared preference
					SharedPreferences preferences = ReadActivity.this.getSharedPreferences("Motahar", 0); // 0 - for private mode
			       	
					String LastBookInfo = preferences.getString("LastBookInfo","");
			        String LastPageNo   = preferences.getString("LastPageNo","");
			        
					// PageViewActivity writes both values together whenever a page is selected
					// outside a search view.
					if (LastBookInfo != "" && LastPageNo != "")
					{
						Intent intent = new Intent(ReadActivity.this, PageViewActivity.class);
						intent.putExtra("BookInfo", LastBookInfo);	
						intent.putExtra("PageNo", LastPageNo);	
				    	startActivity(intent);
					}
				}
				
				
			}
			
		});
		
	}

	
	
}
