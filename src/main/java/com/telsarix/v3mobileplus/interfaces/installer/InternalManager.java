package com.telsarix.v3mobileplus.interfaces.installer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InternalManager {

	/**
	 * Copies an asset into the app's files directory under the same name. The whole asset is read
	 * into one buffer before it is written. Returns 0, or -1 on any exception.
	 */
	public static int copyAssetToInternalFile(Context context, String copyFileName)
	{
		int rtnV = -1;
		
		try {
			InputStream is = context.getAssets().open(copyFileName);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis ); 
			
			int len;
			len = dis.available(); 
			dis.mark(len);
			
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
	        byte[] chunk = new byte[8192];
	        while ((len = dis.read(chunk)) != -1)
	        	bos.write(chunk, 0, len);
	        byte[] filebuffer = bos.toByteArray();
	        
	        // World-readable so the package installer can read the file that
	        // startLocalAPKInstaller hands it. An app that targets Android 7.0 or later gets
	        // SecurityException for this mode, which yields -1; the manifest targets 23.
	        FileOutputStream fos = context.openFileOutput(copyFileName, Context.MODE_WORLD_READABLE);
	        fos.write(filebuffer);
	                
	        dis.close();
			bis.close();
			is.close();
	        fos.close();		
	        
	        rtnV = 0;
		}catch(Exception e) {
			rtnV = -1;
		}
		return rtnV;		
	}
	
	/**
	 * Returns an open stream that the caller must close, or null when the path cannot be opened.
	 */
	public static InputStream readAssetFileStream(String fileFath)
	{
		InputStream rtnV = null;
		
		File file;
	    FileInputStream fis = null;

	    try {

	        file = new File(fileFath);
	        fis = new FileInputStream(file);
	        rtnV = fis;
	    } catch (FileNotFoundException e) {
	    	rtnV = null;
	    } catch (Exception e) {
	    	rtnV = null;
	    } 
	    
	    return rtnV;
	}
	
	/**
	 * Reads the whole file in one call sized by available(). Returns null on any failure.
	 */
	public static byte[] readInternalFileByte(String fileFath){
		
		InputStream is = null; 
		byte[] buffer = null;
		File file;
		
		try{
			file = new File(fileFath);
			is =new FileInputStream(file);			
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		}catch(FileNotFoundException e){
			buffer=null;
		}catch(IOException e){
			buffer=null;
		}catch(Exception e){
			buffer=null;
		}

		return buffer;
	}
	
	/**
	 * Behaves the same as readAssetFileStream.
	 */
	public static InputStream readInternalFileStream(String fileFath)
	{
		InputStream rtnV = null;
		
	    File file;
	    FileInputStream fis = null;
	    
	    try {
	    	file = new File(fileFath);	        
	        fis = new FileInputStream(file);
	        rtnV = fis;
	    } catch (FileNotFoundException e) {
	    	rtnV = null;
	    } catch (Exception e) {
	    	rtnV = null;
	    } 
	    return rtnV;
	}	
	
}
