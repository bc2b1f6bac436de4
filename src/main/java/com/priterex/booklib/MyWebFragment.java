/*
 * Shows one book page in a web view, for the entry at index CurPageIdx in the host activity's
 * BookInfo. onCreateView loads the page content. When the page carries an audio or app tag, it
 * puts a one-row list above the page that plays, downloads, installs or launches that item.
 * InitBrowser wraps the page HTML in the app's shared head and foot and marks search hits in red.
 * The row's getView, the click handler and the download callback share DownloadableFileExists and
 * NeedUpgradeApp, so changing those fields and redrawing the list updates the row's icon and text.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.priterex.booklib.audio.PlayerActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MyWebFragment extends Fragment
{
	/**
	 * Index into PageContext.BookInfo.PageIDs, set in setArguments before the view is built; it is
	 * a list position, not the page number.
	 */
	private int CurPageIdx;
	PageViewActivity PageContext;
	String PageTitle = "";
	PageContentClass PageContent = null;
	String CurBookID;
	@Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // The arguments must carry the "CurPageIdx" int; getInt gives 0 when the key is absent, so
        // the fragment would show the first entry.
        CurPageIdx = args.getInt("CurPageIdx");
    }
	/**
	 * Page number read from the PageIDs entry; it is used both to load the content and to name the
	 * local mp3 file.
	 */
	private int CurPageNo;
    /**
     * Shared by the row's getView and the click handler; the download callback sets it to true, so
     * a redraw switches the row from download to play or install.
     */
    boolean DownloadableFileExists = false;
    boolean NeedUpgradeApp = false;
    ListView DownloadLV = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // The container's context must be a PageViewActivity, since its BookInfo and Query are
        // read below; any other context makes this cast throw.
        PageContext = (PageViewActivity)container.getContext();
        
        // On a read or parse failure the trace is printed and PageContent stays null, so the
        // header row is skipped and the browser gets the fallback text.
        try
        {
			CurBookID = PageContext.BookInfo.getBookID();
	        CurPageNo = PageContext.BookInfo.PageIDs.get(CurPageIdx).PageNo;

			PageContent = PageContext.BookInfo.GetPageContent(PageContext, CurPageNo);
        }
		catch (IOException e)
		{
			e.printStackTrace();
		}
        catch (XmlPullParserException e)
		{
            e.printStackTrace();
		}
		  
  		ViewGroup v = (ViewGroup)inflater.inflate(R.layout.page_fragment, container, false);
		String AppKey = getResources().getString(R.string.app_key);

  		if (PageContent != null && (PageContent.AudioInfo != null || PageContent.AppInfo != null))
  		{
            // The audio path is <external storage>/<app key>/audio/<book id>/<page no>.mp3, e.g.
            // page 7 of book 3 gives .../audio/3/7.mp3; an app tag replaces it with
            // .../app/<Key>.apk.
            String LocalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppKey + "/audio/" + CurBookID + "/" + CurPageNo+".mp3";

            if (PageContent.AppInfo != null)
            	LocalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppKey + "/app/" + PageContent.AppInfo.Key + ".apk";
            	
  			SetHeaderListItem(inflater, v, LocalFilePath, AppKey);
  		}

      	ScrollView PageScrollView = (ScrollView)v.findViewById(R.id.PageScrollView);
        MyWebView browser = (MyWebView)PageScrollView.findViewById(R.id.mywebview);

        // a page that cannot be read shows "Error", as PageViewActivity's shared text does
        InitBrowser(browser, CurPageNo, PageContent != null ? PageContent.Content : "Error", PageContext.Query);
        
  		return v;
	}

    /**
     * Builds the single-row action list above the page and wires its click handler; LocalFilePath
     * is the file whose existence decides between using a local copy and downloading.
     */
    void SetHeaderListItem(LayoutInflater inflater, ViewGroup vgr, final String LocalFilePath, final String AppKey)
    {
        DownloadableFileExists = (new File(LocalFilePath)).exists();
        final boolean IsApp = PageContent.AppInfo != null;
        final boolean IsUptoDateApp;

        if (IsApp)
        {
        	// FillApkStates sets State from the install and file checks. NeedUpgradeApp is a field
        	// so the download callback can clear it, while IsUptoDateApp stays fixed for the life
        	// of the row.
        	PageContent.AppInfo.FillApkStates(PageContext);
        	NeedUpgradeApp = PageContent.AppInfo.State == PageContentClass.ApkState.NEEDUPGRADE;
        	IsUptoDateApp = PageContent.AppInfo.State == PageContentClass.ApkState.UPTODATE;
        }
        else
        	IsUptoDateApp = false;

        final Resources Res = getResources();
        ViewGroup dl = (ViewGroup)inflater.inflate(R.layout.list_view, vgr, false);
        // Indexes 0 and 1 place the list and its separator ahead of the scroll view already in the
        // inflated layout, so the action sits above the page text.
        vgr.addView(dl, 0);
        View sep = inflater.inflate(R.layout.list_view_sep, vgr, false);
        vgr.addView(sep, 1);
        DownloadLV = (ListView)dl.findViewById(android.R.id.list);

        // A single placeholder item gives the list exactly one row; getView always replaces its
        // text, so this string is never shown.
        String[] ItemText = {" "};

        final ArrayAdapter<String> LA = new ArrayAdapter<String>(PageContext, R.layout.list_view_item, R.id.item_title, ItemText) 
    	{
    		@Override public View getView(int position, View convertView, ViewGroup parent)
    	    {
                final View v = super.getView(position, convertView, parent);

                Drawable DR;

                if (IsApp)
                {
                    if (PageContent.AppInfo.AppIcon != null)
                        DR = PageContent.AppInfo.AppIcon;
                    else
                        DR = getResources().getDrawable(PageContent.AppInfo.IconID);
                }
                else
                {
                	if (DownloadableFileExists)
                        DR = Res.getDrawable(R.drawable.audio);
                    else
                        DR = Res.getDrawable(R.drawable.download);
                }

               	// A drawable passed to setCompoundDrawables needs bounds or it draws nothing; 90
               	// by 90 fixes its size at the row's right edge.
               	DR.setBounds( 0, 0, 90, 90 );

                MyTextView TV = (MyTextView)v.findViewById(R.id.item_title);
                
                TV.setCompoundDrawables(null, null, DR, null);
                
                
           		// An up-to-date app gets the launch label. Otherwise the upgrade label wins, then
           		// install when the apk is on disk, else download.
           		if (IsApp)
           		{
           			if (IsUptoDateApp)
           				TV.setText(Res.getString(R.string.app_lunch));
           			else
           			{
           				if (DownloadableFileExists)
           					TV.setText(NeedUpgradeApp ? Res.getString(R.string.app_upgrade) : Res.getString(R.string.app_install));
           				else
           					TV.setText(NeedUpgradeApp ? Res.getString(R.string.app_upgrade) : Res.getString(R.string.app_download));
           			}
           		}
           		else
           			if (PageContent.AudioInfo != null && PageContent.AudioInfo.Size != 0)
           			TV.setText(DownloadableFileExists ? Res.getString(R.string.play_audio) : Res.getString(R.string.download_audio) + " ( " + PageContent.AudioInfo.Size + "MB)");
           		else
           			TV.setText(DownloadableFileExists ? Res.getString(R.string.play_audio) : Res.getString(R.string.download_audio));
          
    	      	return (v);
    	    }
    	};

    		DownloadLV.setAdapter(LA);

    	DownloadLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// Each handled case returns early. What is left (an app not downloaded or needing
            	// upgrade, or audio not on disk) falls through to the download below.
            	if (IsApp)
            	{
            		if (IsUptoDateApp)
            		{
                        Intent LaunchIntent = PageContext.getPackageManager().getLaunchIntentForPackage(PageContent.AppInfo.PackagePath);
            			startActivity(LaunchIntent);
            			return;
            		}
            		else
            		{
            			if (DownloadableFileExists && !NeedUpgradeApp)
            			{
                            Intent SetupIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(LocalFilePath)), "application/vnd.android.package-archive"); 
                            startActivity(SetupIntent);
                            return;
            			}
            		}
            	}
            	else
                    if (DownloadableFileExists)
		            {
		                Intent PlayerIntent = new Intent(PageContext, PlayerActivity.class);
		                // The player receives the whole BookInfo, not just this page.
		                PlayerIntent.putExtra("BookInfo", PageContext.BookInfo);
		                startActivity(PlayerIntent);
		                return;
		            }

            	// Without a connection only an alert is shown and no download starts.
            	if ( !GlobalApp.isNetworkConnected(PageContext) )
            	{
                    AlertDialog.Builder Alert = new AlertDialog.Builder(PageContext);
                    
                    Alert.setTitle(R.string.alert).setMessage(R.string.nointernet)
                        .setNeutralButton(Res.getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        })
                        .show();
            	}
            	else
            	{
                    // The struct gets the title, a 0, the folder relative to external storage, the
                    // file name, the link and the app flag; for audio the folder and name rebuild
                    // the same path as LocalFilePath.
                    final DownloadDialog barProgressDialog = new DownloadDialog(PageContext,
                    		new DownloadStruct(
                              PageContent.Title,
                              0,
                              IsApp ? AppKey+"/app/" : AppKey+"/audio/"+CurBookID+"/",
                              IsApp ? PageContent.AppInfo.ApkName : CurPageNo+".mp3",
                              IsApp ? "http://www.downloads.example/android/link/?p="+PageContent.AppInfo.Key+
                              		"/"+PageContent.AppInfo.ApkName :
                              "http://www.downloads.example/android/link/?p="+AppKey+"/audio/"+CurBookID+"/"+CurPageNo+".mp3&url="+
                              URLEncoder.encode(PageContent.AudioInfo.Url),
                              IsApp
                            ));

                    barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener()
                    {
                        @Override
                        public void DownloadCompleted(ArrayList<DownloadStruct> dA)
                        {
                            // Only the first struct is read, since a single one was queued.
                            DownloadStruct DS = dA.get(0);

                            if (DS.Downloaded)
                            {
                                // The field changes and invalidateViews are posted to the UI
                                // thread, so getView redraws the row with the new icon and text.
                                PageContext.runOnUiThread(new Runnable()
                                {
            		                @Override
            		                public void run()
            		                {
            		                	DownloadableFileExists = true;
            		                	if (IsApp)
                                           NeedUpgradeApp = false;
                                        DownloadLV.invalidateViews();
            		                }
                                });

                                if (IsApp)
                                {
                                    // The installer is opened on the new file, whose path is built
                                    // from the storage root plus the struct's folder and name; the
                                    // activity is then closed.
                                    Intent SetupIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DS.FilePath+DS.FileName)), "application/vnd.android.package-archive"); 
                                    startActivity(SetupIntent);
                                    PageContext.finish();
                                }
                            }
                        }
                    });
                    barProgressDialog.show();
            	}
            }
    	});
    }

	void InitBrowser(MyWebView browser, int PageNo, String PageStr, String Query)
	{
    	// MyWebView keeps its own page number.
    	browser.PageNo = PageNo;
        final WebSettings Settings = browser.getSettings();
        Settings.setSupportZoom(true);

        GlobalApp GApp = ((GlobalApp)PageContext.getApplication());
        String PageHtml = GApp.GetWebPageHead();
                
        PageHtml += PageStr;

        Pattern QueryPattern;
        if (Query != null && !Query.equals(""))
        {
            QueryPattern = Pattern.compile(SearchClass.GetQueryPattern(Query));
            Matcher M = QueryPattern.matcher(PageHtml);

        	// M scans the original string while PageHtml is rewritten. Each term found as group 1
        	// of SearchClass's pattern has all its occurrences wrapped in red. The lookahead skips
        	// text already followed by </font>, so when "cat" is found a second time, the copies
        	// wrapped on the first pass are not wrapped again.
        	while (M.find())
        		PageHtml = PageHtml.replaceAll(Pattern.quote(M.group(1)) + "(?!</font>)", "<font color=red>$0</font>");
        } 
        
        PageHtml +=  GlobalApp.GetWebPageFoot();

        browser.loadDataWithBaseURL("file:///android_asset/", PageHtml, "text/html", "UTF-8", null);
	}
}
