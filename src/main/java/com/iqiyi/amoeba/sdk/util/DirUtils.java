/*
 * Walks a directory tree and returns the number and total byte size of its regular files, together
 * with a nested JSON listing whose file entries carry name, length and a CRC from SdkUtils.
 */
package com.iqiyi.amoeba.sdk.util;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成目录下文件清单
 * 
 */
public class DirUtils {
	
	private static String TAG = "AMB_UTIL_DirUtils";
	
	public static class DirInfo {
		public int fileCount;
		public long totalSize;
		public JSONObject json;
	}
	
	public static DirInfo summarizeDir(String path){
		
		DirInfo dirInfo = new DirInfo();
		dirInfo.json = new JSONObject();
		
		File rootDir = new File(path);
				
		try {
			// Example: a root holding a.txt of 10 bytes and sub/b.txt of 5 bytes yields count 2
			// and size 15, while a JSONException thrown during the walk leaves both counts at
			// zero.
			DirInfo subDir = summarizeRecursive(rootDir);
			
			dirInfo.fileCount = subDir.fileCount;
			dirInfo.totalSize = subDir.totalSize;
			
			dirInfo.json.put("count", dirInfo.fileCount);
			dirInfo.json.put("size", dirInfo.totalSize);
			
			dirInfo.json.put("list", subDir.json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dirInfo;
	}
	
	private static DirInfo summarizeRecursive(File dir) throws JSONException{
		
		DirInfo dirInfo = new DirInfo();
		dirInfo.json = new JSONObject();
		
		JSONArray files = new JSONArray();
	    
		File fileList[] = dir.listFiles();
		// listFiles returns null for a non-directory or an unreadable path, which leaves an empty
		// files array and zero totals.
		if (fileList != null){
			for (File file : fileList){
				if (file.isDirectory()){
					DirInfo subDir = summarizeRecursive(file);
					dirInfo.fileCount += subDir.fileCount;
					dirInfo.totalSize += subDir.totalSize;
					
					files.put(subDir.json);
				} else {
					dirInfo.fileCount++;
					dirInfo.totalSize += file.length();
					
					JSONObject json = new JSONObject();
					json.put("name", file.getName());
					json.put("length", file.length());
					json.put("crc", SdkUtils.calcCrc(file.getAbsolutePath()));
					
					files.put(json);
				}
			}
		}
		
		dirInfo.json.put("name",  dir.getName());
		dirInfo.json.put("files",  files);
		
		return dirInfo;
	}
}
