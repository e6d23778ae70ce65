package com.fentalix.klviewfree.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Wraps the one-row settings table in Config.db. open() must succeed before any query or update,
 * since they all use mDb.
 */
public class KLViewSettingDBAdapter {

	private DBOpenHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "Config.db";
	private static final String DATABASE_TABLE = "T_SETTING";
	private static final int DATABASE_VERSION = 1;

	private static final String TAG = "KLViewSettingAdapter";

	private final Context mCtx;

	// setting table create sql
	private static final String SETTING_TABLE_CREATE = "CREATE TABLE " + DATABASE_TABLE
			+ " (C_LIST_SHOWTYPE TEXT NOT NULL, "
			+ "C_LINK_PROGRAM TEXT NOT NULL "
			+ ");";

	// setting table insert sql (default values)
	private static final String SETTING_TABLE_INSERT = "INSERT INTO "
			+ DATABASE_TABLE + " (C_LIST_SHOWTYPE, C_LINK_PROGRAM) VALUES"
			+ "('1', " + "'1'" + ");";

	/**
	 * A new database gets exactly one row, with '1' in both columns, so the getters always find a
	 * row after creation.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		DBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SETTING_TABLE_CREATE);
			// The insert must follow the create, because the table does not exist before it.
			db.execSQL(SETTING_TABLE_INSERT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Any version bump drops the table and recreates it, so both settings go back to '1'.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public KLViewSettingDBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the settings database, creating it if it does not exist yet.
	 * 
	 * @return true if the database was opened, else false
	 */
	public boolean open() {
		// On failure this call leaves mDb unassigned, so callers must check the result before
		// using the other methods.
		boolean isOpen = false;
		try {
			mDbHelper = new DBOpenHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();
			isOpen = true;
		} catch (Exception ex) {
			isOpen = false;
		}

		return isOpen;
	}

	/**
	 * close database
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// Closing the helper also closes mDb. Call open() again before further use.
		mDbHelper.close();
	}

	/**
	 * remove all data in setting table
	 * 
	 * @return true if successfully deleted, else false
	 * @throws SQLException
	 */
	public boolean removeAllData() throws SQLException {
		// Both arguments are the "" literal, so no filter is added and the WHERE 1=1 matches every
		// row.
		return removeData("", "");
	}

	/**
	 * remove data in setting table
	 * 
	 * @param listshowtype
	 * @param linkprogram
	 * @return true if successfully deleted, else false
	 * @throws SQLException
	 */
	public boolean removeData(String listshowtype, String linkprogram) throws SQLException {
		boolean isDeleted = false;
		try {

			StringBuffer strQuery = new StringBuffer();
			ArrayList<Object> bindArgs = new ArrayList<Object>();

			strQuery.delete(0, strQuery.length());
			strQuery.append(" DELETE FROM ");
			strQuery.append(DATABASE_TABLE);
			// 1=1 lets each optional filter be appended with AND whether or not another filter
			// came before it.
			strQuery.append(" WHERE 1=1 ");

			if (listshowtype != "") {
				strQuery.append(" AND ");
				strQuery.append(" C_LIST_SHOWTYPE = ?");
				bindArgs.add(listshowtype);
			}

			if (linkprogram != "") {
				strQuery.append(" AND ");
				strQuery.append(" C_LINK_PROGRAM = ?");
				bindArgs.add(linkprogram);
			}
			// Values are bound through ? in the same order as their placeholders were appended.
			mDb.execSQL(strQuery.toString(), bindArgs.toArray());
			// Returns true even when no row matched. Returns false only when an exception was
			// thrown, and that exception is logged.
			isDeleted = true;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		return isDeleted;
	}

	/**
	 * get list show type
	 * 
	 * @return
	 * @throws SQLException
	 */
	public int getListShowType() throws SQLException {

		StringBuffer strQuery = new StringBuffer();

		strQuery.delete(0, strQuery.length());
		strQuery.append(" SELECT ");
		strQuery.append(" C_LIST_SHOWTYPE ");
		strQuery.append(" FROM ");
		strQuery.append(DATABASE_TABLE);

		Cursor c = mDb.rawQuery(strQuery.toString(), null);
		c.moveToFirst();

		int columnIndex, listShowType;

		// -1 is returned when the table has no row. Text that is not an integer makes parseInt
		// throw NumberFormatException.
		listShowType = -1;

		if (c.getCount() > 0) {
			columnIndex = c.getColumnIndex("C_LIST_SHOWTYPE");
			listShowType = Integer.parseInt(c.getString(columnIndex));
		}

		c.close();

		return listShowType;
	}

	/**
	 * get link program
	 * 
	 * @return
	 * @throws SQLException
	 */
	public int getLinkProgram() throws SQLException {

		StringBuffer strQuery = new StringBuffer();

		strQuery.delete(0, strQuery.length());
		strQuery.append(" SELECT ");
		strQuery.append(" C_LINK_PROGRAM ");
		strQuery.append(" FROM ");
		strQuery.append(DATABASE_TABLE);

		Cursor c = mDb.rawQuery(strQuery.toString(), null);
		c.moveToFirst();

		int columnIndex, linkProgram;

		// Same rules as getListShowType: -1 means no row, and non-integer text throws.
		linkProgram = -1;

		if (c.getCount() > 0) {
			columnIndex = c.getColumnIndex("C_LINK_PROGRAM");
			linkProgram = Integer.parseInt(c.getString(columnIndex));
		}

		c.close();

		return linkProgram;
	}

	/**
	 * set list show type
	 * 
	 * @param listshowtype
	 * @throws SQLException
	 */
	public void setListShowType(String listshowtype) throws SQLException {
		StringBuffer strQuery = new StringBuffer();
		ArrayList<Object> bindArgs = new ArrayList<Object>();
		strQuery.delete(0, strQuery.length());
		strQuery.append(" UPDATE ");
		strQuery.append(DATABASE_TABLE);
		strQuery.append(" SET ");
		// There is no WHERE clause, so every row is updated. With the single seeded row, that is
		// the only setting.
		if (listshowtype != "") {
			strQuery.append(" C_LIST_SHOWTYPE = ?");
			bindArgs.add(listshowtype);
		}

		mDb.execSQL(strQuery.toString(), bindArgs.toArray());
	}

	/**
	 * set link program
	 * 
	 * @param linkprogram
	 * @throws SQLException
	 */
	public void setLinkProgram(String linkprogram) throws SQLException {
		StringBuffer strQuery = new StringBuffer();
		ArrayList<Object> bindArgs = new ArrayList<Object>();
		strQuery.delete(0, strQuery.length());
		strQuery.append(" UPDATE ");
		strQuery.append(DATABASE_TABLE);
		strQuery.append(" SET ");

		// There is no WHERE clause, so every row is updated.
		if (linkprogram != "") {
			strQuery.append(" C_LINK_PROGRAM = ?");
			bindArgs.add(linkprogram);
		}

		mDb.execSQL(strQuery.toString(), bindArgs.toArray());
	}
}
