/*
 * Shows a menu list built from a string-array resource and, on the main menu with a network
 * connection, starts background update checks. onCreate reads the title and item array from intent
 * extras, loads the book list, stores its size in the application object and hands list and items
 * to MenuItems, which supplies the adapter and click handling. Update callbacks mark the app list
 * row, prompt for book or app updates, or flag the single book, and onDestroy cancels whichever
 * checks were started.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class MainPageActivity extends MyActivity {
	CheckBookInfoUpdate checkAppListUpdate=null;
	CheckBookInfoUpdate checkBookInfoUpdate=null;
	CheckBookListUpdate checkBookListUpdate=null;
	ArrayList<BookInfoClass> BookList ;
	MenuItems MyMenuItems;
	boolean EnableBookUpdate;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Resources Res=getResources();
        setContentView(R.layout.list_view);
		// Without extras this is the main page; MenuItems relaunches this activity with other
		// title and item arrays for submenus.
		int MenuTitleID = getIntent().getIntExtra("MenuTitleID",R.string.app_name);
		this.setTitle( Res.getString(MenuTitleID) );
		int ItemsID = getIntent().getIntExtra("ItemsID",R.array.MainPageItems);
		EnableBookUpdate=((GlobalApp)getApplication()).EnableBookUpdate = getResources().getString(R.string.EnableBookUpdate).equals("1");
		BookList = new BookInfoClass().GetBookList(this);
		((GlobalApp)getApplication()).NoBooks = BookList.size();
		MyMenuItems=new MenuItems();
		MyMenuItems.FillItemInfo(this,ItemsID,BookList);
        ListView LV =(ListView)findViewById(android.R.id.list);
		ArrayAdapter<String> TheAdapter = MyMenuItems.GetAdapter(this);
        LV.setAdapter(TheAdapter);
        LV.setOnItemClickListener(MyMenuItems.GetItemClick(this));
		// Submenu instances carry another ItemsID, so only the main page runs the checks.
		if (ItemsID==R.array.MainPageItems && GlobalApp.isNetworkConnected(this))
		{
			CheckUpdates();
		}
    }
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// returning from settings: restart to apply the changes
		if (requestCode==121)
		{
			// The request code 121 matches the one MenuItems uses to open settings; other results
			// are ignored.
			Intent refresh;
			refresh = new Intent(this, MainPageActivity.class);
			startActivity(refresh);
			this.finish();
		}
	}

	/**
	 * The app list check always runs; the book list check and, for a one-book library, the book
	 * info check run only when EnableBookUpdate is set.
	 */
	private void CheckUpdates() {
		checkAppListUpdate=new CheckBookInfoUpdate(this,true);
		checkAppListUpdate.SetOnUpdateListener(new CheckBookInfoUpdate.MyUpdateListener() {
			
			public void Update(boolean Updated) {
				if (Updated)
				{
					// AppListIdx is -1 when the menu has no app or lecture row, so nothing is
					// marked; otherwise that row's label gets a fixed suffix and the list is
					// redrawn on the UI thread.
					if (MyMenuItems.AppListIdx!=-1)
					{
						MyMenuItems.TextItems.set(MyMenuItems.AppListIdx,
								MyMenuItems.TextItems.get(MyMenuItems.AppListIdx) +" [جدید]");
						runOnUiThread(new Runnable() {
							public void run() {
								ListView LV =(ListView)findViewById(android.R.id.list);
								LV.invalidateViews();
							}
						});
					}
					// CheckSelfApk reads checkAppListUpdate.RemoteBookInfo and is reached only
					// when this check reports an update.
					CheckSelfApk();
				}
			}
		});
		checkAppListUpdate.execute("pageapp.db",
				"http://www.booklib.example/android/link/?p="
				+ getResources().getString(R.string.app_key)
				+ "/data/" + "pageapp.db");
		if (EnableBookUpdate)
		{
			checkBookListUpdate=new CheckBookListUpdate(this);
			checkBookListUpdate.SetOnUpdateListener(new CheckBookListUpdate.MyUpdateListener() {
				
				public void Update(boolean Updated) {
					if (Updated)
					{
						checkBookListUpdate.ShowAlert( R.string.UpdateInfoMessage, BookList);
					}
				}
			});
			checkBookListUpdate.execute();
			if (BookList.size() == 1) {
				
				checkBookInfoUpdate=new CheckBookInfoUpdate(this,false);
				checkBookInfoUpdate.SetOnUpdateListener(new CheckBookInfoUpdate.MyUpdateListener() {
						
						public void Update(boolean Updated) {
							// The flag is read when the index row is clicked, to show the update
							// alert instead of opening the book.
							BookList.get(0).HasUpdate = Updated;
						}
	
					});
				
				String FileName=BookList.get(0).FileName;
				checkBookInfoUpdate.execute(
						FileName,
						"http://www.booklib.example/android/link/?p="
								+ getResources().getString(R.string.app_key)
								+ "/data/" + FileName);
			}
		}
	}
	/**
	 * Scans the remote app list pages for the entry whose key matches this app's key, ignoring
	 * case, and prompts when that app needs an upgrade or is not downloaded.
	 */
	void CheckSelfApk(){

		PageContentClass CurAppPageContent=null;
		ArrayList<PageIDClass> PageIDs=checkAppListUpdate.RemoteBookInfo.FillPageIDs(this);
		for (PageIDClass PageID:PageIDs ) {
			try {
				CurAppPageContent=checkAppListUpdate.RemoteBookInfo.GetPageContent(this,PageID.PageNo);
				if (CurAppPageContent.AppInfo.Key.toLowerCase()
						.equals(getResources().getString(R.string.app_key).toLowerCase())) {
					break;
				}
				else
					CurAppPageContent=null;
			} catch (IOException e) {
				// A page that fails to load or parse is logged and the scan moves on.
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

		}
		if (CurAppPageContent!=null) {
				CurAppPageContent.AppInfo.FillApkStates(this);
				if (CurAppPageContent.AppInfo.State== PageContentClass.ApkState.NEEDUPGRADE
						|| CurAppPageContent.AppInfo.State== PageContentClass.ApkState.NOTDOWNLOADED) {
					checkAppListUpdate.ShowAlert( R.string.UpdateAppMessage,
							CurAppPageContent.AppInfo);

				}
			}
	}
	@Override
	protected void onDestroy() {
		if (checkAppListUpdate!=null)
			checkAppListUpdate.cancel(true);
		if (checkBookListUpdate!=null)
			checkBookListUpdate.cancel(true);
		if (checkBookInfoUpdate!=null)
			checkBookInfoUpdate.cancel(true);
		super.onDestroy();
	}
	@Override
	public boolean onSearchRequested() {
		
		boolean Started=false;
		// Only a one-book library starts the system search, with that book as app data and the
		// last stored query prefilled; otherwise false is returned.
		if (BookList.size()==1)
		{
			Bundle appData=new Bundle();
			ArrayList<BookInfoClass> IA=new ArrayList<BookInfoClass>();
			IA.add(BookList.get(0));
			appData.putSerializable("BookInfoArray", IA);
			SharedPreferences sp=getSharedPreferences(getResources().getString(R.string.app_key),MODE_PRIVATE);
			String LastQuery=sp.getString("SearchQuery","");
			startSearch(LastQuery,
					true, appData, false);
			Started=true;
		}
		return Started;
	}
}
