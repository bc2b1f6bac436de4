/*
 * Shows a start menu of six text rows, each with an icon to its right, and acts on a tap by row
 * position: reading, searching, three HTML pages shown in WebPageViewActivity, or closing the
 * activity.
 */
package com.priterex.motahar;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.ReadActivity;
import com.priterex.booklib.SearchBookIndexActivity;

import java.util.ArrayList;

public class MainPageActivity extends ListActivity {
	ArrayList<String> AddressList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.title_activity_start));

		setContentView(R.layout.list_view);

		Resources Res = getResources();
		// Click handling depends on this order, positions 0 to 5, and so does ResIDs.
		final String [] items = {
				Res.getString(R.string.read),
				Res.getString(R.string.Search),
				Res.getString(R.string.bio),
				Res.getString(R.string.help),
				Res.getString(R.string.about),
				Res.getString(R.string.exit)
		};

		// getView adds the icon after the stock ArrayAdapter has filled in the title text.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.main_page_item, R.id.item_title, items){

			// ResIDs[i] is the icon for items[i]; bio and about share the same icon.
			int [] ResIDs = { 
					R.drawable.read, R.drawable.search, R.drawable.info,
					R.drawable.help, R.drawable.info, R.drawable.exit,
			};

			public View getView(int position, View convertView, ViewGroup parent) {
				// Bounds are needed because setCompoundDrawables uses them as given; each icon is
				// drawn at 128 by 128.
				Drawable DR = getResources().getDrawable(ResIDs[position]);
				DR.setBounds(0, 0, 128, 128);
				View v = super.getView(position, convertView, parent);
				TextView Title = (TextView) v.findViewById(R.id.item_title);
				Title.setCompoundDrawables(null, null, DR, null);
				return v;
			}

		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions 0 and 1 start activities with no extras.
		if (position == 0)
			startActivity(new Intent(this, ReadActivity.class));
		if (position == 1)
			startActivity(new Intent(this, SearchBookIndexActivity.class));
		if (position == 2){
			// WebPageViewActivity gets the asset path under "Url" and the title under "Title";
			// rows 3 and 4 differ only in those two values.
			Intent ContentIntent = new Intent(this, WebPageViewActivity.class);
			ContentIntent.putExtra("Url", "All/Bio.htm");
			ContentIntent.putExtra("Title", getResources().getString(R.string.bio));
			startActivity(ContentIntent);
		}
		if (position == 3){
			Intent ContentIntent = new Intent(this, WebPageViewActivity.class);
			ContentIntent.putExtra("Url", "All/help.htm");
			ContentIntent.putExtra("Title", getResources().getString(R.string.help));
			startActivity(ContentIntent);
		}
		if (position == 4){
			Intent ContentIntent = new Intent(this, WebPageViewActivity.class);
			ContentIntent.putExtra("Url", "All/about.htm");
			ContentIntent.putExtra("Title", getResources().getString(R.string.about));
			startActivity(ContentIntent);
		}
		// The last row closes this screen through finish().
		if (position == 5)
			finish();
	}

}
