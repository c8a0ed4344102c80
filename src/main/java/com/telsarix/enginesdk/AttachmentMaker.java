package com.telsarix.enginesdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** <PRE>
 * 엔진 폴더의 파일들을 압축하여 첨부파일을 생성하는 클래스
 *
 * - IncludeDirs, IncludeFiles는 includeDirs(), includeFiles() 함수로,
 *   ExcludeDirs, ExcludeFiles는 excludeDirs(), excludeFiles() 함수로 변경 가능하다.</PRE>
 */
class AttachmentMaker
{
	// android ndk에서 다음과 같이 System.Load 사용시 파라미터 규칙
	// lib + [AAA] + .so --> [AAA]를 ()에 기입.
	// (예: libEngineManager.so --> EngineManager) 
	static
	{
		// The native library must be loaded before native_makeAttachment can run. This block runs
		// on first use of the class, so a missing library makes class loading fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("EngineManager");
	}
	private static final String TAG = "AttachmentMaker";
	
	final int BUFFER_SIZE = 1024;

	final String ENGINE_DIR_PATH;		// 엔진 폴더 경로
	final File engineDir;				// 첨부파일 생성시 압축할 엔진 폴더의 파일
	Context context;
	File attachment;					// 생성될 첨부 파일
	
	ArrayList<String> excludeDirs;		// 압축에서 제외할 디렉토리 리스트
	ArrayList<String> excludeFiles;		// 압축에서 제외할 파일 리스트
	
	ArrayList<String> includeDirs;		// 압축에 추가하려는 디렉토리 리스트
	ArrayList<String> includeFiles;		// 압축에 추가하려는 파일 리스트

	final String attachmentPath;		// 첨부파일의 경로

	/**
	 * Only resolves paths here. Nothing on disk is created or deleted until makeAttachment().
	 */
	protected AttachmentMaker(@NonNull Context context, @NonNull String attachmentPath)
	{
		this.context = context;
		this.attachmentPath = attachmentPath;
		attachment = new File(this.attachmentPath);
		// Exclude names are appended to this string with no separator added, and entry names are
		// cut after it. Each exclude name must therefore supply whatever separator this path
		// lacks.
		ENGINE_DIR_PATH = SDKContext.getWorkingDirectory(context);
		engineDir = new File(ENGINE_DIR_PATH);
	}
	
	/** <PRE>
	 * 지정된 경로가 file인지 directory인지 재귀호출 확인하면서 File List 생성
	 *
	 * @param src : 탐색을 시작할 파일 또는 디렉토리
	 * @param list : file 저장할 리스트
	 * @param exceptSet : 압축에서 제외할 파일의 집합 </PRE>
	 */
	private void getFileList(@NonNull File src, HashSet<File> list, @Nullable HashSet<File> exceptSet)
	{
		// Recurses into directories and adds only files to list. exceptSet is checked only against
		// files, by File equality, so the same file reached through a differently spelled path is
		// not excluded.
		if (src.isDirectory())
		{
			File[] childrenList = src.listFiles();
			// An unreadable directory is logged and skipped rather than treated as an error.
			if (childrenList == null)
				SDKLogger.normalLog(TAG, "Can not access " + src.getAbsolutePath() + " folder");
			else
				for(File child : childrenList)
					getFileList(child, list, exceptSet);
		}
		else
			if(exceptSet != null)
			{
				if(!exceptSet.contains(src))
					list.add(src);
			}
			else
				list.add(src);
	}
	
	/** <PRE>
	 * 디렉토리 리스트와 파일 리스트로 파일 집합을 생성하는 메소드
	 *
	 * @param dirNames : 디렉토리 리스트
	 * @param fileNames : 파일 리스트
	 * @param resultSet : 결과 파일 집합
	 * @param isExcept : true이면 dirNames, fileNames를 엔진 폴더 기준 경로로 사용
	 * @return
	 * 		0 : 성공
	 * 		-1 : dirNames 목록에 파일이 포함되었거나 fileNames 목록에 디렉토리가 포함된 경우 </PRE>
	 */
	private int makeFileSet(ArrayList<String> dirNames, ArrayList<String> fileNames, HashSet<File> resultSet, boolean isExcept)
	{
		// dir 목록 추가
		File file;
		
		// A missing entry is skipped silently. A wrong-kind entry returns -1 at once, leaving in
		// resultSet whatever was added before it.
		if (null != dirNames)
			for(String strFile : dirNames)
			{
				if (isExcept)
					file = new File(ENGINE_DIR_PATH + strFile);
				else
					file = new File(strFile);
				if(!file.exists())
					continue; 	// 없는 디렉토리는 집합에 넣지 않음.
				// Passing a null exceptSet adds the directory's files unfiltered.
				if(file.isDirectory()) 
					getFileList(file, resultSet, null);
				else 
					return -1; 	// dir 목록에 파일이 있으면 안됨.
			}

		// file 목록 추가
		if (null != fileNames)
			for(String strFile : fileNames)
			{
				if (isExcept)
					file = new File(ENGINE_DIR_PATH + strFile);
				else
					file = new File(strFile);
				if(!file.exists()) 
					continue; 		// 없는 파일은 집합에 넣지 않음.
				if(!file.isDirectory())
					resultSet.add(file);
				else 
					return -1; 		// file 목록에 디렉토리가 있으면 안됨.
			}
		return 0;
	}
	
	/** <PRE>
	 * 첨부파일에 압축 제외할 디렉토리 목록 설정
	 *
	 * @param excludeList
	 * @return
	 * 		- 0 : 성공
	 * 		- -15 : 입력 값이 null이거나 size가 0인 경우 </PRE>
	 */
	protected int excludeDirs(ArrayList<String> excludeList)
	{
		// The caller's list is kept by reference, so later changes to it show up in
		// makeAttachment(). Because an empty list is rejected, a list cannot be cleared through
		// this method once set.
		if(excludeList == null || excludeList.size() == 0)
			return SDKResultCode.RET_INVALID_PARAM;
		else
		{
			excludeDirs = excludeList;
			return 0;
		}
	}

