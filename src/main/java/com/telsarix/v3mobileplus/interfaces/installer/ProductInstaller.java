/*
 * Static helpers that find installed app-store packages through PackageManager and hand a product
 * to them by intent, compare a bundled APK's build number with an installed app's versionCode, and
 * install a bundled APK asset. The store helpers return ERR_SUCCESS as soon as startActivity or
 * startService returns, so success means only that the intent was sent. startLocalAPKInstaller
 * relies on InternalManager to copy the asset into the files directory before it points the
 * package installer at that copy.
 */
package com.telsarix.v3mobileplus.interfaces.installer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProductInstaller {

	public static final int ERR_SUCCESS		=  0; 
	public static final int ERR_FAILURE		= -1; 
    
    private static final String PRE_PACKAGENAME = "android.lgt.appstore";
    private static final String NEW_PACKAGENAME = "com.lguplus.appstore";
    private static final String PRELOAD_PACKAGENAME = "com.kt.olleh.storefront";
    private static final String ISTORE_PACKAGENAME = "com.kt.olleh.istore";
    
    /**
     * Results of getInstalledLGUPlusState; installLGUPlus picks its launch path by them.
     */
    private static final int NEW_VERSION_INSTALLED = 0x02;
    private static final int OLD_VERSION_INSTALLED = 0x01;
    private static final int NOT_INSTALLED = 0x00;
    
	public static boolean checkProductVersion(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException {
		
		boolean rtnV = false;
		
        if (packageName == null)
        {
        	rtnV = false;
        }        	
        else
        {
        	try
        	{
        		InputStream in = context.getAssets().open("V3MobilePlus2.0Transaction.apk");
                ZipInputStream zin = new ZipInputStream(in);
                
                ZipEntry ze = null;
                
                while ((ze = zin.getNextEntry()) != null)
                	if (ze.getName().equals("assets/BldInfo.ini"))
                	{
                		INIFileParser mINIFileParser = new INIFileParser();                		
                		// doParsing reads the current zip entry's bytes as the INI text.
                		mINIFileParser.doParsing(zin);
                		String version = mINIFileParser.getValue("Build", "BuildNumber");
                		// fourth dot-separated field of the build number
                		int newVersion = Integer.valueOf(version.split("\\.")[3]).intValue();
                		
                		PackageInfo packageInfo=null;
                		packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                		if(newVersion > packageInfo.versionCode)
                		{
                			rtnV = true;
                		}
                		// The parser has closed the zip stream, so no entry can be read after it.
                		break;
                	}
                	else
                	{
                		zin.closeEntry();
                	}
                // Reached after the break too, since the loop body is only the if/else.
                zin.close();
        	}
        	catch (NullPointerException e)
        	{
        		rtnV = false;
        	}
        }
		
		return rtnV;
	}
	
	public static int getInstalledLGUPlusState(Context context){
		
		// Returns at the first of the two store packages in list order, so if both are installed
		// the result depends on that order.
		List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
	    for(int i=0; i < list.size(); i++) {
	       PackageInfo packageInfo = list.get(i);
	       if (packageInfo.packageName.equals(PRE_PACKAGENAME)) {
	    	  //구버전 사용자 여부 
	    	  return OLD_VERSION_INSTALLED;
	       }
	       else if(packageInfo.packageName.equals(NEW_PACKAGENAME)){
	    	  //신버전
	    	   return NEW_VERSION_INSTALLED;
	       }   
	    }
	    
	    return NOT_INSTALLED;
	}
	
	public static int installLGUPlus(Context context) {
		
		int rtnV = ERR_FAILURE;
		
		int installedState = getInstalledLGUPlusState(context);
		
		if(NOT_INSTALLED == installedState){
			return ERR_FAILURE;
		}
        else{        	
	    	if(OLD_VERSION_INSTALLED == installedState){
	        	// The older store takes an explicit activity with the PID string as a payload
	        	// extra, while the newer one takes an action and a custom-scheme URI that carries
	        	// the same string.
	        	Intent intent = new Intent();
				intent.setClassName(PRE_PACKAGENAME, "android.lgt.appstore.Store");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("payload", "PID=Q04010340550");
				context.startActivity(intent);				
			}
			else{
				Intent intent = new Intent("ozstore.external.linked");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("ozstore://STORE/PID=Q04010340550/0"));
				context.startActivity(intent);
			}
	    	
	        rtnV = ERR_SUCCESS;
        }
        return rtnV;
	}

	public static int installOllehMarket(Context context) {
		
		int rtnV = ERR_FAILURE;
	    if (!isInstalledOllehMarket(context)){
	    	rtnV = ERR_FAILURE;
		}else{
	        Intent i = new Intent();        	
			// Data and type select the receiving service in the installed store; since Android 5.0 a
			// service intent needs the package.
			i.setDataAndType(Uri.parse("81012810"), "vnd.olleh.app.store/vnd.contents.introduce");
			// The check above guarantees that at least one of the two packages is present; the
			// preloaded one is preferred.
			i.setPackage(isInstallationProduct(context, PRELOAD_PACKAGENAME) ? PRELOAD_PACKAGENAME : ISTORE_PACKAGENAME);
			context.startService(i);
			
			rtnV = ERR_SUCCESS;
		}
	    return rtnV;
	}
	
	public static int installTStore(Context context) {
		int rtnV = ERR_FAILURE;
		if (!isInstalledTStore(context)) {
    	  rtnV = ERR_FAILURE;
		} else {
    		  // Success only means the view intent went out; any app that handles the URL may open
    		  // it.
    		  Intent intent = new Intent(Intent.ACTION_VIEW);
             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             intent.setData(Uri.parse("http://tsto.re/0000306997"));              
             context.startActivity(intent);
             rtnV = ERR_SUCCESS;
		}
		return rtnV;
	}
	
	public static int startOpenMarketInstaller(Context context, String categoryURL)
	{
		int rtnV = ERR_FAILURE;
		// categoryURL is not checked beyond null; its scheme decides which app opens it.
		if(categoryURL == null){
			rtnV = ERR_FAILURE;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(categoryURL));
			context.startActivity(intent);
			rtnV = ERR_SUCCESS;
		}
		return rtnV;
	}	
	
	public static boolean isInstallationProduct(Context context, String packageName)
	{
		// Starts true; getPackageInfo throwing NameNotFoundException is the only not-installed
		// signal, and the flag only shapes a result that is discarded.
		boolean rtnV = true;
		
        if (packageName == null)
        	rtnV = false;
        else
        {
        	PackageManager pkgMgr = context.getPackageManager();
        	
    		try {
    			pkgMgr.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
    		} catch (PackageManager.NameNotFoundException e) {
    			rtnV = false;
    		}
        }
		
		return rtnV;
	}
	
	public static boolean isInstalledOllehMarket(Context context) 
	{
		boolean installedOllehMarket = false;
		List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
	    for(int i=0; i < list.size(); i++) {
	       PackageInfo packageInfo = list.get(i);
	       if (packageInfo.packageName.equals(PRELOAD_PACKAGENAME) || packageInfo.packageName.equals(ISTORE_PACKAGENAME) ) {
	    	  	   installedOllehMarket = true;
	    	  	   break;
	       }
	    }
	    return installedOllehMarket;
	}
	
	// T store is detected by a package name containing its id
	public static boolean isInstalledTStore(Context context) 
	{
		boolean installedTStore = false;
		List<ApplicationInfo> list = context.getPackageManager().getInstalledApplications(0);
	    for(int i=0, listSize = list.size(); i < listSize; i++) {
	       if (list.get(i).packageName.indexOf("com.skt.skaf.A000Z00040") != -1) {
	    	   	   installedTStore = true;
	    	   	   break;
	       }
	    }
	    return installedTStore;
	}
	
	public static int startLocalAPKInstaller(Context context, String aliasString)
	{
		int rtnV = ERR_FAILURE;
		
        if (aliasString == null)
        	rtnV = ERR_FAILURE;
        else
        {
            // Set to ERR_SUCCESS first because the copy returns 0 on success, so the comparison
            // below detects its -1.
            rtnV = ERR_SUCCESS;
            
            int copyRtnV = InternalManager.copyAssetToInternalFile(context, aliasString);
            if (rtnV != copyRtnV)
            	rtnV = ERR_FAILURE;
            else
            {
            	// Same location the copy wrote to, since openFileOutput places files in
            	// getFilesDir().
            	String path = context.getFilesDir() + "/" + aliasString;
            	File file = new File(path);
            	if (file.exists() == true)
            	{
        			Uri uri = Uri.fromFile(file);
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			// This MIME type makes the package installer handle the file.
        			intent.setDataAndType(uri, "application/vnd.android.package-archive");
        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			context.startActivity(intent);
            	}
            	else
            		rtnV = ERR_FAILURE;
            }
        }
		
		return rtnV;
	}
}
