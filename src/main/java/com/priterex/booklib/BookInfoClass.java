package com.priterex.booklib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class BookInfoClass implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * -1 means no numeric ID was parsed; the list loaders drop such records, and getBookID falls
	 * back to BookKey.
	 */
	private int					BookID				= -1;
	float						Ver					= 0;
	/**
	 * PageIdxPos and TocPos are character offsets counted after the header line; PageIDIdx is the
	 * position of BookPageNo inside PageIDs.
	 */
	public int					BookPageNo, PageIDIdx, PageIdxPos = 0, TocPos = 0;
	
	public String				MarkTitle			= "";
	private String				BookKey				= "";
	public String				Title				= "", FileName = "", Date, PageRecStr, IndexRecStr;
	
	int							BookScrollPos;
	boolean						HasAudio, HasVideo, HasText = true, HasApp = false, HasUpdate = false;
	/**
	 * BookInfoFromSDCard is true only when an external copy exists and is newer than the app's
	 * last update; GetBookPageInputStream picks the file source from it.
	 */
	private boolean				BookInfoFromSDCard	= false, ShowInMainList = true;
	
	boolean						IsAppList = false, IsLecture = false, IsSeir = false;
	boolean						EnableBookUpdate;
	boolean						TocAllFolder		= true;
	
	public ArrayList<TocIDClass>	TocIDs				= new ArrayList<TocIDClass>();
	/**
	 * Stays null until FillPageIDs loads the page index; after that it acts as a cache.
	 */
	public ArrayList<PageIDClass>	PageIDs				= null;
	
	/**
	 * Filled by the static GetBookList with the records whose show flag is not 1, and cleared on
	 * each of its calls.
	 */
	static ArrayList<BookInfoClass>	InvisibleBookList	= new ArrayList<BookInfoClass>();
	
	public BookInfoClass()
	{
	}
	
	public BookInfoClass(Activity activity, String TheIndexRec)
	{
		if(TheIndexRec != null)
		{
			this.EnableBookUpdate = ((GlobalApp) activity.getApplication()).EnableBookUpdate;
			
			this.IndexRecStr = TheIndexRec;
			
			Pattern P = Pattern.compile("^([^#]+)#(-?\\d+)(@\\d+)?(v.+)?$");
			Matcher M = P.matcher(TheIndexRec);
			if(M.matches())
			{
				this.Title = M.group(1);
				this.BookID = Integer.parseInt(M.group(2));

				this.FileName = "page" + this.BookID + ".db";
				this.BookInfoFromSDCard = OpenFileFromSDCard(activity, this.FileName);

				if(M.group(3) != null)
					this.ShowInMainList = M.group(3).substring(1, 2).equals("1");

				if(M.group(4) != null)
					this.Ver = Float.parseFloat(M.group(4).substring(1));
			}
		}
	}
	
	public static BookInfoClass FromPageRec(Activity activity, String Rec)
	{
		BookInfoClass BIC = new BookInfoClass();
		
		BIC.FillParamsFromPageRec(activity, Rec);
		
		return BIC;
	}

	/**
	 * Returns null only when reading throws an IOException; a header that does not match the
	 * pattern still yields an object.
	 */
	public BookInfoClass FromPageFile(Activity activity, String FileName)
	{
		BookInfoClass BIC = new BookInfoClass();
		
		BIC.FileName = FileName;
		BIC.EnableBookUpdate = ((GlobalApp) activity.getApplication()).EnableBookUpdate;
		// Must be set before the header is read, because GetBookPageInputStream chooses between
		// external storage and assets from this flag.
		BIC.BookInfoFromSDCard = OpenFileFromSDCard(activity, BIC.FileName);
		if(!BIC.FillParamsFromPageRec(activity))
			BIC = null;
		
		return BIC;
	}
	
	/**
	 * Reads only the header line of the current book file and parses it with the overload below.
	 */
	boolean FillParamsFromPageRec(Activity activity)
	{
		boolean ResultOk;
		try
		{
			InputStreamReader IS = this.GetBookPageInputStream(activity);
			BufferedReader TheReader = new BufferedReader(IS);
			
			String Line = TheReader.readLine();
			
			FillParamsFromPageRec(activity, Line);
			
			TheReader.close();
			IS.close();
			
			ResultOk = true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			ResultOk = false;
		}
		
		return ResultOk;
	}
	
	boolean FillParamsFromPageRec(Activity activity, String PageRec)
	{
		boolean ResultOk = false;
		
		this.PageRecStr = PageRec;
		this.EnableBookUpdate = ((GlobalApp) activity.getApplication()).EnableBookUpdate;

		Pattern P = Pattern.compile("^([^#]+)#([^#]+)#(\\d+)#(\\d+)(@\\d+)?(@.+)?$");
		Matcher M = P.matcher(PageRec);
		if(M.matches())
		{
			this.Title = M.group(1);
			// The keys "app", "lec"/"leca" and "seir" leave BookID at -1 and set BookKey instead.
			// FileName still uses the raw key, so "leca" reads "pageleca.db".
			if(M.group(2).equals("app"))
			{
				this.IsAppList = true;
				this.BookKey = "app";
			}
			else if(M.group(2).equals("lec") || M.group(2).equals("leca"))
			{
				this.IsLecture = true;
				this.BookKey = "lec";
			}
			else if(M.group(2).equals("seir"))
			{
				this.IsSeir = true;
				this.BookKey = "seir";
			}
			else
				this.BookID = Integer.parseInt(M.group(2));
			
			this.FileName = "page" + M.group(2) + ".db";
			this.BookInfoFromSDCard = OpenFileFromSDCard(activity, this.FileName);

			this.PageIdxPos = Integer.parseInt(M.group(3));
			this.TocPos = Integer.parseInt(M.group(4));

			if(M.group(5) != null)
			{
				this.HasText = M.group(5).substring(1, 2).equals("1");
				this.HasAudio = M.group(5).substring(2, 3).equals("1");
				this.HasVideo = M.group(5).substring(3, 4).equals("1");
				if(M.group(5).length() == 5)
					this.HasApp = M.group(5).substring(4, 5).equals("1");
			}
			if(M.group(6) != null)
			{
				String VerStr = M.group(6).substring(1);
				int Idx = VerStr.indexOf('-');
				if(Idx != -1)
				{
					this.Date = VerStr.substring(Idx + 1);
					VerStr = VerStr.substring(0, Idx);
				}
				this.Ver = Float.parseFloat(VerStr);
			}
			
			ResultOk = true;
		}
		
		return ResultOk;
	}
	
	/**
	 * Checks <external storage>/<app_key>/data/<FileName>; a copy modified before
	 * AppLastUpdateTime counts as absent, so the bundled asset is used.
	 */
	boolean OpenFileFromSDCard(Activity activity, String FileName)
	{
		boolean FileExists = false;
		
		String LocalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getResources().getString(R.string.app_key) + "/data/" + FileName;
		File TheFile = new File(LocalFilePath);
		if(TheFile.exists())
		{
			GlobalApp GApp = (GlobalApp) activity.getApplication();
			if(TheFile.lastModified() > GApp.AppLastUpdateTime)
				FileExists = true;
		}
		
		return FileExists;
	}

	InputStreamReader GetBookPageInputStream(Activity activity)
	{
		return GetInputStream(activity, this.BookInfoFromSDCard, this.FileName);
	}
	
	InputStreamReader GetInputStream(Activity activity, boolean ReadFromSDCard, String FileName)
	{
		InputStreamReader IS = null;
		
		// The external file is used only when it was flagged and either book updates are enabled
		// or it is "pageapp.db"; otherwise the file comes from assets under "data/". Both are
		// decoded as windows-1256, and null is returned if opening fails.
		if(ReadFromSDCard && (this.EnableBookUpdate || FileName.equals("pageapp.db")))
		{
			try
			{
				String LocalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getResources().getString(R.string.app_key) + "/data/" + FileName;
				IS = new InputStreamReader(new FileInputStream(LocalFilePath), "windows-1256");
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				IS = new InputStreamReader(activity.getAssets().open("data/" + FileName), "windows-1256");
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return IS;
	}
	
	/**
	 * When PageIDs is already loaded, only PageIDIdx is recomputed for BookPageNo. Otherwise the
	 * method skips the header and PageIdxPos characters, then reads index lines until their
	 * consumed length reaches TocPos - PageIdxPos.
	 */
	public ArrayList<PageIDClass> FillPageIDs(Activity activity)
	{
		if(PageIDs != null)
			PageIDIdx = GetPageIdx(BookPageNo);
		else
		{
			try
			{
				InputStreamReader IS = this.GetBookPageInputStream(activity);
				BufferedReader TheReader = new BufferedReader(IS);
				
				String Line = TheReader.readLine();
				
				FillParamsFromPageRec(activity, Line);
				
				TheReader.skip(PageIdxPos);
				
				int TotalIdxLen = 0;
				PageIDs = new ArrayList<PageIDClass>();
				int IdxLen = TocPos - PageIdxPos;
				while((Line = TheReader.readLine()) != null && TotalIdxLen < IdxLen)
				{
					PageIDClass PageID = new PageIDClass(this.BookID, Line);
					// Entries with no length are skipped but still count toward the consumed
					// length.
					if(PageID.PageLen > 0)
					{
						// Inserting at the front leaves the list in reverse file order.
						PageIDs.add(0, PageID);
						if(PageID.PageNo == this.BookPageNo)
							PageIDIdx = PageIDs.size();
					}
					// Adds 2 per line to account for a two-character line terminator that readLine
					// strips.
					TotalIdxLen += Line.length() + 2;
				}
				TheReader.close();
				IS.close();
				
				// Converts the insertion-time size into an index of the reversed list. Example:
				// with 5 entries kept and the match kept second, PageIDIdx was 2, and the entry
				// now sits at 5-2=3.
				PageIDIdx = PageIDs.size() - PageIDIdx;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return PageIDs;
	}
	
	int GetPageIdx(int PageNo)
	{
		int Idx = 0;
		for(; Idx < PageIDs.size(); Idx++)
			if(PageIDs.get(Idx).PageNo == PageNo)
				return Idx;
		
		// unknown page falls back to the first entry
		return 0;
	}

	/**
	 * Reads PageLen characters starting PagePos characters after the header line, then parses them
	 * into a PageContentClass. Loads the page index first if needed.
	 */
	PageContentClass GetPageContent(Activity activity, int PageNo) throws IOException, XmlPullParserException
	{
		if(PageIDs == null)
			FillPageIDs(activity);
		
		int CurPageIdx = GetPageIdx(PageNo);
		
		PageIDClass PageID = PageIDs.get(CurPageIdx);
		
		char[] Buff = new char[PageID.PageLen]; 
				
		InputStreamReader IS = this.GetBookPageInputStream(activity);
		BufferedReader TheReader = new BufferedReader(IS);
		
		TheReader.readLine();
		
		TheReader.skip(PageID.PagePos);
		
		// one read may return fewer chars than asked, so read until the page is full
		int Got = 0, Len;
		while(Got < PageID.PageLen && (Len = TheReader.read(Buff, Got, PageID.PageLen - Got)) != -1)
			Got += Len;
		
		TheReader.close();
		IS.close();
		
		PageContentClass PC = new PageContentClass(activity, this.Title, new String(Buff), PageNo);

		// Records the parsed title on the index entry.
		PageIDs.get(CurPageIdx).PageTitle = PC.Title;
		
		return PC;
	}
	
	/**
	 * Parses the whole page just to get its title; returns "" on an I/O or parse error.
	 */
	public String GetPageTitle(Activity activity, int PageNo)
	{
		String Title;
		
		try
		{
			PageContentClass PC = this.GetPageContent(activity, PageNo);
			Title = PC.Title;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			Title = "";
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
			Title = "";
		}
		
		return Title;
	}

	/**
	 * Deletes the keys written by SetSharedBookList. For Category "Mark", book "12" and page 30,
	 * these are "MarkBookInfo#12@30", "MarkTitle#12@30" and "MarkPagePos#12@30"; in mark mode no
	 * PageNo key exists.
	 */
	public static void RemoveSharedBookList(Activity activity, String BookID, int BookPageNo, String Category, boolean MarkMode)
	{
		SharedPreferences preferences = activity.getSharedPreferences(activity.getResources().getString(R.string.app_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		String Key = String.valueOf(BookID);
		if(MarkMode)
			Key += "@" + BookPageNo;
		else
			editor.remove(Category + "PageNo#" + Key);

		editor.remove(Category + "BookInfo#" + Key);
		editor.remove(Category + "Title#" + Key);
		editor.remove(Category + "PagePos#" + Key);

		editor.commit();
	}

	/**
	 * Without mark mode there is one entry per book holding its last page; mark mode keys each
	 * entry by book and page. IndexRecStr is stored so that GetSharedBookList can rebuild the
	 * record with the index constructor.
	 */
	public void SetSharedBookList(Context context, String Category, String Title, boolean MarkMode)
	{
		SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		String Key = String.valueOf(this.BookID);
		if(MarkMode)
			Key += "@" + this.BookPageNo;
		else
			editor.putInt(Category + "PageNo#" + Key, this.BookPageNo);
		
		editor.putString(Category + "BookInfo#" + Key, this.IndexRecStr);
		
		// An empty title writes nothing, leaving any title already stored under this key.
		if(!Title.equals(""))
			editor.putString(Category + "Title#" + Key, Title);
		
		editor.putInt(Category + "PagePos#" + Key, this.BookScrollPos);
		
		editor.commit();
	}
	
	/**
	 * Scans every stored key for the Category + "BookInfo#" prefix and rebuilds those records,
	 * dropping ones without a numeric ID. Any exception skips that entry only.
	 */
	static ArrayList<BookInfoClass> GetSharedBookList(Activity activity, String Category, boolean MarkMode)
	{
		ArrayList<BookInfoClass> AddressList = new ArrayList<BookInfoClass>();
		
		SharedPreferences preferences = activity.getSharedPreferences(activity.getResources().getString(R.string.app_key), Context.MODE_PRIVATE);
		Map<String, ?> keys = preferences.getAll();
		for(Map.Entry<String, ?> entry : keys.entrySet())
		{
			String Key = entry.getKey();
			
			if(Key.indexOf(Category + "BookInfo#") == 0)
			{
				try
				{
					BookInfoClass BookInfo = new BookInfoClass(activity, entry.getValue().toString());
					if(BookInfo.BookID != -1)
					{
						String BookPageID = Key.substring((Category + "BookInfo#").length());
						if(MarkMode)
							BookInfo.BookPageNo = Integer.parseInt(BookPageID.substring(BookPageID.indexOf('@') + 1));
						else
							BookInfo.BookPageNo = preferences.getInt(Category + "PageNo#" + BookPageID, 0);
						BookInfo.BookScrollPos = preferences.getInt(Category + "PagePos#" + BookPageID, 0);
						
						BookInfo.MarkTitle = preferences.getString(Category + "Title#" + BookPageID, "");
						
						AddressList.add(0, BookInfo);
					}
				}
				catch(Exception e){}
			}
		}
		return AddressList;
	}
	
	/**
	 * Reads only the non-mark keys, which are addressed by the numeric BookID.
	 */
	void UpdateSharedBookInfo(SharedPreferences preferences, String Category)
	{
		this.BookPageNo = preferences.getInt(Category + "PageNo#" + this.BookID, 0);
		this.BookScrollPos = preferences.getInt(Category + "PagePos#" + this.BookID, 0);
	}
	
	/**
	 * Reads every index line and keeps records with a numeric ID, splitting them between the
	 * returned list and InvisibleBookList by their show flag.
	 */
	public static ArrayList<BookInfoClass> GetBookList(Activity activity, InputStreamReader IS) throws IOException
	{
		BufferedReader TheReader = new BufferedReader(IS);
		
		String Line;
		ArrayList<BookInfoClass> BookList = new ArrayList<BookInfoClass>();
		
		InvisibleBookList.clear();
		while((Line = TheReader.readLine()) != null)
		{
			BookInfoClass BookInfo = new BookInfoClass(activity, Line);
			if(BookInfo.BookID != -1)
				if(BookInfo.ShowInMainList)
					BookList.add(BookInfo);
				else
					InvisibleBookList.add(BookInfo);
		}
		
		TheReader.close();
		
		return BookList;
	}

	/**
	 * The result follows TocIDs order, so FillTocIDs must run first; a book matched by two TOC
	 * entries appears twice.
	 */
	public ArrayList<BookInfoClass> GetCurSeirBookList(Activity activity)
	{
		ArrayList<BookInfoClass> BookList = this.GetBookList(activity);
		ArrayList<BookInfoClass> SeirList = new ArrayList<BookInfoClass>();
		
		for(TocIDClass TocID : this.TocIDs)
			for(BookInfoClass BookInfo : BookList)
				if(TocID.PageNo == BookInfo.BookID )
					SeirList.add(BookInfo);
		
		return SeirList;
	}
	
	public ArrayList<BookInfoClass> GetBookList(Activity activity)
	{
		ArrayList<BookInfoClass> BookList = null;
		
		try
		{
			String FileName = "index.db";
			GlobalApp GApp = (GlobalApp) activity.getApplication();
			// Set before GetInputStream, which checks this flag when choosing the source of
			// "index.db"; the method returns null on an IOException.
			this.EnableBookUpdate = GApp.EnableBookUpdate;
				
			InputStreamReader IS = this.GetInputStream(activity, this.OpenFileFromSDCard(activity, FileName), FileName);
			BookList = GetBookList(activity, IS);
			IS.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return BookList;
	}

	/**
	 * With TocLineNo and TocLevelNo both -1, every line is taken. Example: with TocLineNo 4 and
	 * TocLevelNo 2, lines from 5 onward with exactly two leading tabs are kept, deeper lines are
	 * skipped, and the first line with fewer tabs stops the scan.
	 */
	ArrayList<TocIDClass> FillTocIDs(Activity activity, int TocLineNo, int TocLevelNo)
	{
		// A TocDirection of "0", or an app list, appends entries in file order; otherwise each
		// entry is prepended, which reverses the order.
		boolean Ascending = activity.getResources().getString(R.string.TocDirection).equals("0");
		if(this.IsAppList)
			Ascending = true;

		this.TocIDs.clear();
		this.TocAllFolder = true;
		try
		{
			InputStreamReader IS = this.GetBookPageInputStream(activity);
			BufferedReader TheReader = new BufferedReader(IS);
			String Line = TheReader.readLine();

			FillParamsFromPageRec(activity, Line);

			// Like PageIdxPos, TocPos is counted after the header line.
			TheReader.skip(this.TocPos);

			int LineNo = 0;
			while((Line = TheReader.readLine()) != null)
			{
				LineNo++;
				if(TocLineNo == -1 || LineNo > TocLineNo)
				{
					int CurLevel = GetLevelNo(Line);
					// leaving the subtree below the given line ends the scan
					if(TocLevelNo != -1 && TocLineNo != -1 && CurLevel < TocLevelNo)
						break;
					if(TocLevelNo == -1 || CurLevel == TocLevelNo)
					{
						
						TocIDClass TocID = new TocIDClass(Line);
						TocID.LineNo = LineNo;
						TocID.LevelNo = CurLevel;
						
						// TocAllFolder stays true only if no line at the chosen level points to a
						// page, whether or not that line passes the media filter.
						if(TocID.PageNo != -1)
							this.TocAllFolder = false;

						// Folder entries are always kept; page entries are kept only when the book
						// and the entry share a media type.
						if(TocID.PageNo == -1)
						{
							if(Ascending)
								this.TocIDs.add(TocID);
							else
								this.TocIDs.add(0, TocID);
						}
						else
						if(this.HasText && TocID.HasText)
						{
							if(Ascending)
								this.TocIDs.add(TocID);
							else
								this.TocIDs.add(0, TocID);
						}
						else if(this.HasAudio && TocID.HasAudio)
						{
							if(Ascending)
								this.TocIDs.add(TocID);
							else
								this.TocIDs.add(0, TocID);
						}
						else if(this.HasVideo && TocID.HasVideo)
						{
							if(Ascending)
								this.TocIDs.add(TocID);
							else
								this.TocIDs.add(0, TocID);
						}
						else if(this.HasApp && TocID.HasApp)
						{
							if(Ascending)
								this.TocIDs.add(TocID);
							else
								this.TocIDs.add(0, TocID);
						}
					}
				}
			}

			TheReader.close();
			IS.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return TocIDs;
	}
	
	/**
	 * Counts leading tabs, for example "\t\tX" gives 2; a line made only of tabs gives its length.
	 */
	int GetLevelNo(String Line)
	{
		int Idx = 0;
		for(; Idx < Line.length(); Idx++)
		{
			if(Line.charAt(Idx) != '\t')
				break;
		}

		return Idx;
	}
	
	/**
	 * Returns the numeric ID as text, or otherwise BookKey ("app", "lec", "seir", or "" if none
	 * was set).
	 */
	public String getBookID()
	{
		if(this.BookID != -1)
			return String.valueOf(this.BookID);
		else
			return this.BookKey;
	}
	
	public void setBookID(int bookID)
	{
		this.BookID = bookID;
	}
}
