/*
 * Application object that holds the app-wide reading settings and a few static device helpers. On
 * start it loads the six typefaces from assets once, reads the saved font, weight and size ids
 * from shared preferences, and turns them into DefTextFont and DefTextSize. The same current ids
 * feed GetWebPageHead, which writes them into the inline CSS of every generated page, so Set must
 * run before a page head is built for the change to show. The static methods check network and
 * download-manager availability and read the package's install and update times.
 */
package com.priterex.booklib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.util.List;

public class GlobalApp extends Application{
	// Exclusive Global Settings
	
	int NoBooks = 0;
	
	//Allow User to Download Book Updates From net?
	boolean EnableBookUpdate = true; 
	/**
	 * Filled by Init from the package info; stays 0 when the package lookup fails.
	 */
	long AppLastUpdateTime;
	
	//this variable saves the AssetManager of this Application when AplicationCreates and it will be Used later 
	AssetManager Assets;
	
	// fonts resources
	Typeface	MitraB,Mitra,ZarB,Zar,TrafficB,Traffic,DefTextFont;
	
	
	/**
	 * -1 means the fonts have not been loaded yet; Init tests CurFontId for this. DefTextSize
	 * holds the pixel size picked by GetSize.
	 */
	int CurFontId = -1 , CurBoldId = -1 , CurSizeId = -1 , DefTextSize;
	
	// Main Config for Default Values
	final int DefFontId = R.id.mitra;
	final int DefBoldId = R.id.bold;
	final int DefSizeId = R.id.small;
	
	
	public void onCreate() 
    {
		super.onCreate();
		// Assets must be set before Init, because every createFromAsset call reads from it.
		Assets = getApplicationContext().getAssets();
		Init();
    }

	public void Init ()
	{
		// UpdateFonts sets CurFontId to a saved or default id, so later Init calls skip reloading
		// the typefaces.
		if ( CurFontId == -1 ) 
		{
			MitraB = Typeface.createFromAsset(Assets, "BMitraBold.ttf");
			Mitra = Typeface.createFromAsset(Assets, "BMitra.ttf");
			ZarB = Typeface.createFromAsset(Assets, "BZarBd.ttf");
			Zar = Typeface.createFromAsset(Assets, "BZar.ttf");
			TrafficB = Typeface.createFromAsset(Assets, "BTRAFB.TTF");
			Traffic = Typeface.createFromAsset(Assets, "BTraffic.ttf");	
			UpdateFonts();
		}
		// Runs on every Init call, not just the first.
		AppLastUpdateTime = getAppLastUpdateTime(getApplicationContext());
	}
	
	void UpdateFonts()
	{
		// The preferences are read first so that Set receives the saved ids rather than the -1
		// placeholders.
		FillSavedSettings();
		Set ( CurBoldId , CurFontId , CurSizeId  );
	}

