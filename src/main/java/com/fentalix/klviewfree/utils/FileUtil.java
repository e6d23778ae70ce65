/*
 * Builds app folders on external storage and copies a chosen file into a temp folder. getInitPath
 * and getTempFilePath cache their results in static fields, and the base folder is created on the
 * first call. writeTempFile copies a file under a timestamp name into the folder given by
 * Variables' temp path, then stores the copy's full path in tempFilePath, which getTempFilePath
 * returns from then on. deleteTempFiles empties that same folder.
 */
package com.fentalix.klviewfree.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	private static String initPath = "";
	private static String tempFilePath = "";
	
	public static String getInitPath() {
		// An empty string means the path has not been computed yet. When mkdir fails, for instance
		// because a parent is missing, mkdirs is tried.
		if(initPath.length() == 0) {
			initPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KLView/";
			File savePath = new File(initPath);
			if (!savePath.exists()) {
				if (savePath.mkdir() == false) savePath.mkdirs();
			}
		}
		return initPath;
	}
	public static String getTempFilePath() {
		Log.d("tempFilePath", tempFilePath);
		// Until writeTempFile succeeds, this returns the base folder plus "temp/"; after a success
		// it returns the full path of the last copy.
		if(tempFilePath.length() == 0) {
			if(FileUtil.initPath.length() == 0) {
				getInitPath();
			}
			tempFilePath = FileUtil.initPath + "temp/";				
		}
		Log.d("tempFilePath", tempFilePath);
		return tempFilePath;
	}
	private static long getAvailableInternalMemorySize() { 
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long availableBlocks = stat.getAvailableBlocks(); 
		// Free bytes are free blocks times the block size. For example, 1000 free blocks of 4096
		// bytes give 4,096,000 bytes.
		return availableBlocks * blockSize; 
	}
	private static String getTempFileDirectory() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + Variables.getTempPath();
		Log.d("path", path);
		File savePath = new File(path);
		if (!savePath.exists()) {
			if (savePath.mkdir() == false) savePath.mkdirs();
		}		
		return path;
	}
	public static void deleteTempFiles() {		
		File dir = new File(getTempFileDirectory());
		File[] files = dir.listFiles();
		// Only direct children are deleted; File.delete does not remove a subfolder that still
		// holds files.
		for(File f : files) {
			f.delete();
		}
	}
	public static boolean writeTempFile(String filePath) {
		boolean state = false;
    	File originalFile = new File(filePath);
		// The copy happens only if the source exists and is smaller than the free bytes on the
		// data partition. Otherwise the method returns false and writes nothing.
		if(originalFile.exists() && originalFile.length() < getAvailableInternalMemorySize()) {
			// The name is the current time in milliseconds plus the original extension, if any. For
			// example, "a/photo.jpg" copied at 1700000000000 becomes "1700000000000.jpg".
			String name = originalFile.getName();
			String tempFileName = String.valueOf(System.currentTimeMillis()) + 
					(name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
			File tempFile = new File(getTempFileDirectory() + "/" + tempFileName);
			FileOutputStream fos = null;
			FileInputStream fis = null;
			try {
				fos = new FileOutputStream(tempFile);
				fis = new FileInputStream(originalFile);
				byte[] buf = new byte[1024];
				int length = 0;
				// read returns -1 at the end of the stream, which ends the loop. Each pass writes
				// only the bytes actually read, so a short final chunk is not padded.
				while((length = fis.read(buf)) > 0) {
					fos.write(buf, 0, length);
				}
				fos.flush();
				state = true;
				// This is set only on success, so a failed copy leaves the previous path in place.
				tempFilePath = tempFile.getPath();
			} catch (Exception e) {
				e.printStackTrace();				
			} finally {
				try {
					if(fos != null) fos.close();
					if(fis != null) fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return state;
	}
}
