/*
 * Pages through one book in a ViewPager, one fragment per page, each rendering the page's HTML in
 * a web view. The page list is stored highest page first, so menu navigation and the start index
 * are reversed against page numbers. The zoom level lives in shared preferences under "CurScale".
 * Zoom changes rebuild the adapter so each page is recreated at the new scale. When a search query
 * is passed, pages highlight it, the last-read page is not saved, and the search and contents menu
 * items are removed.
 */
package com.priterex.motahar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.priterex.booklib.MyWebView;
import com.priterex.booklib.SearchClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageViewActivity extends FragmentActivity {

	/**
	 * Built from the "BookInfo" string extra, and supplies the title, the page range Min to Max,
	 * the IDs passed to each page, and InfoStr for saving and searching.
	 */
	BookInfoClass BookInfo;

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

	ViewPager pager;
	/**
	 * One entry per page from Min to Max, with index 0 holding Max.
	 */
	ArrayList<PageIDClass> PageIDs = new ArrayList<PageIDClass>();
	boolean IsSearchView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_view);
		
		BookInfo = new BookInfoClass(getIntent().getStringExtra("BookInfo")) ;
		// Must hold a decimal number, because Integer.parseInt reads it inside the loop below.
		String CurPage = getIntent().getStringExtra("PageNo");
		
		//Set Title
		 setTitle(BookInfo.Title + " - " + CurPage);
		
		String Query = getIntent().getStringExtra("Query");
		IsSearchView = !(Query == null || Query.isEmpty());
		
		int Idx = 0;
		int CurPageIdx = 0;
		
		//Add To Page IDs List
		for (int i = BookInfo.Min; i <= BookInfo.Max; i++) {
			// Inserting at the front reverses the order, so index k holds page Max minus k.
			PageIDs.add(0,new PageIDClass(BookInfo.BookID, i, BookInfo.IdxPos, BookInfo.IdxLen,Query));
			// Idx counts in ascending order, so it is the page's position before reversal.
			if (i == Integer.parseInt(CurPage )) CurPageIdx = Idx;
			Idx++;
		}
		
		// Maps the ascending position to the reversed list. For Min 1, Max 10 and CurPage 4, Idx
		// is 3 and this gives 10-3-1 = 6, which holds page 4. If CurPage lies outside the range,
		// the index stays 0, which maps to the last entry, page Min.
		CurPageIdx=PageIDs.size()-CurPageIdx-1;
	
		pager = (ViewPager) findViewById(R.id.pager);

		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		
			public void onPageScrollStateChanged(int state) {}

		
			public void onPageSelected(int position) {
				
				setTitle(BookInfo.Title + " - " + PageIDs.get(position).All.getInt("PageNo"));
				
				// The last read page is recorded only outside search view, as LastBookInfo plus
				// LastPageNo stored as a string.
				if (!IsSearchView){
					//Save To Shared Preference
					SharedPreferences preferences = getSharedPreferences("Motahar", MODE_PRIVATE);
			    	SharedPreferences.Editor editor = preferences.edit();
			    	editor.putString("LastBookInfo", BookInfo.InfoStr);
			    	editor.putString("LastPageNo", "" + PageIDs.get(position).All.getInt("PageNo"));
			    	editor.commit(); // commit changes
				}
			}

		});

		
		// Keeps one page on each side built ahead of time.
		pager.setOffscreenPageLimit(1);
		
		
		pager.setAdapter(new MyPageAdapter(getSupportFragmentManager()));
		// Set after the adapter so the index is valid for it.
		pager.setCurrentItem(CurPageIdx);		//set Current Page
	}
	
	
	/**
	 * Starts a local, not global, search limited to this book by passing its InfoStr in a one-item
	 * list. The last saved query is prefilled and selected.
	 */
	public boolean onSearchRequested() {
		
		Bundle appData = new Bundle();
		ArrayList<String> IA = new ArrayList<String>();
		IA.add(BookInfo.InfoStr);
		appData.putStringArrayList("BookInfoArray", IA);
		
		//Get Last Query From Shared Preference
		SharedPreferences preferences = getSharedPreferences("Motahar", MODE_PRIVATE);
		String LastQuery = preferences.getString("SearchQuery","");
		 
		
		startSearch(LastQuery, true, appData, false);
 	           return true;
 	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_page_view, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (IsSearchView) {
			menu.removeItem(R.id.menu_Search);
			menu.removeItem(R.id.menu_toc_page);
		}
		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Because the list is reversed, previous page means a higher index and next page a lower
		// one. The bounds checks keep the index within 0 and count-1.
		int CurItem = pager.getCurrentItem();

		if (item.getItemId() == R.id.menu_prev_page
				&& CurItem < pager.getAdapter().getCount() - 1)
			pager.setCurrentItem(CurItem + 1, true);

		if (item.getItemId() == R.id.menu_next_page && CurItem > 0)
			pager.setCurrentItem(CurItem - 1, true);

		// The first page, Min, is the last index, and the last page, Max, is index 0.
		if (item.getItemId() == R.id.menu_first_page)
			pager.setCurrentItem(pager.getAdapter().getCount() - 1, true);

		if (item.getItemId() == R.id.menu_last_page)
			pager.setCurrentItem(0, true);

		if (item.getItemId() == R.id.menu_Search) 
    		onSearchRequested();
	  
		
		if (item.getItemId() == R.id.menu_zoom) {
			
			SharedPreferences preferences = getSharedPreferences("Motahar", MODE_PRIVATE);
	    	
	        // Each zoom step adds 0.5 to a default of 2, which the fragment shows as 200 percent.
	        float CurScale = preferences.getFloat("CurScale",2);
	    	
			SharedPreferences.Editor editor = preferences.edit();
	    	editor.putFloat("CurScale", (float) (CurScale + .5) );
	    	editor.commit(); // commit changes
			
			// A new adapter makes every page fragment rebuild and read the new scale. The current
			// item is then restored.
			pager.setAdapter(new MyPageAdapter(getSupportFragmentManager()));
			pager.setCurrentItem(CurItem);
		}
		
		
		if (item.getItemId() == R.id.menu_unzoom) {
			
			SharedPreferences preferences = getSharedPreferences("Motahar", MODE_PRIVATE);
	    	
	        float CurScale = preferences.getFloat("CurScale",2);
	    	
	        // Stops at 0.5, so from the default the steps are 2, 1.5, 1 and 0.5.
	        if (CurScale > .5) {
				SharedPreferences.Editor editor = preferences.edit();
		    	editor.putFloat("CurScale", (float) (CurScale - .5) );
		    	editor.commit(); // commit changes
				pager.setAdapter(new MyPageAdapter(getSupportFragmentManager()));
				pager.setCurrentItem(CurItem);
	        }
		}

		if (item.getItemId() == R.id.menu_toc_page)
		{
			finish();
			Intent intent = new Intent(this, BookIndexActivity.class);
	    	intent.putExtra("BookInfo",BookInfo.InfoStr);	
	    	startActivity(intent);
	    	
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Hands each fragment a copy of its page's bundle as arguments, so a recreated fragment can
	 * rebuild its page from those alone.
	 */
	private class MyPageAdapter extends FragmentStatePagerAdapter {

		public MyPageAdapter(FragmentManager fm) {
            super(fm);
        }

        
        
		@Override
		public int getCount() {
			return PageIDs.size();
		}

		public Fragment getItem(int i) {
            Fragment fragment = new MyFragment();
            
            Bundle args = new Bundle();
			args.putAll(PageIDs.get(i).All);
			fragment.setArguments(args);
			        
            return fragment;
        }
	}
	
	
	/**
	 * Static with all its data in arguments, so the fragment manager can reinstantiate it.
	 */
	public static class MyFragment extends Fragment
	{
	  
	  @Override
	    public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
	 
		 Bundle Address = getArguments();
		 
	      ViewGroup v = (ViewGroup) inflater.inflate(R.layout.page_fragment, container, false);
	     
	      MyWebView browser = (MyWebView) v.findViewById(R.id.mywebview);
	      
	      browser.getSettings().setSupportZoom(true);
	      
	      SharedPreferences preferences = container.getContext().getSharedPreferences("Motahar", MODE_PRIVATE);
	      float CurScale = preferences.getFloat("CurScale",2);
	      
	      // Scale 2 becomes an initial scale of 200 percent.
	      browser.setInitialScale((int) (CurScale  * 100));
	      
	      
	      try {
	      		String PageHtml = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body dir=rtl style=\"text-align:right\"><div class=\"content\">";
	      		// The cast needs the container's context to be an Activity.
	      		PageHtml += BookPageClass.GetPageStr(
							(Activity) container.getContext()
							,Address.getInt("BookID")
							,Address.getInt("PageNo")
							,Address.getInt("IdxPos")
							,Address.getInt("IdxLen")
							);
	      		
	      		//Highlight Search Query on Pages
	      		if (Address.getString("Query") != null && !Address.getString("Query").isEmpty()) 
	        	{
		        	// Group 1 of each match is the text then wrapped in a highlight span.
		        	Pattern QueryPattern=Pattern.compile(SearchClass.GetQueryPattern(Address.getString("Query")));
		     		Matcher M;
		     		M=QueryPattern.matcher(PageHtml);
		     		// The Matcher keeps scanning the original string even though PageHtml is
		     		// reassigned. The matched text is replaced as plain text. The negative lookaheads
		     		// skip text already followed by </span>, so a repeated match does not wrap it
		     		// twice, and text inside a tag, so the header and tag attributes stay whole.
		     		while(M.find())
		     			PageHtml = PageHtml.replaceAll(Pattern.quote(M.group(1)) + "(?!</span>)(?![^<>]*>)", "<span class=high>$0</span>");
	        	}
	       		
	      		PageHtml += "</div></body></html>";
			    
				
				
				// The asset base URL lets the relative style.css link load from the assets folder
				// All.
				browser.loadDataWithBaseURL("file:///android_asset/All/", PageHtml, "text/html", "UTF-8", null);
				
				
			} catch (IOException e) {
				e.printStackTrace();
				// a page that cannot be read shows "Error", as the newer page view does
				browser.loadData("Error", "text/html", "UTF-8");
			}
		    
	      return v;
	    }
	  }
	
	

	/**
	 * Carries one page's fields in a Bundle for fragment arguments. Query is stored only when
	 * non-empty, so pages without one skip highlighting.
	 */
	class PageIDClass {

		public Bundle All = new Bundle();
		
		public PageIDClass(int BookID, int PageNo, int IdxPos, int IdxLen, String Query) {
		
			All.putInt("BookID", BookID);
			All.putInt("PageNo", PageNo);
			All.putInt("IdxPos", IdxPos);
			All.putInt("IdxLen", IdxLen);
			
			if (Query != null && !Query.isEmpty()) 
				All.putString("Query", Query);
		}
		
		
		
	}

}
