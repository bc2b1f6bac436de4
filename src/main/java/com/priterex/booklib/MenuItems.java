/*
 * Turns a string-array resource into menu rows and wires them to a list: FillItemInfo parses each
 * entry into a MenuItemInfo and a label, GetAdapter shows the labels with icons, and GetItemClick
 * maps a clicked row's action to starting an activity or finishing. FillItemInfo must run first,
 * since both the adapter and the listener index MainItems by list position and the listener uses
 * the book list it received. MainPageActivity reads AppListIdx and TextItems to mark a row after
 * an update.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MenuItems {
	/**
	 * MainItems and TextItems grow together, so index i in one matches index i in the other and
	 * the list position.
	 */
	ArrayList<MenuItemInfo> MainItems=new ArrayList<MenuItemInfo>();
	public ArrayList<String> TextItems=new ArrayList<String>();
	private ArrayList<BookInfoClass> BookList;
	/**
	 * Row of the last app or lecture entry; -1 when the array has none.
	 */
	int AppListIdx=-1;
	
	public ArrayList<MenuItemInfo> FillItemInfo(
			final Activity Context, int MenuResID, ArrayList<BookInfoClass> BookList)
	{
		this.BookList=BookList;
		Resources Res=Context.getResources();
		List<String> items = new LinkedList<String>(Arrays.asList(Res.getStringArray(MenuResID)));
		String Text;
		int ItemIdx=0;
		for (Iterator<String> iterator = items.iterator(); iterator.hasNext();) {
			Text = iterator.next();
			MenuItemInfo Info=new MenuItemInfo();
			Info.ItemIdx=ItemIdx;
			// item format: Text@Key@Icon
			Pattern P=Pattern.compile("(.+?)@(.+?)@(.+)");
			Matcher M=P.matcher(Text);
			if (M.find()){
				Info.Text=M.group(1);
				if (M.group(2).equals("app")) {
					Info.setKey("app");
					Info.Action= MenuAction.APP;
					AppListIdx=ItemIdx;
				}
				else if (M.group(2).equals("lec")) {
					Info.setKey("lec");
					Info.Action= MenuAction.LECSUB;
					AppListIdx=ItemIdx;
				}
				else if (M.group(2).equals("leca")) {
					// leca keeps the stored key "lec" and differs only in its action.
					Info.setKey("lec");
					Info.Action= MenuAction.LECALPHA;
					AppListIdx=ItemIdx;
				}
				else {
					Info.setBookID(M.group(2));
					Info.Action= MenuAction.BOOK;
				}
				// getIdentifier gives 0 for an unknown name, which the adapter treats as no icon.
				Info.IconResID = Res.getIdentifier(M.group(3),
					      "drawable",Context.getPackageName());
			}
			else
			{
				// item format: Text#HtmlName#Icon
				int Idx=Text.indexOf('#');
				if (Idx!=-1) {
					Info.Text=Text.substring(0, Idx);
					Text=Text.substring(Idx+1);
					Idx=Text.indexOf('#');
					if (Idx!=-1) {
						Info.HtmlName=Text.substring(0, Idx);
						Info.IconResID = Res.getIdentifier(Text.substring(Idx+1),
											      "drawable",Context.getPackageName());
						Info.Action= MenuAction.HTML;
					}
				}
				else
				{
					// Plain labels default to INDEX with the read icon, then are compared with
					// localized strings; an unmatched label keeps the default.
					Info.Text=Text;
					Info.IconResID = R.drawable.read;
					Info.Action= MenuAction.INDEX;
					
					if (Text.equals(Res.getString(R.string.read)))
					{
						Info.IconResID = R.drawable.read;
						Info.Action= MenuAction.READ;
					}
					if (Text.equals(Res.getString(R.string.index)))
					{
						Info.IconResID = R.drawable.index;
						Info.Action= MenuAction.INDEX;
					}
					if (Text.equals(Res.getString(R.string.Search)))
					{
						Info.IconResID = R.drawable.search;
						Info.Action= MenuAction.SEARCH;
					}
					if (Text.equals(Res.getString(R.string.menu_settings)))
					{
						Info.IconResID = R.drawable.settings;
						Info.Action= MenuAction.SETTINGS;
					}
					if (Text.equals(Res.getString(R.string.lecs)))
					{
						Info.IconResID = R.drawable.lec;
						Info.Action= MenuAction.LECS;
					}
					if (Text.equals(Res.getString(R.string.bio)))
					{
						Info.IconResID = R.drawable.info;
						Info.Action= MenuAction.HTML;
						// HTML rows open HtmlName plus ".htm", so this row opens Bio.htm.
						Info.HtmlName="Bio";
					}
					if (Text.equals(Res.getString(R.string.help)))
					{
						Info.IconResID = R.drawable.help;
						Info.Action= MenuAction.HTML;
						Info.HtmlName="help";
					}
					if (Text.equals(Res.getString(R.string.about)))
					{
						Info.IconResID = R.drawable.info;
						Info.Action= MenuAction.ABOUT;
					}
					if (Text.equals(Res.getString(R.string.tools)))
					{
						Info.IconResID = R.drawable.tools;
						Info.Action= MenuAction.READ;
					}
					if (Text.equals(Res.getString(R.string.exit)))
					{
						Info.IconResID = R.drawable.exit;
						Info.Action= MenuAction.EXIT;
					}
				}
			}
			MainItems.add(Info);
			TextItems.add(Info.Text);
			ItemIdx++;
		}
		return MainItems;
	}
	/**
	 * context must be a MyActivity; the INDEX branch also casts it to MainPageActivity.
	 */
	public AdapterView.OnItemClickListener 
	GetItemClick(final MyActivity context){
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> l, View v, int position, long id) {					
					final MenuItemInfo CurMenuItemInfo=MainItems.get(position);
					final MenuAction TheAction = CurMenuItemInfo.Action;
		
					if (TheAction==MenuAction.TOOLS)
					{
						Intent intent;
						intent = new Intent(context, ReadActivity.class);
						context.startActivity(intent);
					}
					else
				
					if (TheAction==MenuAction.INDEX)
					{
						Intent intent;
						// With one book, an update flagged by MainPageActivity shows its alert
						// instead of opening the index; otherwise the book's index opens. With
						// several books the full list opens.
						if (((GlobalApp)context.getApplication()).NoBooks==1){
							BookInfoClass CurBook=BookList.get(0);
							if (CurBook.HasUpdate && ((MainPageActivity)context).checkBookInfoUpdate!=null)
							{
								((MainPageActivity)context).checkBookInfoUpdate.ShowAlert(R.string.UpdateInfoMessage,CurBook,-1);
							}
							else{
								intent = new Intent(context, BookIndexActivity.class);
								intent.putExtra("BookInfo", CurBook );
								context.startActivity(intent);
							}
						}
						else
						{
							intent = new Intent(context, MainIndexActivity.class);
							intent.putExtra("ListType", R.string.toc_all_page );
							context.startActivity(intent);
						}
					}
					else
					if (TheAction==MenuAction.READ)
					{
						Intent intent;
						intent = new Intent(context, ReadActivity.class);
						context.startActivity(intent);
					}
					if (TheAction==MenuAction.SETTINGS){
						Intent intent;
						intent = new Intent(context, SettingsActivity.class);
						// MainPageActivity restarts itself when it gets back request code 121.
						context.startActivityForResult(intent, 121 );
					}
					if (TheAction==MenuAction.SEARCH)
					{
						// One book uses the system search through onSearchRequested; several books
						// open a separate search screen.
						if (BookList.size()==1)
						{
							context.onSearchRequested();
						}
						else
						{
							Intent intent =new Intent(context,SearchBookIndexActivity.class);
							context.startActivity(intent);
						}
					}
					if (TheAction==MenuAction.HTML)
					{	
						Intent ContentIntent;
						ContentIntent = new Intent(context, WebPageViewActivity.class);
						ContentIntent.putExtra("Url", CurMenuItemInfo.HtmlName+".htm");
						ContentIntent.putExtra("Title", CurMenuItemInfo.Text);
						context.startActivity(ContentIntent);
					}
					if (TheAction==MenuAction.HELP)
					{	
						Intent ContentIntent;
						ContentIntent = new Intent(context, WebPageViewActivity.class);
						ContentIntent.putExtra("Url", "help.htm");
						ContentIntent.putExtra("Title", context.getResources().getString(R.string.help));
						context.startActivity(ContentIntent);
					}
					if (TheAction==MenuAction.ABOUT)
					{	
						// When the resource flag is "1", About opens a new MainPageActivity with
						// the About items; because ItemsID differs it runs no update checks.
						if (context.getResources().getString(R.string.ShowAboutSubMenu).equals("1"))
						{
							Intent ContentIntent;
							ContentIntent = new Intent(context, MainPageActivity.class);
							ContentIntent.putExtra("MenuTitleID", R.string.about_title );
							ContentIntent.putExtra("ItemsID", R.array.AboutPageItems);
							context.startActivity(ContentIntent);
						}
						else
						{
							Intent ContentIntent;
							ContentIntent = new Intent(context, WebPageViewActivity.class);
							ContentIntent.putExtra("Url", "about.htm");
							ContentIntent.putExtra("Title", context.getResources().getString(R.string.about));
							context.startActivity(ContentIntent);
						}
				}
				else
				if (TheAction==MenuAction.BOOK)
				{
					// Book rows compare id strings against InvisibleBookList and open the first
					// match; with no match nothing opens.
					for (Iterator<BookInfoClass> iterator = BookInfoClass.InvisibleBookList.iterator();iterator.hasNext();){
					
						BookInfoClass BookInfo = iterator.next();
						if (BookInfo.getBookID().equals( CurMenuItemInfo.getBookID() ))
						{
							Intent intent;
							intent = new Intent(context, BookIndexActivity.class);
							intent.putExtra("BookInfo", BookInfo );
							context.startActivity(intent);
							break;
						}
					}
				}
				else
				if (TheAction==MenuAction.APP)
				{
					// App and lecture rows build their BookInfo from a page file rather than from
					// the book list.
					Intent intent;
					intent = new Intent(context, BookIndexActivity.class);
					intent.putExtra("BookInfo", 
							new BookInfoClass().FromPageFile(context, "pageapp.db") );
					context.startActivity(intent);
				}
				else
				if (TheAction==MenuAction.LECS)
				{
					Intent ContentIntent;
					ContentIntent = new Intent(context, MainPageActivity.class);
					// Lectures open a submenu built from the LecItems array.
					ContentIntent.putExtra("MenuTitleID", R.string.lecs );
					ContentIntent.putExtra("ItemsID", R.array.LecItems);
					context.startActivity(ContentIntent);
				}
				if (TheAction==MenuAction.LECSUB)
				{	
					Intent intent;
					intent = new Intent(context, BookIndexActivity.class);
					intent.putExtra("BookInfo", 
							new BookInfoClass().FromPageFile(context, "pagelec.db") );
					context.startActivity(intent);
				}
				else	
				if (TheAction==MenuAction.LECALPHA)
				{	
					Intent intent;
					intent = new Intent(context, BookIndexActivity.class);
					intent.putExtra("BookInfo",
							new BookInfoClass().FromPageFile(context, "pageleca.db") );
					context.startActivity(intent);
				}
				else
				if (TheAction==MenuAction.EXIT)
				{
					// Only this activity finishes; earlier activities on the back stack stay.
					context.finish();
				}
			}
	
		};
	}
	public ArrayAdapter<String> GetAdapter(final Context context){
		ArrayAdapter<String> TheAdapter=new ArrayAdapter<String>(
				context,R.layout.list_view_item,R.id.item_title,TextItems){
							
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v=super.getView(position, convertView, parent);
						// Icons come from MainItems at the same position as the label in
						// TextItems.
						final int DrawResID = MainItems.get(position).IconResID;
						// An IconResID of 0 means no icon: either none was assigned or the icon
						// name did not resolve. A reused row drops the icon of its last item.
						if (DrawResID!=0)
						{
							final Drawable DR=context.getResources().getDrawable(DrawResID);
							// Sized 128 by 128 pixels at the right end of the title.
							DR.setBounds(0, 0, 128, 128);
							TextView Title = (TextView) v.findViewById(R.id.item_title);
							Title.setCompoundDrawables(null, null, DR, null);
						}
						else
							((TextView) v.findViewById(R.id.item_title)).setCompoundDrawables(null, null, null, null);
						return v;
					}
			};
			return TheAdapter;
	}
	
}