	void FillSavedSettings ()
	{
		// Get Saved Variable
		SharedPreferences Pref = getSharedPreferences(getResources().getString(R.string.app_key), MODE_PRIVATE);
		// A missing key falls back to the matching Def id, so a first run gets Mitra, bold and
		// small.
		CurBoldId = Pref.getInt("FontBold", DefBoldId);
		CurFontId = Pref.getInt("FontFace", DefFontId);
		CurSizeId = Pref.getInt("FontSize", DefSizeId);
	}
	
/************************************************* Font Size and Name *********************/

Typeface GetFont ( int BoldId,  int FontId )
{
	// Any id other than R.id.regular counts as bold, including an unknown one.
	boolean IsBold = BoldId != R.id.regular;
  	// An unknown font id recurses once with the default ids, which always resolve to MitraB
  	// because DefFontId is R.id.mitra and DefBoldId is not regular.
  	return FontId == R.id.mitra?(IsBold?MitraB:Mitra):FontId == R.id.zar?(IsBold?ZarB:Zar):FontId == R.id.traffic?(IsBold?TrafficB:Traffic):GetFont(DefBoldId,DefFontId);
}

int GetSize ( int FontSizeId )
{
	// For example R.id.medium gives 23. An unknown id recurses with DefSizeId (small), giving 19.
	return FontSizeId == R.id.small?19 : FontSizeId == R.id.medium? 23 : FontSizeId == R.id.large? 27 : GetSize ( DefSizeId );
}

/**
 * The ids are stored as given. Only the derived font and size fall back to defaults, so the
 * Get*Name methods must apply their own fallbacks.
 */
void Set ( int BoldId, int FontId, int FontSizeId )
{
	CurBoldId = BoldId;
	CurFontId = FontId;
	CurSizeId = FontSizeId;
	DefTextFont = GetFont ( BoldId, FontId );
	DefTextSize = GetSize ( FontSizeId );
}

String GetFontBoldName ()
{
	// Only R.id.bold yields "bold"; every other id, the regular one included, yields "normal".
	return CurBoldId == R.id.bold?"bold":"normal";
}

String GetFontName ()
{
	// An unknown font id gives "zar" here.
	return CurFontId==R.id.mitra?"mitra":CurFontId==R.id.zar?"zar":CurFontId==R.id.traffic?"traffic":"zar";
}

String GetSizeName ()
{
	// The sizes match GetSize: 19, 23 or 27 px, with 19 for an unknown id.
	return CurSizeId == R.id.small?"19px":CurSizeId == R.id.medium?"23px":CurSizeId == R.id.large?"27px":"19px";		
}

String GetLineHeight ()
{
	// The line heights pair with the sizes: 19 to 30, 23 to 35 and 27 to 40 px.
	return (CurSizeId == R.id.small?"30px":CurSizeId == R.id.medium?"35px":CurSizeId == R.id.large?"40px":"30px");
}

/************************************************* HTML and CSS Code ************************************************* */

static final String MainCss =  "<style>span,p,ul,b,strong,body{direction:rtl;text-align:right;font-family:";
String GetWebPageHead()
{
	// The head completes the open font-family rule of MainCss with the current settings, closes
	// the style block, and opens the body and a content div that GetWebPageFoot closes.
	return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1256\">"+MainCss
			+GetFontName()+";font-weight:"+GetFontBoldName()+";line-height:"+GetLineHeight()+";font-size:"+GetSizeName()+";}</style></head><body dir=rtl><div class=\"content\">";
}

static String GetWebPageFoot ()
{
	// Closes the div, body and html opened by GetWebPageHead.
	return "</div></body></html>";
}

/************************************************* Network and Download ************************************************** */

public static boolean isNetworkConnected(Context context)
{
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // True only when there is an active, connected network and the download manager list activity
    // also resolves.
    return (netInfo != null && netInfo.isConnected() && isDownloadManagerAvailable(context));
}

public static boolean isDownloadManagerAvailable(Context context) {
    try {
        // Below Gingerbread the method always answers false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Looks for one specific launcher activity of the system downloads provider; an empty
            // result means it is absent.
            intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }
        else 
        	return false;
    }
    catch (Exception e) 
    {
        // Any failure in the lookup counts as unavailable.
        return false;
    }
}

// Get Installed TIme
public static long getAppFirstInstallTime(Context context)
{
    long Time = 0L;
    try {
        // Above Froyo the package info supplies firstInstallTime. Older versions fall back to the
        // last-modified time of the installed APK file.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            PackageInfo PackInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            Time = PackInfo.firstInstallTime;
        } else {
            ApplicationInfo AppInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), 0);
            Time = new File(AppInfo.sourceDir).lastModified();
        }
    } catch (PackageManager.NameNotFoundException e) {
    }
    // Stays 0 when the package name is not found.
    return Time;
}

public static long getAppLastUpdateTime(Context context)
{
    long Time = 0L;
    try {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            PackageInfo PackInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            Time = PackInfo.lastUpdateTime;
        } else {
            ApplicationInfo AppInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), 0);
            // On older versions this is the same file time that getAppFirstInstallTime uses, so
            // the two methods return equal values there.
            Time = new File(AppInfo.sourceDir).lastModified();
        }
    } catch (PackageManager.NameNotFoundException e) {
    }
    return Time;
}

}
