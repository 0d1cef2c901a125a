/*
 * Thin helpers over java.io.File that create folders, check whether a path exists, write and read
 * text files, delete recursively and check whether external storage is mounted. readFile reads
 * only when isAvailableSdcard reports the storage as mounted, and writeFile and readFile release
 * their streams through Util.close. Failures come back as false or null rather than as exceptions.
 */
package com.evraren.internal.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class StorageUtil {
	private static final String		TAG		= StorageUtil.class.getName();
	
	/**
	 * 해당 디렉토리 생성
	 * 
	 * @Method Name : makeFolder
	 * @return
	 * @param folderPath
	 */
	public static boolean makeFolder(String folderPath) {
		// Returns false both when mkdirs fails and when the directory already exists, so false
		// does not mean the folder is missing.
		boolean result = true;
		File file = new File(folderPath);

		if (file.exists() && file.isDirectory()) {
			result = false;
		} else if (!file.mkdirs()) {
			result = false;
		}
		return result;
	}
	
	/**
	 * 해당 디렉토리 존재유무
	 * 
	 * @Method Name : isExistFolder
	 * @param folderPath
	 * @return
	 */
	public static boolean isExistFolder(String folderPath) {
		File file = new File(folderPath);
		// True for any existing path, including a plain file, not only a directory.
		return file.exists();
	}

	public static boolean writeFile(String path, String data, boolean append) {
		BufferedWriter writer = null;
		boolean result = false;
		try {
			File file = new File(path);
			// An existing read-only file is skipped without throwing, and a missing file is
			// created by FileWriter. When append is false, existing content is overwritten.
			if (file.exists() && !file.canWrite()) {
				result = false;
			} else {
				writer = new BufferedWriter(new FileWriter(file, append));
				writer.write(data);
				writer.flush();
				result = true;
			}
		} catch (Exception e) {
			SelvasLog.e(TAG, e.getMessage(), e);
		} finally {
			Util.close(writer);
		}
		return result;
	}
	
	public static String readFile(String path) {
        String contentStr = null;
        // Returns null when storage is not mounted or the file is missing, and an empty string for
        // an empty file.
        if(isAvailableSdcard()){
        	File file = new File(path);
        	if(file.exists()){
	        	BufferedReader reader = null;
	        	StringBuilder contents = new StringBuilder();
	    	    try {
	    	    	reader = new BufferedReader(new FileReader(path));
	    	    	String line = "";
	    	    	while(true) {
	    	    	    line = reader.readLine();
	    	    	    if (line == null) {
	    	    	        break;
	    	    	     }
	    	    	     // Line terminators are dropped, so the lines a and b come back as ab.
	    	    	     contents.append(line);
	    	    	 }
	    	    	reader.close();
	    	    	// Setting the reader to null after closing it stops Util.close in finally from
	    	    	// closing it a second time.
	    	    	reader = null;
	    	    }catch (Exception e) {
	    	        e.printStackTrace();
	    	        return null;
	    	    } finally {
	    	    	Util.close(reader);
	    	    }
	    	    // reached only when the whole file was read; a read error returns null above
	    	    contentStr = contents.toString();
        	}
        }
        return contentStr;
	}
	
	public static boolean deleteFile(String filepath) {
		if(filepath != null) {
			File file = new File(filepath);
			if(file.exists()) {
				if(file.isDirectory()) {
					File[] files = file.listFiles();
					if(files != null) {
						for(File temp : files) {
							if(temp.isDirectory()) {
								// Subdirectories are emptied first because File.delete removes
								// only empty directories. Results of child deletes are ignored,
								// and the return value reflects only the top-level delete.
								deleteFile(temp.getAbsolutePath());
							}
							temp.delete();
						}
					}
				}
				return file.delete();
			}
		}
		return false;
	}
	
	public static boolean isAvailableSdcard(){
		boolean isExist = false;
		String sdcardState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a read-only mount returns false.
		if (sdcardState.equals(Environment.MEDIA_MOUNTED)){
			isExist = true;
		}
		return isExist;
	}
}
