/*
 * Holds one row of the file list: the full path, the parent path, the display name, the size in
 * bytes, the date as text, and whether the entry is a folder. The folder flag is set only by the
 * constructors, and the five-argument constructor always marks the entry as a file.
 */
package com.fentalix.klviewfree.adapters;

public class KLDWGFileData {
	private String mFileFullPath;
	/**
	 * Parent folder of the entry. For a ".." entry this is the folder being shown, and the adapter
	 * uses it to find the upper folder.
	 */
	private String mPath;
	/**
	 * Display name, which may be "..". The adapter's sort, icons and navigation all check for that
	 * exact value.
	 */
	private String mFile;
	private long mSize;
	/**
	 * Date kept as text, so sorting by date compares strings.
	 */
	private String mDate;
	private boolean mIsFolder;
	
	public KLDWGFileData(String filefullpath, String path, String file, long size, String date, boolean isFolder) {
		super();
		this.mFileFullPath = filefullpath;
		this.mPath = path;
		this.mFile = file;
		this.mSize = size;
		this.mDate = date;
		this.mIsFolder = isFolder;
	}
	
	public KLDWGFileData(String filefullpath, String path, String file, long size, String date) {
		super();
		this.mFileFullPath = filefullpath;
		this.mPath = path;
		this.mFile = file;
		this.mSize = size;
		this.mDate = date;
		this.mIsFolder = false;
	}

	public boolean isFolder() {
		return mIsFolder;
	}
	
	public String getPath() {
		return mPath;
	}

	public String getFileFullPath(){
		return mFileFullPath;
	}
	
	public String getFile() {
		return mFile;
	}

	public long getSize() {
		return mSize;
	}

	public String getDate() {
		return mDate;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public void setFileFullPath(String filefullpath){
		this.mFileFullPath = filefullpath;
	}
	
	public void setFile(String file) {
		this.mFile = file;
	}

	public void setSize(long size) {
		this.mSize = size;
	}

	public void setDate(String date) {
		this.mDate = date;
	}
}
