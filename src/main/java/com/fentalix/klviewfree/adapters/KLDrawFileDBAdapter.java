/*
 * Keeps a SQLite index of .dwg drawing files, one row per file identified by parent directory and
 * file name, with size and modification time stored as text. A caller constructs the adapter with
 * a Context and calls open() to get a writable database through the nested helper. It then uses
 * loadData to walk a directory tree and upsert rows, the fetch methods to read rows back as
 * Cursors, and close() when done. Every instance query method uses the shared mDb, so open() must
 * succeed first. Path and name values are embedded in SQL with their single quotes doubled, while
 * getFilesFromDir lists one directory without touching the database.
 */
package com.fentalix.klviewfree.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KLDrawFileDBAdapter {
	private static final String TAG = "KLDrawFileDbAdapter";

	/**
	 * Name of the database file handed to the helper; raising DATABASE_VERSION makes the helper
	 * call onUpgrade on the next open.
	 */
	private static final String DATABASE_NAME = "Files.db";
	private static final String DATABASE_TABLE = "T_DRAWFILES";
	private static final int DATABASE_VERSION = 1;

	// 테이블 명세 - 도면파일
	private static final String DRAWFILE_TABLE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " ("
			+ "C_FILEPATH TEXT NOT NULL, "
			+ "C_FILENAME TEXT NOT NULL, "
			+ "C_FILESIZE TEXT NOT NULL, "
			+ "C_FILEDATE TEXT NOT NULL);";

	private final Context mCtx;
	private DBOpenHelper mDbHelper;
	/**
	 * Null until open() succeeds; every instance query method dereferences it.
	 */
	private SQLiteDatabase mDb;

	public KLDrawFileDBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Creates the helper and opens a writable database, which runs onCreate when the database is
	 * first created; any exception yields false instead of propagating.
	 */
	public boolean open() {

		boolean result = false;

		try {

			mDbHelper = new DBOpenHelper(mCtx);
			this.mDb = mDbHelper.getWritableDatabase();
			result = true;

		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Closes the database opened by the helper; mDbHelper is only assigned inside open(), so
	 * open() must have been called first.
	 */
	public void close() throws SQLException {

		mDbHelper.close();
	}

	/**
	 * Walks the whole tree under dir recursively, indexing every .dwg file (case-insensitive
	 * match) and descending into every directory.
	 */
	public void loadData(File dir) {

		// Accepts names ending in .dwg after lower-casing, so "PLAN.DWG" passes, plus every
		// directory so the walk can descend into it.
		File[] fileList = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.getName().toLowerCase().endsWith(".dwg") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		// listFiles returns null when dir is not a readable directory; in that case this level
		// adds nothing.
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {

				if (fileList[i].isDirectory()) {
					loadData(fileList[i]);

				} else {
					// Formats the lastModified milliseconds with dots between hour, minute and
					// second; a new formatter is built for each file.
					SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.KOREA);
					String filedate = simple.format(fileList[i].lastModified());

					// The parent path and file name identify the row, and the size is the byte
					// length written as decimal text.
					addData(fileList[i].getParent(), fileList[i].getName(), String.valueOf(fileList[i].length()), filedate);
				}
			}
		}
	}

	/**
	 * 데이터 추가 또는 변경
	 *
	 * @throws SQLException
	 */
	public void addData(String filepath, String filename, String filesize, String filedate) throws SQLException {

		// Upsert: a SELECT first checks for a row with this path and name, then the same buffer is
		// cleared and refilled with an UPDATE of size and date if one exists or an INSERT
		// otherwise; a name such as a'b.dwg appears in the SQL as 'a''b.dwg'.
		Cursor c = null;
		StringBuffer strQuery = new StringBuffer();

		strQuery.delete(0, strQuery.length());
		strQuery.append(" SELECT ");
		strQuery.append(" C_FILEPATH, ");
		strQuery.append(" C_FILENAME, ");
		strQuery.append(" C_FILESIZE, ");
		strQuery.append(" C_FILEDATE ");
		strQuery.append(" FROM ");
		strQuery.append(DATABASE_TABLE);
		strQuery.append(" WHERE ");
		strQuery.append(" C_FILEPATH = '" + filepath.replace("'", "''") + "'");
		strQuery.append(" AND ");
		strQuery.append(" C_FILENAME = '" + filename.replace("'", "''") + "'");

		// Only the row count is used, and the cursor is closed before the write runs.
		c = this.mDb.rawQuery(strQuery.toString(), null);

		if (c != null) {

			if (c.getCount() > 0) {
				strQuery.delete(0, strQuery.length());
				strQuery.append(" UPDATE ");
				strQuery.append(DATABASE_TABLE);
				strQuery.append(" SET ");
				strQuery.append(" C_FILESIZE = '" + filesize + "', ");
				strQuery.append(" C_FILEDATE = '" + filedate + "' ");
				strQuery.append(" WHERE ");
				strQuery.append(" C_FILEPATH = '" + filepath.replace("'", "''") + "'");
				strQuery.append(" AND ");
				strQuery.append(" C_FILENAME = '" + filename.replace("'", "''") + "'");
			} else {
				strQuery.delete(0, strQuery.length());
				strQuery.append(" INSERT INTO ");
				strQuery.append(DATABASE_TABLE);
				strQuery.append(" ( ");
				strQuery.append(" C_FILEPATH, ");
				strQuery.append(" C_FILENAME, ");
				strQuery.append(" C_FILESIZE, ");
				strQuery.append(" C_FILEDATE  ");
				strQuery.append(" ) VALUES ( ");
				strQuery.append(" '" + filepath.replace("'", "''") + "', ");
				strQuery.append(" '" + filename.replace("'", "''") + "', ");
				strQuery.append(" '" + filesize + "', ");
				strQuery.append(" '" + filedate + "' ");
				strQuery.append(" )");
			}
			c.close();

			// Because of the check above, this path updates an existing path and name pair rather
			// than adding a second row for it.
			this.mDb.execSQL(strQuery.toString());
		}
	}

	/**
	 * 전체 데이터 삭제
	 *
	 * @throws SQLException
	 */
	public boolean removeAllData() throws SQLException {

		// Empty strings add no filter, so every row in the table is deleted.
		return removeData("", "");
	}

	/**
	 * 데이터 삭제(단일)
	 *
	 * @throws SQLException
	 */
	public boolean removeData(String filepath, String filename) throws SQLException {

		boolean result = false;

		try {

			StringBuffer strQuery = new StringBuffer();

			strQuery.delete(0, strQuery.length());
			strQuery.append(" DELETE FROM ");
			strQuery.append(DATABASE_TABLE);
			// The constant 1=1 condition lets each optional filter be appended with AND whether or
			// not another filter came first; removeData("", "a.dwg") deletes rows named a.dwg in
			// any folder.
			strQuery.append(" WHERE 1=1 ");

			if (!filepath.isEmpty()) {
				strQuery.append(" AND ");
				strQuery.append(" C_FILEPATH = '" + filepath.replace("'", "''") + "'");
			}

			if (!filename.isEmpty()) {
				strQuery.append(" AND ");
				strQuery.append(" C_FILENAME = '" + filename.replace("'", "''") + "'");
			}

			this.mDb.execSQL(strQuery.toString());

			result = true;

		} catch (Exception e) {
			// Any failure, including mDb still being null, is logged and reported as false rather
			// than thrown.
			result = false;

			Log.e(TAG, e.getMessage());
		}

		return result;
	}

	/**
	 * 전체 데이터 조회
	 *
	 * @throws SQLException
	 */
	public Cursor fetchAllData() throws SQLException {

		// Empty strings add no filter, so the cursor covers every row.
		return fetchData("", "");
	}

	/**
	 * 데이터 조회(단일)
	 *
	 * @throws SQLException
	 */
	public Cursor fetchData(String filepath, String filename) throws SQLException {
		
		StringBuffer strQuery = new StringBuffer();

		strQuery.delete(0, strQuery.length());
		strQuery.append(" SELECT ");
		strQuery.append(" C_FILEPATH, ");
		strQuery.append(" C_FILENAME, ");
		strQuery.append(" C_FILESIZE, ");
		strQuery.append(" C_FILEDATE ");
		strQuery.append(" FROM ");
		strQuery.append(DATABASE_TABLE);
		// Same optional-filter pattern as removeData; fetchData("/sdcard/dwg", "") returns every
		// indexed file in that folder, and the caller must close the returned cursor.
		strQuery.append(" WHERE 1=1 ");

		if (!filepath.isEmpty()) {
			strQuery.append(" AND ");
			strQuery.append(" C_FILEPATH = '" + filepath.replace("'", "''") + "'");
		}

		if (!filename.isEmpty()) {
			strQuery.append(" AND ");
			strQuery.append(" C_FILENAME = '" + filename.replace("'", "''") + "'");
		}		

		return this.mDb.rawQuery(strQuery.toString(), null);
	}
	
	public Cursor fetchDataByQuery(String query) throws SQLException {
		
		// Runs the caller's SQL text as given, with no bound arguments.
		return this.mDb.rawQuery(query, null);
	}
	

	/**
	 * 전체 폴더 목록 가져오기
	 *
	 * @throws SQLException
	 */
	public Cursor getFoldersFromDB() throws SQLException {
		
		StringBuffer strQuery = new StringBuffer();

		strQuery.delete(0, strQuery.length());
		strQuery.append(" SELECT ");
		// DISTINCT collapses the many files in one folder into a single path row.
		strQuery.append(" DISTINCT ");
		strQuery.append(" C_FILEPATH ");
		strQuery.append(" FROM ");
		strQuery.append(DATABASE_TABLE);
			
		return this.mDb.rawQuery(strQuery.toString(), null);
	}

	/**
	 * Lists one directory for browsing without recursion, returning absolute paths of its .dwg
	 * files and subdirectories.
	 */
	public static List<String> getFilesFromDir(File dir) {

		List<String> ret = new ArrayList<String>();

		File[] fileList = dir.listFiles(new FileFilter() {

			public boolean accept(File file) {

				if (file.getName().toLowerCase().endsWith(".dwg") || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});

		// add parent links
		if (dir.getParent() != null && !dir.getParent().equals("/")) {
			// A "<dir>/.." entry is added first unless dir has no parent or its parent is the
			// root, so /sdcard/dwg starts with "/sdcard/dwg/.." while /sdcard gets none.
			ret.add(dir.getPath() + "/..");

		}

		// A null listing leaves only the parent entry, if any.
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {

				ret.add(fileList[i].getAbsolutePath());
			}
		}

		return ret;
	}

	/**
	 * Creates the drawing-file table when the database file is first created.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		DBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DRAWFILE_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// A version change drops the table and recreates it empty, discarding every indexed
			// row.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
