/*
 * Lists the media kinds a book offers and opens its index for the chosen kind. The book arrives as
 * the "BookInfo" extra; its text, audio and video flags each add a label, an icon and a media type
 * to three lists kept in the same order, so a list position selects the matching entry in all
 * three.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MediaSelectActivity extends MyActivity {

	ArrayList<String> IndexList=new ArrayList<String> ();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        
        final BookInfoClass BookInfo = (BookInfoClass)
        		getIntent().getSerializableExtra( "BookInfo" );
        this.setTitle(BookInfo.Title);
        
        Resources Res = getResources();
        
		// Example: a book with text and video only gives position 0 text and position 1 video;
		// audio is skipped in all three lists.
		final ArrayList<Integer> DrawResIDs=new ArrayList<Integer>();
		final ArrayList<MediaTypes> MediaTypesArray = new ArrayList<MediaTypes>();
        if (BookInfo.HasText){
        	IndexList.add(Res.getString(R.string.text));
        	DrawResIDs.add(R.drawable.index);
        	MediaTypesArray.add(MediaTypes.TEXT);
        }
        if (BookInfo.HasAudio){
        	IndexList.add(Res.getString(R.string.audio));
        	DrawResIDs.add(R.drawable.audio);
        	MediaTypesArray.add(MediaTypes.AUDIO);
        }
        if (BookInfo.HasVideo){
        	IndexList.add(Res.getString(R.string.video));
        	DrawResIDs.add(R.drawable.video);
        	MediaTypesArray.add(MediaTypes.VIDEO);
        }
        ListView MainList=(ListView)findViewById(android.R.id.list);
        ArrayAdapter<String> MyListAdapter=new ArrayAdapter<String>(
        		this,R.layout.list_view_item,R.id.item_title,IndexList){
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						final int DrawResID = DrawResIDs.get(position);
						final Drawable DR=getResources().getDrawable(DrawResID);
						// Each row gets its icon sized 128 by 128 pixels at the right end of the
						// title.
						DR.setBounds(0, 0, 128, 128);
						View v=super.getView(position, convertView, parent);
						TextView Title = (TextView) v.findViewById(R.id.item_title);
						Title.setCompoundDrawables(null, null, DR, null);
						return v;
					}
				};

				MainList.setAdapter(MyListAdapter);
				MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> l, View v, int position,
							long id) {
						Intent intent = new Intent(MediaSelectActivity.this,BookIndexActivity.class);
						// The index activity receives the media type, the book and a title made of
						// the book title, a slash and the chosen label.
						intent.putExtra("TocMediaType", MediaTypesArray.get(position));
						intent.putExtra("BookInfo", BookInfo);
						intent.putExtra("TocTitle", BookInfo.Title +" / " 
						+ IndexList.get(position));
						startActivity(intent);
					}
				});
    }
}
