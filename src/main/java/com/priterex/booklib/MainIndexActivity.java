/*
 * Lists books, last-read entries or bookmarks, chosen by the ListType extra, as a list or a grid.
 * BookList and IndexList run in parallel: label i belongs to book i. The search box filters the
 * adapter, so every handler maps adapter positions back through GetRealPos. A click opens the book
 * index or a page view, and a long click on last-read or bookmark rows deletes the entry. For the
 * series and all-books lists, books are checked for updates one at a time. The menu switches
 * between grid and list by restarting the activity.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainIndexActivity extends MyActivity{

	/**
	 * Must stay the same length and order as IndexList; deletions remove from both.
	 */
	ArrayList<BookInfoClass> BookList = null;
	ArrayList<String> IndexList = new ArrayList<String>();

    AbsListView MainList;
    ArrayAdapter<String> MyListAdapter;
    int ListTypeID;
    /**
     * Starts at -1 so that the first pre-increment in CheckNextBookUpdate gives index 0.
     */
    int CurUpdateIdx = -1;
    
	boolean IsGridView = false;

	private CheckBookInfoUpdate checkBookUpdate;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		IsGridView = getIntent().getBooleanExtra("IsGridView", false); 
        ListTypeID = getIntent().getIntExtra("ListType", R.string.toc_page); 
        
		// Grid View is Not Allowed for Lastread and Bookmark
        if ( ListTypeID == R.string.lastread || ListTypeID == R.string.toc_bookmark )
        	IsGridView = false;
        
		if ( IsGridView )
    		setContentView(R.layout.book_list_grid);
		else
            setContentView(R.layout.main_list_view);        
       	setTitle(getResources().getString(ListTypeID));
        // Only the all-books list loads books itself; every other type expects a serialized list
        // under "AddressList".
        if (ListTypeID == R.string.toc_all_page )
        	BookList = (new BookInfoClass()).GetBookList(this);
        else
        	BookList = (ArrayList<BookInfoClass>)getIntent().getSerializableExtra("AddressList");

        for (BookInfoClass BookInfo : BookList)
        {
        	// Bookmarks are labelled by MarkTitle. Other rows use the title, with a page suffix
        	// only when BookPageNo is not 0.
        	if (ListTypeID == R.string.toc_bookmark )
        		IndexList.add ( BookInfo.MarkTitle );
        	else
        		IndexList.add ( BookInfo.Title + ( BookInfo.BookPageNo!=0? " - \u0635\u0641\u062d\u0647 " + BookInfo.BookPageNo:""));
        }
        
		if ( IsGridView )
	        MainList = (GridView)findViewById(R.id.Main_index_listView);
		else
	        MainList = (ListView)findViewById(R.id.Main_index_listView);
        
        MyListAdapter = new ArrayAdapter<String>(this,
        		IsGridView? R.layout.book_list_item_grid_pic : R.layout.book_list_item_pic, 
        		R.id.book_list_title, IndexList)
        {
        	@Override
        	public View getView(int position, View view, ViewGroup parent)
        	{
        		View v = super.getView(position, view, parent);
        		// Pictures and update marks are added only when NoBooks is above 1; otherwise the
        		// row is used as the superclass returns it.
        		if ( ((GlobalApp)getApplication()).NoBooks > 1 )
        		{
	        		TextView Title = ((TextView)v.findViewById(R.id.book_list_title));
	        		ImageView Im = ((ImageView)v.findViewById(R.id.image_pic));
	        		
	        		// Get REAL INDEX 
					int RealPos = GetRealPos(position);
					
					Drawable DR;
					try
					{
						// The image is named after the book id under img/. A missing asset throws
						// IOException and the launcher icon is used instead.
						InputStream IS = getAssets().open("img/" + BookList.get(RealPos).getBookID() + ".jpg");
						DR = Drawable.createFromStream(IS, null);
						IS.close();
					} catch (IOException e) 
					{
						DR = getResources().getDrawable(R.drawable.ic_launcher);
					}
					Im.setImageDrawable(DR);
        		
					// super.getView resets the text on every call, so this suffix is added once
					// per bind and never stored in IndexList.
					if ( BookList.get(RealPos).HasUpdate)
						Title.setText(Title.getText() + " [\u062c\u062f\u064a\u062f]");
        		}
        		return v;
        	}
        };
        MainList.setAdapter(MyListAdapter);
        MainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Other list types return false, leaving the long click unconsumed.
				if ( ListTypeID == R.string.lastread || ListTypeID == R.string.toc_bookmark )
				{
					// Get REAL INDEX 
					final int RealPos = GetRealPos(position);
					
        			AlertDialog.Builder builder = new AlertDialog.Builder(MainIndexActivity.this);
        			builder.setTitle(R.string.delete);
        			builder.setMessage(R.string.sure_delete);
        			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					// Until a filter runs the adapter shows IndexList itself and remove takes
        					// the row from it; after one the adapter keeps copies of its own, so the
        					// row also goes from IndexList and the shown copy is filtered again.
        					MyListAdapter.remove(IndexList.get(RealPos));
        					// Before any filter has run, remove has already shrunk IndexList, so
        					// it is one shorter than BookList and this branch is skipped.
        					if (IndexList.size() == BookList.size())
        					{
        						IndexList.remove(RealPos);
        						MyListAdapter.getFilter().filter(((EditText)findViewById(R.id.SearchEditText)).getText());
        					}
        					// The stored entry is removed by book id, page and the "Mark" or
        					// "Last" key, read from BookList before that entry is removed.
        					BookInfoClass.RemoveSharedBookList(MainIndexActivity.this, 
        							BookList.get(RealPos).getBookID(), 
        							BookList.get(RealPos).BookPageNo, 
        							(ListTypeID == R.string.toc_bookmark)?"Mark":"Last", 
        							(ListTypeID == R.string.toc_bookmark));
        					// Keep BookList aligned with IndexList
        					BookList.remove(RealPos);
        					dialog.dismiss();	
        				}
        			});
        			builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}
        			});
        			AlertDialog alert = builder.create();
        			alert.show();
        			return true;
				}
				return false;
			}
        } );        	
       	
        MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        	{
				// Get REAL INDEX 
				int RealPos = GetRealPos(position);
				
	           	BookInfoClass CurBook = BookList.get(RealPos);
	        	// Series and all-books rows open the book index, unless an update was found for
	        	// the book, in which case the update alert is shown with the real index.
	        	if ( (ListTypeID == R.string.toc_seir || ListTypeID == R.string.toc_all_page) )
	        	{
	        		if ( CurBook.HasUpdate)
	        			checkBookUpdate.ShowAlert(R.string.UpdateInfoMessage,CurBook,RealPos);
	        		else
	        		{
	        			Intent intent = new Intent(MainIndexActivity.this, BookIndexActivity.class);
	        			intent.putExtra("BookInfo", CurBook);
	        			startActivity(intent);
	        		}
	        	}
				else
	    		{
	    			Intent intent = new Intent(MainIndexActivity.this, PageViewActivity.class);
	    			intent.putExtra("BookInfo", CurBook);
	        		// If It was Last Read then save to Shared Settings
	        		if ( ListTypeID == R.string.lastread )
	        		{
	                	// Opening a last-read entry saves it again under "Last" before the page
	                	// view starts.
	                	SharedPreferences Pref = getSharedPreferences(getResources().getString(R.string.app_key), MODE_PRIVATE);
	        			CurBook.UpdateSharedBookInfo(Pref, "Last");
	        		}
	    			startActivity(intent);
	    		}
        	}
		});

        MainList.requestFocus();

        // Books whose page file is newer on the server are marked one after another.
        if ( (ListTypeID == R.string.toc_seir || ListTypeID == R.string.toc_all_page)
        		&& ((GlobalApp)getApplication()).EnableBookUpdate && GlobalApp.isNetworkConnected(this) )
        	CheckNextBookUpdate();

        final EditText ET = (EditText)findViewById(R.id.SearchEditText);
        // The resource value "0" removes the search box from its parent, so no filter is ever set
        // up.
        if ( getResources().getString(R.string.ShowSearchInBookList).equals("0") )
        {
        	ViewGroup vg = (ViewGroup)ET.getParent();
        	vg.removeView(ET);
        }
        else
        {
        	ET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Filtering changes adapter positions, which is why every handler maps through
				// GetRealPos.
				MyListAdapter.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	        
        // Clear Any Pervious Exist in Search TExt
        ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View ViewElement, boolean Gainfocus) {
                // Any focus change, gained or lost, clears the text and resets its colour.
                ET.setText("");
    			ET.setTextColor(Color.BLACK);
            }});
        }
    }

    /**
     * The index in IndexList of the adapter's row. The adapter may show a filtered copy of
     * IndexList, which keeps its order, so the n-th row with a label is the n-th entry with it.
     */
    int GetRealPos(int position)
    {
    	// Counts equal labels up to the row and takes the matching occurrence in IndexList. For
    	// example, IndexList [X, Y, X] filtered to [X, X] at position 1 gives 0 on the first match
    	// and then 2.
    	String Item = MyListAdapter.getItem(position);
    	int RealPos = -1;
    	for (int i = 0; i <= position; i++)
    		if (MyListAdapter.getItem(i).equals(Item))
    			RealPos = IndexList.subList(RealPos + 1, IndexList.size()).indexOf(Item) + RealPos + 1;
    	return RealPos;
    }

    void CheckNextBookUpdate()
    {
    	// The pre-increment moves to the next book; past the last book the chain stops.
    	if ( ++CurUpdateIdx < BookList.size() )
    	{
    		checkBookUpdate = new CheckBookInfoUpdate(this, false);
    		checkBookUpdate.SetOnUpdateListener(new CheckBookInfoUpdate.MyUpdateListener() {
    			public void Update(boolean Updated) {
    				// One check runs at a time: its result flags the book at CurUpdateIdx, the
    				// rows are redrawn, and only then does the next check start.
    				BookList.get(CurUpdateIdx).HasUpdate = Updated;
    				MainList.invalidateViews();
    				CheckNextBookUpdate();
    			}
    		});
    		String FileName = BookList.get(CurUpdateIdx).FileName;
    		// Passes the book's file name and a URL built from the app key and that file name.
    		checkBookUpdate.execute(FileName,
    				"http://www.booklib.example/android/link/?p="
    				+ getResources().getString(R.string.app_key)
    				+ "/data/" + FileName);
    	}
    }

    @Override
    public boolean onSearchRequested() 
    {
    	// The search box is shown and focused only when the resource is "1"; the method returns
    	// true either way.
    	if ( getResources().getString(R.string.ShowSearchInBookList).equals("1") )
    	{
	    	EditText ET = (EditText)findViewById(R.id.SearchEditText);
	    	ET.setVisibility(android.view.View.VISIBLE);
	    	ET.requestFocus();
    	}
        return true;
    }
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Last-read and bookmark lists get no extra menu, because onCreate never shows them as a
		// grid.
		if ( ListTypeID == R.string.lastread || ListTypeID == R.string.toc_bookmark )
			return super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.mainindex_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes the option for the current mode, so only the switch to the other mode remains.
		if ( IsGridView )
			menu.removeItem(R.id.menu_show_grid);
		else
			menu.removeItem(R.id.menu_show_list);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
		// Any item other than the grid option switches to the list.
		if ( item.getItemId() == R.id.menu_show_grid )
		{
			// Grid was Selected
			IsGridView = true;
		}
		else			
			IsGridView = false;
		
		// Refresh Activity
		getIntent().putExtra("IsGridView", IsGridView);
		// Restarts with the same intent and the updated flag; finish drops the old instance so it
		// does not stay on the back stack.
		startActivity(getIntent());
		finish();
		return super.onOptionsItemSelected(item);
	}

}
