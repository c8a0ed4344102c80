package com.telsarix.enginesdk;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * 파일의 MD5, SHA-256 값을 생성해주는 클래스
 */
public class DigestUtils
{
	/**
	 * Returns lowercase hex, two characters per byte: 32 for MD5, 64 for SHA-256. A missing file
	 * gives null. Read errors and an unknown algorithm are thrown, and the stream is still closed.
	 */
	private static String getFileDigest(String fileName, String digestAlg) throws Exception
	{
		FileInputStream is = null;
		
		try
		{
			File file = new File(fileName);
			
			MessageDigest digest = MessageDigest.getInstance(digestAlg);
			byte[] buffer = new byte[1024];
			StringBuilder builder = new StringBuilder();
			
			if(file.exists())
			{
				is = new FileInputStream(file);
				
				while(true)
				{
					int size = is.read(buffer);
					
					if(size == -1)
						break;

					digest.update(buffer, 0, size);
				}
				
				// Formatter treats a negative byte as unsigned, so -1 gives "ff" and 10 gives
				// "0a".
				for(byte b : digest.digest()) 
				    builder.append(String.format("%02x", b));
				
				return builder.toString();
			}
			
			return null;
		}
		finally
		{

			if(is != null)
				is.close();
		}
	}

	/**<PRE>
	 * 파일의 MD5 값을 생성해주는 메소드
	 * 
	 * @param fileName - 파일경로
	 * @return 성공:MD5값, 실패 - null
	 * @throws Exception </PRE>
	 */
	public static String getFileMD5(@NonNull String fileName) throws Exception
	{
		return getFileDigest(fileName, "MD5");
	}

	/**<PRE>
	 * 파일의 SHA-256 값을 생성해주는 메소드
	 * 
	 * @param fileName - 파일경로
	 * @return 성공:SHA-256값, 실패 - null
	 * @throws Exception </PRE>
	 */
	public static String getFileSHA256(@NonNull String fileName) throws Exception
	{
		return getFileDigest(fileName, "SHA-256");
	}

}
