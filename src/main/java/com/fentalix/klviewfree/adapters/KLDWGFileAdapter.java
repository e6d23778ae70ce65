/*
 * Lists drawing files and folders and opens the one the user taps. There are three sources: every
 * file recorded in a database filled by a background scan of external storage, the folders from
 * that database, or a live walk of the storage tree. Each loader clears the list and then posts
 * one ADD_DWGFILE message per entry to mHandler, followed by a SHOW_* message. Because the queue
 * runs messages in order, the heading is set only after every entry has been added. Tapping a
 * folder row lists that folder in place; tapping a file row starts either KLViewActivity or an
 * ACTION_VIEW intent, depending on mLinkProgram.
 */
package com.fentalix.klviewfree.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalix.klviewfree.KLViewActivity;
import com.fentalix.klviewfree.R;
import com.fentalix.klviewfree.utils.Variables;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class KLDWGFileAdapter extends ArrayAdapter<KLDWGFileData> {

	/**
	 * Folder that was last opened by tapping a folder row; it stays null until the first such tap.
	 */
	private String mCurrentFolder;

	private Context mContext;
	/**
	 * True when the list came from the database (showFiles or showFolders) and false in tree mode.
	 * It decides where ".." leads and whether subfolders are listed.
	 */
	private boolean mIsDBData;

	/**
	 * what codes of messages handled by mHandler: adding one entry, scan finished, and the three
	 * kinds of heading text.
	 */
	private final int ADD_DWGFILE = 0;
	private final int FILE_SCAN = 1;
	
	private final int SHOW_FILES = 2;
	private final int SHOW_FOLDERS = 3;
	private final int SHOW_TREES = 4;

	/**
	 * Progress dialog shown by fileScan; it is dismissed when the FILE_SCAN message arrives.
	 */
	private ProgressDialog mPd;

	private int mListType = Variables.LISTTYPE_SHOW_FILES; // 0: showFiles(); DBData 사용, 1: showFolders(); DBData 사용, 2: showTree();

	private int mLinkProgram = Variables.LINKPROGRAM_KLVIEW; // 0: KLView로, 1: 외부 프로그램으로
	
	/**
	 * Orders entries by name (type 0), size (1) or date (2), ascending or descending. All three
	 * compare strings, and ".." is always kept first.
	 */
	private class KLDWGFileComparator implements Comparator<KLDWGFileData> {

		private int mCompareType = 0;
		private boolean mAsc = true;
		
		public KLDWGFileComparator(int type, boolean asc) {
			mCompareType = type;
			mAsc = asc;
		}

		public int compare(KLDWGFileData o1, KLDWGFileData o2) {
			int nResult = 0;
			
			// ".." comes before every other entry, so it stays at the top.
			if (o1.getFile().equals("..") || o2.getFile().equals("..")) // ".." 만은 최상단에 표시되게 하기 위해서...
				return Boolean.compare(!o1.getFile().equals(".."), !o2.getFile().equals(".."));
			
			// A compare type outside 0 to 2 leaves both strings empty, so every pair compares
			// equal and the order does not change.
			String str1 = "";
			String str2 = "";
			switch (mCompareType) {
			case 0: // 이름순
				str1 = o1.getFile();
				str2 = o2.getFile();
				break;
			case 1: // 사이즈순
				// Sizes are zero-padded to 20 digits so that the string order matches the numeric
				// order: 9 becomes "...0009" and 10 becomes "...0010", so 9 sorts first, where "9"
				// against "10" would put 10 first.
				str1 = String.format("%020d", o1.getSize());
				str2 = String.format("%020d", o2.getSize());
				break;
			case 2: // 날짜순
				// Dates built by _findInPath use the "yyyy-MM-dd HH.mm.ss" pattern, so for those
				// entries the string order is also the time order.
				str1 = o1.getDate();
				str2 = o2.getDate();
				break;
			}
			if (mAsc)
				nResult = str1.compareTo(str2);
			else
				nResult = str2.compareTo(str1);
			return nResult;
		}
	}
	
	public int getListType() {
		return mListType;
	}

	public void setListType(int type) {
		mListType = type;
	}

	public int getLinkProgram() {
		return mLinkProgram;
	}

	public void setLinkProgram(int link) {
		mLinkProgram = link;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			KLDWGFileData oData = null;
			
			// Builds a new row on every call rather than reusing convertView. Any exception in
			// this block leads to null being returned.
			if (this.getCount() < 1)
				return convertView;

			oData = getItem(position);

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.listrow, parent, false);

			ImageView fileimage_img = (ImageView) rowView
					.findViewById(R.id.fileimage);
			if (oData.isFolder() == false) { // 파일일 경우
				fileimage_img.setImageResource(R.drawable.klview_icon);

				TextView date_txt = (TextView) rowView.findViewById(R.id.filedate);
				date_txt.setText(oData.getDate());

				TextView size_txt = (TextView) rowView.findViewById(R.id.filesize);

				// Integer division always rounds down. For example, 5,000,000 bytes is over
				// 1,048,576, so it shows "4Mb". Exactly 1,048,576 bytes is not over that limit and
				// shows "1024kb", and anything under 1024 bytes shows "0kb".
				long size = oData.getSize();
				String metric;
				if (size > 1073741824) { // gigabyte
					size = size / 1073741824;
					metric = "Gb";
				} else if (size > 1048576) { // megabyte
					size = size / 1048576;
					metric = "Mb";
				} else { // kilobyte
					size = size / 1024;
					metric = "kb";
				}
				size_txt.setText(String.valueOf(size).concat(metric));

				rowView.setOnClickListener(new DWGFileOpen(mContext, oData
						.getFileFullPath(), oData.getFile()));
			} else {
				fileimage_img.setImageResource(R.drawable.ic_folder);
				// The path passed here is the entry's parent. For "..", that parent is the folder
				// being shown, and FolderOpen works the upper folder out from it.
				rowView.setOnClickListener(new FolderOpen(this, oData.getPath(), oData.getFile()));
			}

			// The ".." row shows no path line and gets the up-folder icon in place of the folder
			// icon.
			if (!oData.getFile().equals("..")) {
				TextView filepath_txt = (TextView) rowView
						.findViewById(R.id.filepath);
				filepath_txt.setText(oData.getPath() + "/");
			} else {
				fileimage_img.setImageResource(R.drawable.ic_upfolder);
			}
			TextView filename_txt = (TextView) rowView.findViewById(R.id.filename);
			filename_txt.setText(oData.getFile());

			return rowView;

		} catch (Exception e) {
		}
		return null;
	}

	public KLDWGFileAdapter(Context context){
		super(context, R.layout.listrow);
		mContext = context;
	}

	private class FolderOpen implements View.OnClickListener {
		private String mFilePath;
		private String mFileName;
		private KLDWGFileAdapter mParent;

		public FolderOpen(KLDWGFileAdapter parent, String filepath, String filename) {
			mFilePath = filepath;
			mFileName = filename;
			mParent = parent;
		}

		public void onClick(View v) {
			String folder;
			// Going up: in database mode this returns to the folder list. In tree mode it keeps
			// the shown folder's path up to and including its last "/"; for example, "/sdcard/a"
			// becomes "/sdcard/".
			if (mFileName.equals("..")) {
				// 위로 폴더 이동이라면
				if (mIsDBData == true) {
					showFolders();
					return;
				} else {
					folder = mFilePath.substring(0, mFilePath.lastIndexOf("/")+1);
				}
			} else {
				// 아래로 폴더 이동이라면
				folder = mFilePath.concat("/").concat(mFileName);
			}
																
			// Removes the doubled slash that appears when the path already ends in "/".
			folder = folder.replace("//", "/");
			
			// A target of "/" is ignored, so the listing never climbs to the filesystem root.
			if (!folder.toLowerCase().equals("/")) {
				mParent.clear();
				mCurrentFolder = folder;
				File currentDir = new File(folder);
				// The folder is listed with the current mIsDBData. A folder opened from the
				// database folder list therefore shows only its files and "..", with no
				// subfolders.
				_findInPath(currentDir);
			}
		}
	}
	
	private class DWGFileOpen implements View.OnClickListener {
		private String mFilePath;
		private String mFileName;
		private Context mContext;

		public DWGFileOpen(Context context, String filepath, String filename) {
			mFilePath = filepath;
			mFileName = filename;
			mContext = context;
		}

		public void onClick(View v) {
			
			// Both branches cast mContext to Activity, so this adapter must be built with an
			// Activity. The viewer receives the path as "file" and the name as "filename".
			if (mLinkProgram == Variables.LINKPROGRAM_KLVIEW) {
				Intent myIntent = new Intent(mContext, KLViewActivity.class);
				myIntent.putExtra("file", mFilePath);
				myIntent.putExtra("filename", mFileName);
				((Activity) mContext).startActivityForResult(myIntent, 0);
			} else {
				Intent fileLinkIntent = new Intent(Intent.ACTION_VIEW);
				fileLinkIntent.addCategory(Intent.CATEGORY_DEFAULT);
				File file = new File(mFilePath);
				fileLinkIntent.setDataAndType(Uri.fromFile(file), "image/*");
				((Activity) mContext).startActivityForResult(fileLinkIntent, 0);
			}
		}
	}

	/**
	 * Tied to the looper of the thread that builds the adapter. All changes to the list happen
	 * here, including those started by fileScan's worker thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Resources res = mContext.getResources();
			String[] title = res.getStringArray(R.array.dwgfileadapter);

			KLDWGFileData new_file = null;

			switch (msg.what) {
			case ADD_DWGFILE:
				new_file = (KLDWGFileData) msg.obj;
				add(new_file);
				break;
			case FILE_SCAN:
				mPd.dismiss();
				ListLoad();
				break;
			case SHOW_FILES:
				TextView tvFileCount = (TextView)((Activity)mContext).findViewById(R.id.filecount);
				// Indices 0 to 2 of the string array are the headings for the files, folders and
				// tree views; only the files heading gets the count, for example title[0] +
				// "(12)".
				tvFileCount.setText(title[0] + "(" + getCount() + ")");
				break;
			case SHOW_FOLDERS:
				tvFileCount = (TextView)((Activity)mContext).findViewById(R.id.filecount);
				tvFileCount.setText(title[1]);
				break;
			case SHOW_TREES:
				tvFileCount = (TextView)((Activity)mContext).findViewById(R.id.filecount);
				tvFileCount.setText(title[2]);
				break;
			}
		}
	};

	/********** mListType에 따라 목록을 불러오는 함수 ******************/
	public void ListLoad() {
		// Any unknown list type falls back to the files list.
		switch(mListType) {
		case Variables.LISTTYPE_SHOW_FILES:
			showFiles();
			break;
		case Variables.LISTTYPE_SHOW_FOLDERS:
			showFolders();
			break;
		case Variables.LISTTYPE_SHOW_TREES:
			showTree();
			break;
		default:
			showFiles();
			break;
		}
	}

	public void ListSort(int nSortType, boolean bAscending) {
		KLDWGFileComparator comp = new KLDWGFileComparator(nSortType, bAscending);
		// Sorts the entries already in the adapter; a later reload puts them back in loading
		// order.
		sort(comp);
	}
	
	public String getCurrentFolder() {
		return mCurrentFolder;
	}
	
	/********* DB에 저장된 데이터의 개수를 반환 ********************/
	public int getDBDataCount() {
		// Opens the database, counts the rows returned by fetchAllData, and closes both again.
		KLDrawFileDBAdapter db = new KLDrawFileDBAdapter(mContext);
		db.open();
		Cursor c = db.fetchAllData();
		int nCount = c.getCount();
		c.close();
		db.close();
		
		return nCount; 
	}

	/******************** 파일 검색 ***************************/
	public void fileScan() {
		// The dialog is not cancelable, so it stays on screen until FILE_SCAN dismisses it.
		mPd = ProgressDialog
				.show(mContext, "",
						mContext.getResources().getString(R.string.dwgfilesearch), true,
						false);

		// Rebuilds the database off the UI thread: it empties the database, then loads it from
		// external storage, but only if that storage is a directory. FILE_SCAN is sent in either
		// case, which dismisses the dialog and reloads the current view.
		new Thread(new Runnable() {
			public void run() {

				File sdcard = Environment.getExternalStorageDirectory();
				if (sdcard.isDirectory()) {
					KLDrawFileDBAdapter db = new KLDrawFileDBAdapter(mContext);
					db.open();
					db.removeAllData();
					db.loadData(sdcard);
					db.close();
				}

				mHandler.sendEmptyMessage(FILE_SCAN);
				
			}
		}).start();
	}

	/* listview 데이터 loading 함수들 */
	private void showFiles() {
		// Clears the list at once, but adds the entries later through mHandler, so they appear
		// only after the queued messages run.
		this.clear();
		mIsDBData = true;

		KLDrawFileDBAdapter db = new KLDrawFileDBAdapter(mContext);
		db.open();

		Cursor c = db.fetchAllData();
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			// Columns 0 to 3 are read as folder, name, size and date. The size column must parse
			// as a long, or parseLong throws.
			KLDWGFileData file = new KLDWGFileData(c.getString(0) + "/" + c.getString(1),
													c.getString(0),
													c.getString(1), 
													Long.parseLong(c.getString(2)), 
													c.getString(3),
													false); 
			mHandler.sendMessage(mHandler.obtainMessage(ADD_DWGFILE, file));
			c.moveToNext();
		}
		c.close();
		db.close();
		
		// Posted after every ADD_DWGFILE, so the count in the heading includes all the rows.
		mHandler.sendEmptyMessage(SHOW_FILES);
	}

	private void showFolders() {
		this.clear();
		mIsDBData = true;
		
		KLDrawFileDBAdapter db = new KLDrawFileDBAdapter(mContext);
		db.open();
		Cursor c = db.getFoldersFromDB();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			File dir = new File(c.getString(0));
			// Folder rows have size 0 and no date, with the folder's parent and name split out the
			// same way as for files.
			KLDWGFileData file = new KLDWGFileData(dir.getAbsolutePath(), dir.getParent(), dir.getName(), 0, "", true); 
			mHandler.sendMessage(mHandler.obtainMessage(ADD_DWGFILE, file));
			c.moveToNext();
		}
		c.close();
		db.close();
		
		mHandler.sendEmptyMessage(SHOW_FOLDERS);
	}

	private void showTree() {
		this.clear();
		// Tree mode starts at the external storage root and lists subfolders as well as files.
		mIsDBData = false;
		File sdcard = Environment.getExternalStorageDirectory();
		_findInPath(sdcard); 
		
		mHandler.sendEmptyMessage(SHOW_TREES);
	}
	
	private void _findInPath(File path) {
		List<String> files = KLDrawFileDBAdapter.getFilesFromDir(path);
		int nSize = files.size();
		for (int i = 0; i < nSize; i++) {
			File dir = new File(files.get(i));
			
			// Hidden entries are skipped, except for "..". In database mode, directories other
			// than ".." are also skipped.
			if ( dir.getName().equals("..") || ! dir.isHidden()) {
				if (mIsDBData == true && !dir.getName().equals("..")) {
					if (dir.isDirectory()) {
						continue;
					} 	
				}
			
				String strAbsolutePath = dir.getAbsolutePath();
				String strParentPath = dir.getParent();
				String strFileName = dir.getName();
				
				// Uses the same date pattern the date sort depends on, with a fixed locale so the
				// text does not follow the device language.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.KOREA);
				String strDate = df.format(dir.lastModified());
				
				long lSize = dir.length();
				boolean isFolder = dir.isDirectory();
				KLDWGFileData file = new KLDWGFileData(strAbsolutePath, strParentPath, strFileName, lSize, strDate, isFolder );
				mHandler.sendMessage(mHandler.obtainMessage(ADD_DWGFILE, file));
			}
		}
	}
}
