/*
 * Shows one level of a book's table of contents as a searchable list and routes each tap by media
 * type. Folder rows open a deeper copy of this screen, audio pages play when their mp3 is on
 * external storage and download otherwise, and other pages open PageViewActivity; a long press on
 * a text page offers a bookmark. onCreate first settles which media type to list, and may hand off
 * to another screen. FillLists then builds IndexList and the per-row icon or file-exists list in
 * step with BookInfo.TocIDs, and the adapter and click handlers all index them by the same
 * position. When some audio is missing, an extra download-all row is inserted above the list.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.audio.PlayerActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class BookIndexActivity extends MyActivity {

	/**
	 * Comes from the intent; its TocIDs hold this level's entries, and BookPageNo or MarkTitle are
	 * set on it just before it is passed on.
	 */
	BookInfoClass BookInfo;
	ListView MainList;
	ArrayAdapter<String> MyListAdapter;
	/**
	 * One trimmed title per TocIDs entry, in the same order; filtering changes the adapter's
	 * positions but not this list.
	 */
	ArrayList<String> IndexList = new ArrayList<String>();
	MediaTypes TocMediaType;
	/**
	 * Created only for AUDIO; one flag per TocIDs entry, and folder entries are always false.
	 */
	ArrayList<Boolean> MediaFileExistList;
	/**
	 * Created only for APP; holds null for folder entries so indexes match TocIDs.
	 */
	ArrayList<Drawable> ApkIcons;
	ArrayList<Drawable> SeirIcons;
	/**
	 * True while the search text is not blank; the click handlers then map positions back through
	 * the item's title.
	 */
	boolean IsFiltered = false;
	/**
	 * Set to false by FillLists when any audio entry has no local file.
	 */
	boolean AllMediaDownloaded = true;
	/**
	 * Sum of Size over the audio entries without a local file, folders included, shown on the
	 * download-all row as MB.
	 */
	float AllMediaSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean MoreThanOne = false; 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_view);
		final Resources Res = getResources();
		BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		TocMediaType = (MediaTypes) getIntent().getSerializableExtra("TocMediaType");
		// Without these extras, level 0 and line -1 are passed to FillTocIDs.
		final int TocLevelNo = getIntent().getIntExtra("TocLevelNo", 0);
		final int TocLineNo = getIntent().getIntExtra("TocLineNo", -1);
		// TocIDs must be filled here, before FillLists and the adapter read it.
		BookInfo.FillTocIDs(this, TocLineNo, TocLevelNo);
		// In this case the list is shown by MainIndexActivity instead, and this screen closes.
		if (TocMediaType == MediaTypes.SEIR && !BookInfo.TocAllFolder)
		{
			finish();
			Intent intent  = new Intent(BookIndexActivity.this, MainIndexActivity.class);
			intent.putExtra("ListType", R.string.toc_seir);
			intent.putExtra("AddressList", BookInfo.GetCurSeirBookList(this));
			startActivity(intent);
		}
		else {
			// A missing extra is treated as NONE.
			if (TocMediaType == null)
				TocMediaType = MediaTypes.NONE;
			if (TocMediaType == MediaTypes.NONE)
			{
				// True when any two of the three flags hold.
				if ((BookInfo.HasText && BookInfo.HasAudio) || (BookInfo.HasText && BookInfo.HasVideo) || (BookInfo.HasAudio && BookInfo.HasVideo) || (BookInfo.HasText && BookInfo.HasAudio && BookInfo.HasVideo))
					MoreThanOne = true;
				if (MoreThanOne)
				{
					// finish() does not return from onCreate, so the setup after this if still
					// runs for the closing instance.
					finish();
					Intent intent  = new Intent(BookIndexActivity.this, MediaSelectActivity.class);
					intent.putExtra("BookInfo", BookInfo);
					startActivity(intent);				
				}
				else
				{
					// Later checks overwrite earlier ones, so APP wins over VIDEO, VIDEO over
					// AUDIO, AUDIO over TEXT; a book with text and an app lists as APP. With no
					// flag set the type stays NONE.
					if (BookInfo.HasText)
						TocMediaType = MediaTypes.TEXT;
					if (BookInfo.HasAudio)
						TocMediaType = MediaTypes.AUDIO;
					if (BookInfo.HasVideo)
						TocMediaType = MediaTypes.VIDEO;
					if (BookInfo.HasApp)
						TocMediaType = MediaTypes.APP;
				}
			}
			// A nested screen gets its title from the parent; otherwise the book title is used
			// when more than one book exists.
			final String TocTitle = getIntent().getStringExtra("TocTitle");
			if (TocTitle != null && !TocTitle.equals("")) {
				setTitle(TocTitle);
			}
			else {
				if (((GlobalApp)getApplication()).NoBooks > 1)
					setTitle(BookInfo.Title);
				else 
					setTitle(Res.getString(R.string.toc_page));
			}
			// Each list is created only for its own type, and FillLists and getView only touch it
			// under that type.
			if (TocMediaType == MediaTypes.AUDIO)
				MediaFileExistList = new ArrayList<Boolean>();
			if (TocMediaType == MediaTypes.APP)
				ApkIcons = new ArrayList<Drawable>();
			if (TocMediaType == MediaTypes.SEIR)
				SeirIcons = new ArrayList<Drawable>();
			FillLists();

			MainList = (ListView) findViewById(R.id.Main_index_listView);
			// Only an AUDIO listing can reach this, since only the audio branch of FillLists
			// clears the flag.
			if (!AllMediaDownloaded)
				SetDownloadAllListItem((ViewGroup)MainList.getParent());

			MyListAdapter = 
					new ArrayAdapter<String>(this, R.layout.book_index_item, R.id.index_title, IndexList)
			{
				@Override
				public View getView(int position, View view, ViewGroup viewGroup)   {  
					View v = super.getView(position, view, viewGroup);
					MyTextView Title = (MyTextView) v.findViewById(R.id.index_title);
					// Map the (possibly filtered) position back to its index in the full list
			        final int RealPos = IndexList.indexOf(MyListAdapter.getItem(position));
					TocIDClass CurTocID = BookInfo.TocIDs.get(RealPos);
					TextView ThePage = (TextView) v.findViewById(R.id.index_page);
					// A row that shows no page hides its label, and a recycled row shows it again.
					if (ThePage != null)
					{
						ThePage.setVisibility(View.VISIBLE);
						// Page numbers show only for text pages and only when the
						// ShowIndexPageNumber resource is "1"; audio rows show their size, for
						// example "4.5 MB".
						if  (TocMediaType == MediaTypes.TEXT &&  CurTocID.PageNo != -1 && Res.getString(R.string.ShowIndexPageNumber).equals("1"))
							ThePage.setText(CurTocID.PageNo + "");
						else if  (TocMediaType == MediaTypes.AUDIO &&  CurTocID.Size != 0)
							ThePage.setText(CurTocID.Size + " MB");
						else
							ThePage.setVisibility(View.GONE);
					}
					// Base icon size, scaled by Mul: text gives (int)(95*.5)=47 by 64, while audio
					// and app give (int)(128*.7)=89 by 89.
					int IconW = 95;
					int IconH = 128;
					Drawable DR = Res.getDrawable(R.drawable.toctext);
					double Mul = .5;
					// PageNo -1 marks a folder, which gets the folder icon for every media type.
					if (CurTocID.PageNo != -1)
					{
						if  (TocMediaType == MediaTypes.TEXT)
						{
							DR = Res.getDrawable(R.drawable.toctext);
						}
						if (TocMediaType == MediaTypes.AUDIO)
						{
							// A missing local file shows the download icon, and tapping the row
							// downloads it.
							if (MediaFileExistList.get(RealPos))
								DR = Res.getDrawable(R.drawable.audio);
							else
								DR = Res.getDrawable(R.drawable.download);
							IconW = 128;
							Mul = .7;
						}
						if (TocMediaType == MediaTypes.VIDEO)
						{
							DR = Res.getDrawable(R.drawable.tocvideo);
						}
						if (TocMediaType == MediaTypes.APP)
						{
							DR = ApkIcons.get(RealPos);
							IconW = 128;
							Mul = .7;
						}							
					}
					else
					{
						DR = Res.getDrawable(R.drawable.tocfolder); 
					}
					// setCompoundDrawables draws with the bounds already set on the drawable, so
					// they are set here first.
					DR.setBounds(0, 0, (int)(IconW * Mul), (int)(IconH * Mul));
					Title.setCompoundDrawables(null, null, DR, null);
					return v;
				}
			};
			MainList.setAdapter(MyListAdapter);

			MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					int RealPos;
					// Unfiltered positions equal IndexList positions.
					if (!IsFiltered)
					{
						RealPos = position;
					}
					else
					{
						RealPos = IndexList.indexOf(MyListAdapter.getItem(position));						
					}
					TocIDClass CurTocID = BookInfo.TocIDs.get(RealPos);
					int DestPageNo = CurTocID.PageNo;
					// A folder opens this activity again one level deeper at the folder's line.
					if (DestPageNo == -1)
					{
						Intent intent  = new Intent(BookIndexActivity.this, BookIndexActivity.class);
						intent.putExtra("TocLineNo", CurTocID.LineNo);
						intent.putExtra("TocLevelNo", (CurTocID.LevelNo + 1));
						// At the top level the child title is just the entry title; deeper, it is
						// appended as a path, such as "Part 1/Chapter 2".
						if (getTitle().toString().equals(Res.getString(R.string.toc_page)))
							intent.putExtra("TocTitle", TocIDClass.ClearTocItem(CurTocID.Title));
						else 
							intent.putExtra("TocTitle", BookIndexActivity.this.getTitle() + "/" + TocIDClass.ClearTocItem(CurTocID.Title));
						intent.putExtra("BookInfo", BookInfo);
						intent.putExtra("TocMediaType", TocMediaType);
						startActivity(intent);
					}
					else
					{
						// Audio plays if the file exists, else a single download starts; load
						// errors are only printed.
						if (TocMediaType == MediaTypes.AUDIO)
						{
							if (MediaFileExistList.get(RealPos))
							{
								Intent PlayerIntent  = new Intent(BookIndexActivity.this, PlayerActivity.class);
								// The page is set on the shared BookInfo before it is serialized
								// into the intent.
								BookInfo.BookPageNo = DestPageNo;
								PlayerIntent.putExtra("BookInfo", BookInfo);
								startActivity(PlayerIntent);
							}
							else
							{
								try {
									DownloadAudio(IndexList.get(RealPos), DestPageNo, RealPos);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (XmlPullParserException e) {
									e.printStackTrace();
								}
							}
						}
						else
						{
							Intent intent  = new Intent(BookIndexActivity.this, PageViewActivity.class);
							BookInfo.BookPageNo = DestPageNo;
							intent.putExtra("BookInfo", BookInfo);
							startActivity(intent);
						}
					}
				}
			});

			MainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					int RealPos;
					if (!IsFiltered)
					{
						RealPos = position;
					}
					else
					{
						RealPos = IndexList.indexOf(MyListAdapter.getItem(position));						
					}
					final int DestPageNo = BookInfo.TocIDs.get(RealPos).PageNo;
					// Only text pages get the bookmark dialog.
					if (DestPageNo != -1)
					{
						if (TocMediaType == MediaTypes.TEXT)
						{
							DialogFragment BookmarkFragment = new BookmarkDialog();
							Bundle args = new Bundle();
							if (getTitle().toString().equals(Res.getString(R.string.toc_page)))
								BookInfo.MarkTitle = TocIDClass.ClearTocItem(BookInfo.TocIDs.get(RealPos).Title);
							else 
								BookInfo.MarkTitle = BookIndexActivity.this.getTitle() + "/" + TocIDClass.ClearTocItem(BookInfo.TocIDs.get(RealPos).Title);
							BookInfo.BookPageNo = DestPageNo;
							// Scroll is reset so the bookmark points to the top of the page.
							BookInfo.BookScrollPos = 0;
							args.putSerializable("BookInfo", BookInfo);
							BookmarkFragment.setArguments(args);
							BookmarkFragment.show(getSupportFragmentManager(), Res.getString(R.string.setbookmark));
							return true;
						}
					}
					// Where no dialog shows, the long press is left unconsumed, so the regular
					// item click follows.
					return false;
				}
			});

			final EditText ET = (EditText) findViewById(R.id.SearchEditText);
			ET.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// ArrayAdapter filtering runs asynchronously, while IsFiltered is updated at
					// once.
					BookIndexActivity.this.MyListAdapter.getFilter().filter(s);
					
					if (s.toString().trim().length() != 0)
						IsFiltered = true;
					else
						IsFiltered = false;
				}
			});
			// Clearing the text on any focus change also clears the filter through the watcher
			// above.
			ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean focused) {
					if (!focused)
						ET.setVisibility(View.GONE);
					ET.setText("");
					ET.setTextColor(Color.BLACK);
				}
			});
			// Focus goes to the list rather than the search field.
			MainList.requestFocus();
		}
	}

	/**
	 * Rebuilds IndexList and the type's side list from TocIDs, clearing them first so it can be
	 * called again. Each kept entry adds exactly one title and, for AUDIO or APP, one side-list
	 * item, so all lists keep TocIDs indexes.
	 */
	void FillLists()
	{
		String LocalAudioFilePath;
		boolean Exists;
		if (TocMediaType == MediaTypes.AUDIO && MediaFileExistList != null)
			MediaFileExistList.clear();
		if (TocMediaType == MediaTypes.APP && ApkIcons != null)
			ApkIcons.clear();
		if (TocMediaType == MediaTypes.SEIR && SeirIcons != null)
			SeirIcons.clear();
		IndexList.clear();
		for (int Idx = 0; Idx < BookInfo.TocIDs.size(); Idx++)
		{
			TocIDClass TocID = BookInfo.TocIDs.get(Idx);
			if (TocMediaType == MediaTypes.AUDIO)
			{
				Exists = false;
				if (TocID.PageNo != -1)
				{
					// Same relative path DownloadAudio writes to, for example
					// <storage>/<app_key>/audio/<book id>/12.mp3 for page 12.
					LocalAudioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
							"/" + getResources().getString(R.string.app_key) + "/audio/" + BookInfo.getBookID() + "/" + TocID.PageNo + ".mp3"; 
					Exists = new File(LocalAudioFilePath).exists();
				}
				MediaFileExistList.add(Exists);
				if (!Exists)
				{
					// Folder entries keep Exists false, so their Size is added and they count as
					// not downloaded.
					AllMediaSize += TocID.Size; 
					AllMediaDownloaded = false;
				}
			}
			else if (TocMediaType == MediaTypes.APP)
			{
				if (TocID.PageNo != -1)
				{
					PageContentClass PageContent;
					try {
						PageContent = BookInfo.GetPageContent(this, TocID.PageNo);
						// The app's own entry is not listed
						if (PageContent.AppInfo.Key.toLowerCase().equals(getResources().getString(R.string.app_key).toLowerCase()))
						{
							// Removing the entry and stepping Idx back revisits the same index,
							// which now holds the next entry; no title is added, so the lists stay
							// aligned.
							BookInfo.TocIDs.remove(Idx);
							Idx--;
							continue;
						}
							PageContent.AppInfo.FillApkStates(this);
						// The default app icon is used when none is found or the page fails to
						// load, so each app page adds one icon.
						if (PageContent.AppInfo.AppIcon != null)
							ApkIcons.add(PageContent.AppInfo.AppIcon);
						else
							ApkIcons.add(getResources().getDrawable(R.drawable.app));
					} catch (IOException e) {
						e.printStackTrace();
						ApkIcons.add(getResources().getDrawable(R.drawable.app));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						ApkIcons.add(getResources().getDrawable(R.drawable.app));
					}
				}
				else
					// folders get an entry too (they show the folder icon), which keeps this
					// list aligned with TocIDs
					ApkIcons.add(null);
			}
			IndexList.add(TocID.Title.trim());
		}
	}
	
	/**
	 * Inflates a one-row list and inserts it as the parent's second child, with a separator after
	 * it. The row shows AllMediaSize through "##.##", so 12.0 prints "12" and 3.5 prints "3.5".
	 * Tapping it queues every missing file and refreshes the flags when done.
	 */
	void SetDownloadAllListItem(final ViewGroup vgr)
	{
		LayoutInflater inflater = getLayoutInflater();
		final Resources Res = getResources();

		final ViewGroup dl = (ViewGroup) inflater.inflate(R.layout.list_view, vgr, false);  
		vgr.addView( dl, 1 );
		
		View sep = inflater.inflate( R.layout.list_view_sep, vgr, false );  
		vgr.addView( sep, 2);
		
		final ListView LV = (ListView) dl.findViewById(android.R.id.list);
		String[] ItemText = new String[1];
	    ItemText[0] = Res.getString(R.string.download_all);
		ArrayAdapter<String> LA = 
				new ArrayAdapter<String>(this, R.layout.book_index_item, R.id.index_title, ItemText)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				int IconW = 128;
				int IconH = 128;
				Drawable DR = Res.getDrawable(R.drawable.download);
				double Mul = .7;
				DR.setBounds(0, 0, (int)(IconW * Mul), (int)(IconH * Mul));
				MyTextView TV = (MyTextView)v.findViewById(R.id.index_title);
				TV.setTextColor(Color.RED);
				TV.setCompoundDrawables(null, null, DR, null);
				TextView ThePage = (TextView) v.findViewById(R.id.index_page);
				if (ThePage != null)
				{
					ThePage.setText(new DecimalFormat("##.##").format(AllMediaSize) + " MB");
				}
				return v;
			}
		};
		LV.setAdapter(LA);

		LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// AddToDownloadList refills TocIDs of the object it gets for folder entries;
				// giving it a new BookInfoClass leaves this screen's TocIDs untouched.
				if (GlobalApp.isNetworkConnected(BookIndexActivity.this)) {
					final ArrayList<DownloadStruct> DA = new ArrayList<DownloadStruct>();
					for (int Idx = 0; Idx < MediaFileExistList.size(); Idx++)
					{
						if (!MediaFileExistList.get(Idx).booleanValue())
						{
							try {
								if (BookInfo.IndexRecStr != null && !BookInfo.IndexRecStr.equals(""))
								{
									AddToDownloadList(DA, new BookInfoClass(BookIndexActivity.this, BookInfo.IndexRecStr), Idx, BookInfo.TocIDs.get(Idx));
								}
								else
								{
									AddToDownloadList(DA, BookInfoClass.FromPageRec(BookIndexActivity.this, BookInfo.PageRecStr), Idx, BookInfo.TocIDs.get(Idx));
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							}
						}
					}
					// The row is removed before the dialog opens and is not added back here.
					dl.setVisibility(View.GONE);
					vgr.removeView(dl);
					final DownloadDialog barProgressDialog = new DownloadDialog(BookIndexActivity.this, DA);
					barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
						
						@Override
						public void DownloadCompleted(final ArrayList<DownloadStruct> dA) {
							for (DownloadStruct DS : dA)
							{
								// ListIdx -1 marks files found inside folders, which have no flag
								// in this list.
								if (DS.Downloaded && DS.ListIdx != -1)
									MediaFileExistList.set(DS.ListIdx, true);
							}
						    // invalidateViews is run through runOnUiThread, so views redraw on the
						    // UI thread whichever thread reports completion.
						    BookIndexActivity.this.runOnUiThread(new Runnable() {
						        public void run() {
						        	MainList.invalidateViews(); 
						        }
						    });
						}
					});
					barProgressDialog.show();
				}
				else {
					new AlertDialog.Builder(BookIndexActivity.this)
					.setTitle(R.string.alert)
					.setMessage(R.string.nointernet)
					.setNeutralButton(Res.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int arg1) {
									dialog.cancel();
								}
							}).show();
				}
			}
		});
	}

	/**
	 * For a page, queues one file stored under <app_key>/audio/<book id>/<page>.mp3; for a folder,
	 * fills the folder's children into BookInfo and recurses with index -1. The audio source URL
	 * is URL-encoded so its own ? and & stay inside the outer query string.
	 */
	void AddToDownloadList(ArrayList<DownloadStruct> DA, BookInfoClass BookInfo, int Idx, TocIDClass CurTocID) throws IOException, XmlPullParserException
	{
		PageContentClass PageContent = BookInfo.GetPageContent(this, CurTocID.PageNo);

		if (CurTocID.PageNo != -1)
			DA.add(new DownloadStruct(CurTocID.Title, 
					Idx,
					getResources().getString(R.string.app_key) + "/audio" + "/" + BookInfo.getBookID() + "/", 
					CurTocID.PageNo + ".mp3",
					"http://www.booklib.example/android/link/?p="+ getResources().getString(R.string.app_key) + "/audio/" + BookInfo.getBookID() + "/" + CurTocID.PageNo + ".mp3&url="+URLEncoder.encode(PageContent.AudioInfo.Url), false));
		else
		{
			// Folder entry: collect the audio files of its children
			BookInfo.FillTocIDs(this, CurTocID.LineNo, CurTocID.LevelNo + 1);
			for (TocIDClass TocID : BookInfo.TocIDs)
				AddToDownloadList(DA, BookInfo, -1, TocID);
		}
	}
	
	/**
	 * Downloads one page's audio; Pos is the row whose flag turns true when the download succeeds.
	 * Without a network only an alert shows.
	 */
	private void DownloadAudio(String title, int destPageNo, final int Pos) throws IOException, XmlPullParserException
	{
		if (!GlobalApp.isNetworkConnected(this)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert)
			.setMessage(R.string.nointernet)
			.setNeutralButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					}).show();
		}
		else
		{
			PageContentClass PageContent = BookInfo.GetPageContent(this, destPageNo);
			DownloadStruct DS = new DownloadStruct(title, 
					Pos,
					getResources().getString(R.string.app_key) + "/audio" + "/" + BookInfo.getBookID() + "/", 
					destPageNo + ".mp3",
					"http://www.booklib.example/android/link/?p="+ getResources().getString(R.string.app_key) + "/audio/" + BookInfo.getBookID() + "/" + destPageNo + ".mp3&url="+URLEncoder.encode(PageContent.AudioInfo.Url), false);
			DownloadDialog barProgressDialog = new DownloadDialog(BookIndexActivity.this, DS);
			barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
				
				@Override
				public void DownloadCompleted(final ArrayList<DownloadStruct> dA) {
					for (DownloadStruct DS : dA)
					{
						if (DS.Downloaded)
							MediaFileExistList.set(DS.ListIdx, true);
					}
				    BookIndexActivity.this.runOnUiThread(new Runnable() {
				        public void run() {
				        	MainList.invalidateViews(); 
				        }
				    });
				}
			});
			barProgressDialog.show();
		}
	}

	/**
	 * Shows and focuses the search field; returning true marks the search request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		EditText ET = (EditText) findViewById(R.id.SearchEditText);
		ET.setVisibility(TextView.VISIBLE);
		ET.requestFocus();
		return true;
	}
}