	/** <PRE>
	 * 첨부파일에 압축 제외할 파일 목록 설정
	 *
	 * @param excludeList
	 * @return
	 * 		- 0 : 성공
	 * 		- -15 : 입력 값이 null이거나 size가 0인 경우 </PRE>
	 */
	protected int excludeFiles(ArrayList<String> excludeList)
	{
		if(excludeList == null || excludeList.size() == 0)
			return SDKResultCode.RET_INVALID_PARAM;
		else
		{
			excludeFiles = excludeList;
			return 0;
		}
	}
	
	/** <PRE>
	 * 첨부파일에 압축 포함할 디렉토리 목록 설정
	 *
	 * @param includeList
	 * @return
	 * 		- 0 : 성공
	 * 		- -15 : 입력 값이 null이거나 size가 0인 경우 </PRE>
	 */
	protected int includeDirs(ArrayList<String> includeList)
	{
		if(includeList == null || includeList.size() == 0)
			return SDKResultCode.RET_INVALID_PARAM;
		else
		{
			includeDirs = includeList;
			return 0;
		}
	}

	/** <PRE>
	 * 첨부파일에 압축 포함할 파일 목록 설정
	 *
	 * @param includeList
	 * @return
	 * 		- 0 : 성공
	 * 		- -15 : 입력 값이 null이거나 size가 0인 경우 </PRE>
	 */
	protected int includeFiles(ArrayList<String> includeList)
	{
		if(includeList == null || includeList.size() == 0)
			return SDKResultCode.RET_INVALID_PARAM;
		else
		{
			includeFiles = includeList;
			return 0;
		}
	}
	
	/** <PRE>
	 * 설정된 file 목록으로 압축파일을 생성하고 native 모듈에 전달한다. 
	 * 
	 * @return
	 * 		- -1 : 첨부 파일 생성 실패 
	 * 		- 그 외 : native_makeAttachment의 결과 </PRE>
	 */
	protected int makeAttachment()
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int result = 0;
		
		ZipOutputStream outputStream = null;
		FileInputStream inputStream = null;
		
		// The exclusions filter only the walk of the engine folder. Files named in the include
		// lists are zipped even if they also match an exclusion.
		HashSet<File> exceptFiles = new HashSet<File>();
		// Collecting into a HashSet means a file reached through both the include lists and the
		// engine walk is zipped once. ZipOutputStream rejects a duplicate entry name.
		HashSet<File> zipFiles = new HashSet<File>();
		
		try
		{
			// Any earlier attachment is removed first, so a failed run never leaves an old archive
			// at this path.
			attachment.delete();
			
			// 제외할 디렉토리와 파일을 제외 파일 집합에 추가
			if(makeFileSet(excludeDirs, excludeFiles, exceptFiles, true) != 0)
				throw new Exception();
			
			// 압축에 포함할 디렉토리와 파일을 포함 파일 집합에 추가
			if(makeFileSet(includeDirs, includeFiles, zipFiles, false) != 0)
				throw new Exception();
			
			// engine directory의 하위 디렉토리 중에서 제외시킬 폴더와 파일은 압축 파일에서도 제외시키자.
			getFileList(engineDir, zipFiles, exceptFiles);
	
			String name;
			
			outputStream = new ZipOutputStream(new FileOutputStream(attachmentPath));
			for(File input : zipFiles)
			{
				// A file may disappear between collection and zipping. Such a file is skipped.
				if(!input.exists())
					continue;
				
				// Only the most recent stream is closed in finally, so each stream is closed at
				// the end of its own iteration.
				inputStream = new FileInputStream(input);
				// Example: with ENGINE_DIR_PATH "/data/e/" and file "/data/e/a/b.dat", the entry
				// name is "a/b.dat". Files outside the engine folder keep their absolute path.
				name = input.getAbsolutePath();
				ZipEntry entry;
				
				// 엔진 폴더 하위 파일은 엔진 폴더 기준 상대 경로로 저장
				if(name.startsWith(ENGINE_DIR_PATH))
					entry = new ZipEntry(name.substring(name.indexOf(ENGINE_DIR_PATH) + ENGINE_DIR_PATH.length()));
				else
					entry = new ZipEntry(name);
				
				entry.setTime(input.lastModified());
				outputStream.putNextEntry(entry);
			
				int length = 0;
				while((length = inputStream.read(buffer)) > 0)
					outputStream.write(buffer, 0, length);
			
				outputStream.closeEntry();
				inputStream.close();
			}
			
			result = 0;
		}
		catch(Exception e)
		{
			// Every failure, including a -1 from makeFileSet, maps to -1. The partial archive is
			// then deleted in finally.
			result = -1;
		}
		finally
		{
			try
			{
				if(inputStream != null)
					inputStream.close();                   
			}
			catch(Exception e)
			{
			}
			try
			{
				if(outputStream != null)
					outputStream.close();    
			}
			catch(Exception e)
			{
				// The central directory is written on close: without it the archive is unreadable.
				result = -1;
			}

			if(result == -1)
				attachment.delete();
		}
		
		// The native module is called only after the zip stream is closed, so it always receives a
		// complete archive.
		if(result == -1)
			return result;
		
		return native_makeAttachment(attachmentPath);
	}

	/** <PRE>
	 * 생성된 첨부파일을 native 모듈에 전달한다.
	 * 
	 * @param attachmentPath : 첨부파일 경로 </PRE>
	 */
	private native int native_makeAttachment(String attachmentPath);
}
