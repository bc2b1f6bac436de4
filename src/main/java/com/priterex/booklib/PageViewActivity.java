/*
 * Shows a book's pages in a swipeable pager and lets the reader move between pages, search, open
 * the contents, bookmark, share and save their place. Pager positions run opposite to page order:
 * position 0 holds the last page and the highest position holds the first, which is why "previous"
 * raises the index. Each page change writes the shown page number into the shared BookInfo object.
 * Bookmarking and the back key also record the scroll offset, which they read from the fragment
 * the adapter reports as current.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class PageViewActivity extends MyActivity {
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	static int DefScale = 2;
	BookInfoClass BookInfo;
	String Query;
	ViewPager pager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.page_view);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
	    Query = getIntent().getStringExtra("Query");
	    // PageIDs must be filled before the adapter is built, because the adapter takes its page
	    // count from PageIDs.size().
	    BookInfo.FillPageIDs(this);
	    pager = (ViewPager) findViewById(R.id.pager);
	    pager.setOnPageChangeListener(new MyPageChangeListener());
        // Keeps one page on each side of the visible one loaded.
        pager.setOffscreenPageLimit(1);
	    pager.setAdapter(new MyPageAdapter(getSupportFragmentManager(), BookInfo.PageIDs.size(),PageViewActivity.this));
	    pager.setCurrentItem(BookInfo.PageIDIdx);
	    // A new pager reports no change to position 0, where the last page sits.
	    if (BookInfo.PageIDIdx == 0 && BookInfo.PageIDs.size() > 0)
	    	new MyPageChangeListener().onPageSelected(0);
	}

	@Override 
	public boolean onSearchRequested() {
		return DoSearch(-1);
	}
	
	/**
	 * A PageNo of -1 is what the whole-book search passes, and a real page number is what the
	 * search-in-page item passes. The book is wrapped in a one-element list under "BookInfoArray".
	 * The search box opens prefilled with the last saved query, selected.
	 */
	boolean DoSearch(int PageNo)
	{
	    Bundle appData = new Bundle();
	    ArrayList<BookInfoClass> IA = new ArrayList<BookInfoClass>();
	    IA.add(BookInfo);
	    appData.putSerializable("BookInfoArray", IA);
	    appData.putInt("PageNo", PageNo);
		String LastQuery = getSharedPreferences(getResources().getString(R.string.app_key), MODE_PRIVATE).getString("SearchQuery", "");
		startSearch(LastQuery, true, appData, false);            

	    return true;
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_page_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {		
		// A page opened with a non-empty search query gets no search or contents items.
		if(Query != null && !Query.isEmpty()) {
			menu.removeItem(R.id.menu_Search_in_page);
			menu.removeItem(R.id.menu_Search_in_book);
			menu.removeItem(R.id.menu_toc_page);
		}
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The position and page number are read once before any branch, so search and bookmark use
		// the page that was showing when the item was tapped. The item IDs differ, so at most one
		// branch runs.
		int CurItem = pager.getCurrentItem();
		int PageNo = BookInfo.PageIDs.get(CurItem).PageNo;
	
		if (item.getItemId() == R.id.menu_prev_page && CurItem < pager.getAdapter().getCount() - 1) {
			pager.setCurrentItem(CurItem+1, true);     
		}

		if (item.getItemId() == R.id.menu_next_page && CurItem > 0) {
	    	pager.setCurrentItem(CurItem-1, true);
        }

		if (item.getItemId() == R.id.menu_first_page) {
			pager.setCurrentItem(pager.getAdapter().getCount()-1, true);
	     }

	     if (item.getItemId() == R.id.menu_last_page) {
	    	pager.setCurrentItem(0, true);
	    }
	     
	    if (item.getItemId() == R.id.menu_Search_in_page) {
		    DoSearch(PageNo);
	    }

	    if (item.getItemId() == R.id.menu_Search_in_book) {
		    DoSearch(-1);
	    }
	    
	    if (item.getItemId() == R.id.menu_toc_page) {
	    	// The reader closes before the index opens, so going back from the index does not
	    	// return here.
	    	finish();
		    Intent intent = new Intent(this, BookIndexActivity.class);
	        intent.putExtra("BookInfo", BookInfo);
	        startActivity(intent);
	    }

	    if (item.getItemId() == R.id.menu_bookmark) {
	    	DialogFragment BookmarkFragment = new BookmarkDialog();
	    	Bundle args = new Bundle();
	    	// Page number, scroll offset and cleaned title are written into BookInfo itself before
	    	// it is handed to the dialog.
	    	BookInfo.BookPageNo = PageNo;
	    	BookInfo.BookScrollPos = GetCurPagePos();
	    	BookInfo.MarkTitle = TocIDClass.ClearTocItem(getTitle().toString());
	    	args.putSerializable("BookInfo", BookInfo);
	    	BookmarkFragment.setArguments(args);
	        BookmarkFragment.show(getSupportFragmentManager(), getResources().getString(R.string.setbookmark));
	    }

	    if (item.getItemId() == R.id.menu_share) {
			   Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			   sharingIntent.setType("text/plain");
			   sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, TocIDClass.ClearTocItem(getTitle().toString()));
			   sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, GetCurPageText().toString());
			   startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.sharetext)));
	    }	    
	    return super.onOptionsItemSelected(item);

	}

	/**
	 * Loads the current page's HTML and strips it to plain text. An I/O or XML parse failure
	 * returns the literal "Error", so sharing still sends something.
	 */
	CharSequence GetCurPageText(){
		String s;
		try {
			PageContentClass PageContent = BookInfo.GetPageContent(this, BookInfo.PageIDs.get(pager.getCurrentItem()).PageNo);
			s = Html.fromHtml(PageContent.Content).toString();
		} catch (IOException e) {
			e.printStackTrace();
			s = "Error";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			s = "Error";
		}
		return s;
	}
	
	/**
	 * Returns the vertical scroll offset of the current fragment's ScrollView, so that fragment's
	 * view must already exist.
	 */
	int GetCurPagePos() {
		Fragment CurFr = ((MyPageAdapter)pager.getAdapter()).getCurrentFragment();
		View v = CurFr.getView();
		ScrollView PageScrollView = (ScrollView)v.findViewById(R.id.PageScrollView);
		return PageScrollView.getScrollY();
	}
	
	@Override
	public void onBackPressed() {
	  // With no pages there is no position to store, so nothing is saved under "Last".
	  if (BookInfo.PageIDs.size()>0) {
		    BookInfo.BookPageNo = BookInfo.PageIDs.get(pager.getCurrentItem()).PageNo;
	    	BookInfo.BookScrollPos = GetCurPagePos();
		    BookInfo.SetSharedBookList(this, "Last", "", false);
	  }
	  
	  super.onBackPressed();
	}
	
	class MyPageChangeListener implements ViewPager.OnPageChangeListener {
	    public void onPageScrollStateChanged(int state) {}
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	    public void onPageSelected(int pos) {
	    	int CurPageNo = BookInfo.PageIDs.get(pos).PageNo;
	    	String PageTitle;
	    	if (BookInfo.PageIDs.get(pos).PageTitle == null)
	    		PageTitle = BookInfo.GetPageTitle(PageViewActivity.this,CurPageNo);
	    	else
	    		PageTitle = BookInfo.PageIDs.get(pos).PageTitle;
	    	// When the resource ShowViewPageNumber is "1", the number is appended. For example,
	    	// title "Chapter" on page 12 becomes "Chapter - 12".
	    	if (getResources().getString(R.string.ShowViewPageNumber).equals("1"))
	    		PageTitle += " - " + CurPageNo;
	        setTitle(PageTitle);
    		// Keeps the book's recorded page in step with what is on screen, even when the user
    		// leaves by a route other than the back key.
    		BookInfo.BookPageNo = BookInfo.PageIDs.get(pos).PageNo;
	    }
	}
}
