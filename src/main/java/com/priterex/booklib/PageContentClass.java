/*
 * Turns one raw page string into a title, optional audio and app descriptions, and the remaining
 * HTML body. The constructor runs FillTitle, FillAudio and FillApp in that order. Each step finds
 * its pb: tag with a regular expression, reads the tag's attributes through GetParser, and removes
 * the tag from the text the next step sees. AppInfoClass compares the app's required version code
 * with the installed package and with a downloaded apk. FillApkStates condenses this into an
 * ApkState and an icon id.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PageContentClass implements Serializable
{
	/**
	 * NOTINSTALLED also covers an installed but older app when the downloaded apk is current.
	 */
	enum ApkState{NOTDOWNLOADED, NOTINSTALLED, NEEDUPGRADE, UPTODATE};
	private static final long serialVersionUID = 1L;
	/**
	 * Taken from the title tag's ver attribute; stays 0 when the attribute is absent or empty.
	 */
	float Ver = 0;
	String Title;
	int PageNo;
	String Content;
	AudioInfoClass AudioInfo = null;
	AppInfoClass AppInfo =  null;

	class VideoInfoClass  implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String Url;
		String Size;
		String Len;
	}

	class AudioInfoClass implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String Url;
		/**
		 * Shown in MB by the page's download label; stays 0 when the size attribute is absent.
		 */
		float Size = 0;
		String Len;
		long QueueID = 0;

		AudioInfoClass(String TagStr) throws XmlPullParserException, IOException
		{
  			// All fields stay at their defaults when the first tag is not pb:Audio.
  			XmlPullParser parser = GetParser(TagStr);

  			if (parser.getName().equals("pb:Audio"))
            {
  				Url = parser.getAttributeValue("", "url");
  				if (parser.getAttributeValue("", "size") != null)
  					Size = Float.parseFloat(parser.getAttributeValue("", "size"));
  				Len = parser.getAttributeValue("", "len");
  			}
		}
	}
	
	class AppInfoClass implements Serializable
	{
		private static final long serialVersionUID = 1L;
  		String VersionName;
		int VersionCode;
		String Title;
		String Size;
	    String IconUrl;
        String PackagePath;
        String MainPath;
	    String Key;// For Relative file url
		String ApkName;
		Drawable AppIcon;
		int IconID;
		/**
		 * Set only by FillApkStates; null until that runs.
		 */
		ApkState State;

		AppInfoClass(String TagStr) throws XmlPullParserException, IOException
		{
  			XmlPullParser parser = GetParser(TagStr);

  			if (parser.getName().equals("pb:App"))
            {
                Size = parser.getAttributeValue("", "size");
		        PackagePath = parser.getAttributeValue("", "packagepath");
		        MainPath = parser.getAttributeValue("", "mainpath");
                // A missing or non-numeric versioncode throws NumberFormatException, which
                // FillApp's catch turns into a null AppInfo.
                VersionCode = Integer.parseInt(parser.getAttributeValue("", "versioncode"));
                VersionName = parser.getAttributeValue("", "versionname");
                IconUrl = parser.getAttributeValue("", "iconurl");
  				Title = parser.getAttributeValue("", "title");
		        Key = parser.getAttributeValue("", "key");
  				ApkName = parser.getAttributeValue("", "apkname");
  			}
		}

		/**
		 * True when a package named PackagePath is installed in any version; it also caches that
		 * package's icon in AppIcon.
		 */
		boolean IsInstalledApp(MyActivity PageContext)
		{
    		PackageManager pm = PageContext.getPackageManager();
            boolean app_installed;
            try
            {
               PackageInfo packageInfo = pm.getPackageInfo(PackagePath, PackageManager.GET_ACTIVITIES);
               if(packageInfo != null)
               {
                  app_installed = true;
                  AppIcon = pm.getApplicationIcon(PackagePath);
               }
               else
                  app_installed = false;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                app_installed = false;
            }
            return app_installed ;
		}

		boolean IsLastInstalledApp(MyActivity PageContext)
		{
    		PackageManager pm = PageContext.getPackageManager();
            boolean app_installed;
            try
            {
               PackageInfo packageInfo = pm.getPackageInfo(PackagePath, PackageManager.GET_ACTIVITIES);
               if(packageInfo != null)
               {
                  // For example, installed versionCode 5 against a required 6 gives false, so the
                  // app counts as outdated.
                  app_installed = packageInfo.versionCode >= VersionCode;
                  AppIcon = pm.getApplicationIcon(PackagePath);
               }
               else
                  app_installed = false;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                app_installed = false;
            }
            return app_installed ;
		}

		/**
		 * Points the archive's application info at the file so loadIcon can read the icon from an
		 * apk that is not installed; the path fields are set only from API 8 up.
		 */
		void FillAppIcon(PackageInfo packageInfo, String LocalFilePath, PackageManager pm)
		{
	    	ApplicationInfo appInfo = packageInfo.applicationInfo;

	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	    	{
	    		appInfo.sourceDir = LocalFilePath;
	    		appInfo.publicSourceDir = LocalFilePath;
	    	}
	    	
	    	AppIcon = packageInfo.applicationInfo.loadIcon(pm);
		}
		
		boolean IsLastApkFile(MyActivity PageContext, String LocalFilePath)
		{
    		PackageManager pm = PageContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(LocalFilePath, PackageManager.GET_ACTIVITIES);

            if (packageInfo != null)
            	FillAppIcon(packageInfo, LocalFilePath, pm);

            // False when the file cannot be read as an apk, or when its versionCode is below
            // VersionCode.
            return packageInfo != null && packageInfo.versionCode >= VersionCode; 
		}

		/**
		 * If the app is not installed, the state is NOTDOWNLOADED or NOTINSTALLED depending on
		 * whether the file exists. If it is installed and there is no file, the installed version
		 * gives UPTODATE or NEEDUPGRADE. If it is installed and the file exists, an older file
		 * gives NEEDUPGRADE; otherwise the installed version gives UPTODATE or NOTINSTALLED. The
		 * return value is IconID.
		 */
		int FillApkStates(MyActivity PageContext)
		{
          	// The apk is looked for at <external storage>/<app key>/app/<Key>.apk.
          	String LocalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PageContext.getResources().getString(R.string.app_key) + "/app/" + Key + ".apk";
          	boolean IsInstalledApp = IsInstalledApp(PageContext);
          	boolean DownloadedFileExists = (new File(LocalFilePath)).exists();
          	boolean IsLastInstalledApp;
          	boolean IsLastApk;
          	
          	if (!IsInstalledApp)
          	{
                if (!DownloadedFileExists)
                {
               		State = ApkState.NOTDOWNLOADED;
               		IconID = R.drawable.download;
                }
                else
                {
            		State = ApkState.NOTINSTALLED;
            		IconID = R.drawable.run;
                }
          	}
          	else
          		if (!DownloadedFileExists)
          		{
                	IsLastInstalledApp = IsLastInstalledApp(PageContext);
                	if (IsLastInstalledApp)
                	{
                		State = ApkState.UPTODATE;
                		IconID = R.drawable.run;
                	}
                	else
                	{
                		State = ApkState.NEEDUPGRADE;
                		IconID = R.drawable.download;
                	}
              	}
              	else
          		{
                	IsLastApk = IsLastApkFile(PageContext, LocalFilePath);
                	if (IsLastApk)
                	{
                		// the last apk is downloaded; it is up to date once it is installed
                		State = IsLastInstalledApp(PageContext) ? ApkState.UPTODATE : ApkState.NOTINSTALLED;
                		IconID = R.drawable.run;
                	}
                	else
                	{
	            		State = ApkState.NEEDUPGRADE;
	            		IconID = R.drawable.download;
                	}
          		}
          	
          	return IconID;
		}
	}

	/**
	 * The XML declaration is prepended and namespace processing is off, so names keep their
	 * literal pb: prefix; nextTag leaves the parser on the first start tag, so getName and
	 * getAttributeValue apply to it.
	 */
	XmlPullParser GetParser(String TagStr) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		StringReader reader = new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + TagStr);
		parser.setInput(reader);
		parser.nextTag();

		return parser;
	}

	/**
	 * Each step strips its tag before the next one runs, so Content ends as the body with the
	 * title, audio and app tags removed and the ends trimmed.
	 */
	PageContentClass(Activity context, String BookTitle, String PageStr, int PageNo) throws XmlPullParserException, IOException
	{
		Content = FillTitle(context, BookTitle, PageStr);
		Content = FillAudio(Content);
		Content = FillApp(Content);
		this.PageNo = PageNo;
	}

	String FillTitle(Activity context, String BookTitle, String PageStr) throws XmlPullParserException, IOException
	{
		// Group 1 is any attribute text and group 2 is the title text; without DOTALL the whole
		// tag must sit on one line.
		Pattern P = Pattern.compile("<pb:Title(.+?)?>(.+?)</pb:Title>");
		Matcher M = P.matcher(PageStr);

		if (M.find())
		{
			// With more than one book the title gets the book as prefix, e.g. book "Poems" and
			// title "Spring" give "Poems/Spring".
			if (((GlobalApp)context.getApplication()).NoBooks > 1)
  			  Title = BookTitle + "/" + M.group(2);
			  else
				  Title = M.group(2);
				  
			if (M.group(1) != null ) // Other Attribute of pb:Title exists.
			{
	  			// The whole matched tag, end tag included, is parsed so the ver attribute can be
	  			// read.
	  			XmlPullParser parser = GetParser(M.group(0));
	  			if (parser.getName().equals("pb:Title"))
	            {
	  				String VerStr = parser.getAttributeValue("", "ver");
	  				if (VerStr != null && !VerStr.equals(""))
	  					Ver = Float.parseFloat(VerStr);
	  			}
			}
			// replace removes every occurrence of the exact tag text, not just the first.
			PageStr = PageStr.replace(M.group(0), "");
		}
		else
		{
			Title = "";
		}
		
		return PageStr;
	}

	String FillAudio(String PageStr)
	{
		// Only the first self-closing tag is used, and the pattern needs at least one character
		// before "/>".
		Pattern P = Pattern.compile("<pb:Audio(.+?)/>");
		Matcher M = P.matcher(PageStr);
		
		if (M.find())
		{
			// A parse failure leaves AudioInfo null, but the tag is still removed from the text.
			try
			{
				AudioInfo = new AudioInfoClass(M.group(0));
			}
			catch (Exception e)
			{
			}
			
			PageStr = PageStr.replace(M.group(0), "");
		}

		return PageStr.trim();
	}

	String FillApp(String PageStr)
	{
		Pattern P = Pattern.compile("<pb:App(.+?)/>");
		Matcher M = P.matcher(PageStr);
		
		if (M.find())
		{
			try
			{
				AppInfo = new AppInfoClass(M.group(0));
			}
			catch (Exception e)
			{
			}
			
			PageStr = PageStr.replace(M.group(0), "");
		}

		return PageStr.trim();
	}
}
