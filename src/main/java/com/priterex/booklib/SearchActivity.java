package com.priterex.booklib;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends ListActivity {


	ArrayList<SearchClass.SearchResultClass> ResList; 
	ArrayList<BookInfoClass> BookInfoArray=null;
	int PageNo = -1;
	ListView ResultList;
	ArrayAdapter<SearchClass.SearchResultClass> ListAdapter;
	SearchClass SearchTask;
	MyButton StopBtn;
	
	MyEditText ET;
	
	@Override
    protected void onPause() {
        super.onPause();
    }
 
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		Intent intent = new Intent(this, PageViewActivity.class);
		ResList.get(position).BookInfo.BookPageNo = ResList.get(position).PageNo;
		intent.putExtra("BookInfo", ResList.get(position).BookInfo);	
		
		//Pass the Query to highlight it on the page
		String Query = SearchTask.Query;
    	intent.putExtra("Query", Query);	
		
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_view);
		findViewById(R.id.MainLayout).requestFocus();
		
		ResultList = (ListView) findViewById(android.R.id.list);
		
		//Button
		 StopBtn = (MyButton) findViewById(R.id.StopBtn);
		 StopBtn.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {

				ET = (MyEditText) findViewById(R.id.SearchEditText);
				
				// The button label doubles as state: a label of "stop" means a search is running.
				if (StopBtn.getText().equals(getResources().getString(R.string.stop) )) {
					SearchTask.cancel(true);
					StopBtn.setText(R.string.start);
					ET.requestFocus();
					
				}
				// A blank query starts nothing, as in SearchBookIndexActivity: an empty one matches
				// the empty text at every place, and marking those matches never ends.
				else if (ET.getText().toString().trim().length() != 0)
				{
					ResultList.requestFocus();
					
					// DoSearch needs BookInfoArray, which is set only when the activity was
					// launched with app_data.
					DoSearch(ET.getText().toString());
					StopBtn.setText(R.string.stop);
				
				}
			}
		 });
		 
		//Set Adapter (Result List)
		ResList = new ArrayList<SearchClass.SearchResultClass>();    
		
		ListAdapter = new ArrayAdapter<SearchClass.SearchResultClass>(this, R.layout.search_res_item, R.id.res_title, ResList){

			public View getView(int position, View convertView, ViewGroup parent) {
				
				
				View v = super.getView(position, convertView, parent);
				
				//set Title
				TextView Title = (TextView) v.findViewById(R.id.res_title);
				Title.setText(ResList.get(position).BookInfo.Title);
				
				
				//set Page
				TextView ThePage = (TextView) v.findViewById(R.id.res_page);
				// Appending "" passes the page number as text, not as a resource id to
				// setText(int).
				ThePage.setText(ResList.get(position).PageNo + "");
				
				//set Text
				TextView TheText = (TextView) v.findViewById(R.id.res_text);
				// ResLine holds HTML markup and is rendered as styled text.
				TheText.setText(Html.fromHtml(ResList.get(position).ResLine));	

				return v;
			}
		};
		
		ResultList.setAdapter(ListAdapter);
		ResultList.requestFocus();
		
		// Get the query from the intent
		String Query = getIntent().getStringExtra("query");
		
		
		//Check If Query Exist and Not null and book info array list has been passed before!!!
		if (Query != null && !Query.equals("")) 
		{
			
			// app_data is the bundle PageViewActivity passes to startSearch, holding the book info
			// strings.
			Bundle appData = getIntent().getBundleExtra("app_data");
			if (appData != null) {
	            BookInfoArray = (ArrayList<BookInfoClass>) appData.getSerializable("BookInfoArray");
	            PageNo = appData.getInt("PageNo", -1);
	            DoSearch(Query);
	        }
			
		}
	}

	void DoSearch(String Query)
	{
		String SearchingStr = getResources().getText(R.string.Searching) + " \"" + Query +" \" ";
		
		
		// A single book is named in the title; several books are shown by count.
		if (BookInfoArray.size() == 1)
		{
			setTitle( SearchingStr + getResources().getText(R.string.search_in_book) + " \"" + BookInfoArray.get(0).Title  + "\"");
		}
		else
		{
			setTitle(SearchingStr + getResources().getText(R.string.search_in) + " \"" + BookInfoArray.size() + "\"" + getResources().getText(R.string.book));
		}
		
    	//Save To Shared Preference
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_key), MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	// Saved so the next search from a page view starts with this query.
    	editor.putString("SearchQuery", Query);
      	editor.commit(); // commit changes
    	
      	ET = (MyEditText) findViewById(R.id.SearchEditText);
    	ET.setText(Query);
    	
    	((MyButton) findViewById(R.id.StopBtn)).setText(R.string.stop);
    	
		// Each search creates a new task, since an AsyncTask instance can be executed only once.
		SearchTask = new SearchClass(this,BookInfoArray,PageNo);
		SearchTask.execute(Query);
  		
	}
	
	
		
	@Override
	protected void onNewIntent(Intent intent) {
		
		// Later getIntent calls must see this newer query.
		setIntent(intent);
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			
			// Get The intent, verify the action and get the query
			String Query = intent.getStringExtra(SearchManager.QUERY);
			
			// Without a book list from the first launch there is nothing to search, so the new
			// query is ignored.
			if (BookInfoArray != null)				DoSearch(Query);
		}
		
		//If BookInfoArray still not exist ==> do not start search
		
	}
	
	
	/**
	 * The search key focuses the in-page edit box instead of opening the system search dialog.
	 * Returning true consumes the request.
	 */
	public boolean onSearchRequested() {

		
		ET = (MyEditText) findViewById(R.id.SearchEditText);
		ET.requestFocus();
        
 	return true;
 	}
}
