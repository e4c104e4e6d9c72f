/*
 * Stores device bookmarks in the SQLite table "bookmark" and converts rows to and from
 * BookmarkData. The constructor opens the database for writing through DataOpener, which creates
 * the version-3 schema or adds missing columns to older tables. The SQL_INDEX constants are column
 * positions that must match the order of queryAllString, because the queries pass a null
 * projection and so get the table's own column order. delete also removes a cached site_<rID>.png
 * file.
 */
package com.jalsaria.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.io.File;

public class BookmarkHelper {
	
	/**
	 * Positions follow the table's column order. Columns added by ALTER TABLE go at the end in the
	 * order 8, 9, 10, so the positions hold for both created and upgraded tables.
	 */
	public static final int SQL_INDEX_ROW_ID = 0;
	public static final int SQL_INDEX_NAME = 1;
	public static final int SQL_INDEX_DEVICE_TYPE = 2;
	public static final int SQL_INDEX_ADDRESS = 3;
	public static final int SQL_INDEX_PORT = 4;
	public static final int SQL_INDEX_USERNAME = 5;
	public static final int SQL_INDEX_PASSWORD = 6;
	public static final int SQL_INDEX_DUALSTREAM = 7;
	public static final int SQL_INDEX_NOTIFICATION = 8;
	public static final int SQL_INDEX_NOTIFICATION_ID = 9;
	public static final int SQL_INDEX_FW_LOWER_870i_ID = 10;
	
	public static final int SAVE_FAILED = 0;
	public static final int SAVE_SUCCESS = 1;
	
	private SQLiteDatabase db;
	private Context context;

	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "DroidGuard.db";
	private static final String TABLE_NAME = "bookmark";
	
	/**
	 * Entry i is the column whose position is SQL_INDEX constant i.
	 */
	private static final String[] queryAllString = {"_ID","name","deviceType","address","port","username","password","dualstream","notification", "notification_id", "fw_lower_870i"};

	private static class DataOpener extends SQLiteOpenHelper {
        DataOpener(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
        public void onCreate(SQLiteDatabase db) {
        	// New installs get all eleven columns at once. _ID is an INTEGER PRIMARY KEY, so
        	// SQLite assigns it when insert leaves it out.
        	db.execSQL("CREATE TABLE " + TABLE_NAME + "("
        			+ queryAllString[0] + " " + "INTEGER PRIMARY KEY,"
        			+ queryAllString[1] + " " + "TEXT,"
        			+ queryAllString[2] + " " + "INTEGER,"
        			+ queryAllString[3] + " " + "TEXT,"
        			+ queryAllString[4] + " " + "INTEGER,"
        			+ queryAllString[5] + " " + "TEXT,"
        			+ queryAllString[6] + " " + "TEXT,"
        			+ queryAllString[7] + " " + "INTEGER,"
        			+ queryAllString[8] + " " + "INTEGER,"
        			+ queryAllString[9] + " " + "TEXT,"
        			+ queryAllString[10] + " " + "INTEGER"
        			+");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Example",
                    "Upgrading database, this will drop tables and recreate.");
            
            DebugMessage.getInstance().debug("db old ver: " + oldVersion + "- db new ver: " + newVersion, DebugMessage.DEBUG_NORMAL);
            
            // A same or lower version is only logged; no schema change is made.
            if(newVersion > oldVersion){
            	DebugMessage.getInstance().debug("Database version has changed.", DebugMessage.DEBUG_NORMAL);
            	
            	db.beginTransaction();
            	boolean success = false;
            	// Falls through so each older version gets all later columns
            	switch(oldVersion){
            	// Upgrading from 1 to 3 runs case 1 and then case 2, adding notification,
            	// notification_id and fw_lower_870i. Upgrading from 2 adds only the last two.
            	case 1:
            		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + 
            				queryAllString[8] + " integer DEFAULT 0");
            	case 2:
            		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + 
            				queryAllString[9] + " TEXT DEFAULT ''");
            		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + 
            				queryAllString[10] + " integer DEFAULT 0");                	
                	success = true;
                	break;            		
            	// Any other old version leaves success false, so nothing is committed.
            	default:
            		break;
            	}
            	// The transaction is committed only when a case finished; otherwise endTransaction
            	// rolls it back.
            	if(success)db.setTransactionSuccessful();
            	db.endTransaction();
            }else{
            	DebugMessage.getInstance().debug("Same Database Version.", DebugMessage.DEBUG_NORMAL);
            }
        }
    }
	
	public BookmarkHelper(Context context) {
		this.context = context;
        DataOpener opener = new DataOpener(this.context);
        // Opening the database for writing is what triggers onCreate or onUpgrade the first time.
        db = opener.getWritableDatabase();
    }
	
	public Cursor getAll() {
		return db.query(TABLE_NAME, null, null, null, null, null, null, null);
	}
	
	/**
	 * Runs the full-table query and returns its row count.
	 */
	public int totalCount() {
		Cursor editCursor = getAll();
		return editCursor.getCount();
	}
	
	public BookmarkData getBookmark(long rID) {
		DebugMessage.getInstance().debug("RID: " + rID, DebugMessage.DEBUG_NORMAL);
		BookmarkData data = null;
		// The selection is built by appending the numeric id to "_ID=".
		Cursor cursor = db.query(TABLE_NAME, null,queryAllString[0] + "=" + rID,
				null, null, null, null, null);
		
		// Reads the first row. The result keeps the requested rID instead of reading _ID back from
		// the row.
		if (cursor != null) {
			cursor.moveToFirst();
			data = new BookmarkData(rID);
			data.setName(cursor.getString(SQL_INDEX_NAME));
			data.setDeviceType(cursor.getInt(SQL_INDEX_DEVICE_TYPE));
			data.setAddress(cursor.getString(SQL_INDEX_ADDRESS));
			data.setPort(cursor.getInt(SQL_INDEX_PORT));
			data.setUsername(cursor.getString(SQL_INDEX_USERNAME));
			data.setPassword(cursor.getString(SQL_INDEX_PASSWORD));
			data.setDualStream(cursor.getInt(SQL_INDEX_DUALSTREAM));
			data.setNotification(cursor.getInt(SQL_INDEX_NOTIFICATION));
			data.setNotificationID(cursor.getString(SQL_INDEX_NOTIFICATION_ID));
			data.setFW_Lower_870i(cursor.getInt(SQL_INDEX_FW_LOWER_870i_ID));
		}
		
		return data;
	}
	
	/**
	 * Reads whichever row the cursor is on, so the caller must position it first. A null cursor
	 * gives null.
	 */
	public BookmarkData getBookmarkFromCursor(Cursor cursor) {
		BookmarkData data = null;
		if (cursor == null) {
			return null;
		}
		
		data = new BookmarkData(cursor.getLong(SQL_INDEX_ROW_ID));
		data.setName(cursor.getString(SQL_INDEX_NAME));
		data.setDeviceType(cursor.getInt(SQL_INDEX_DEVICE_TYPE));
		data.setAddress(cursor.getString(SQL_INDEX_ADDRESS));
		data.setPort(cursor.getInt(SQL_INDEX_PORT));
		data.setUsername(cursor.getString(SQL_INDEX_USERNAME));
		data.setPassword(cursor.getString(SQL_INDEX_PASSWORD));
		data.setDualStream(cursor.getInt(SQL_INDEX_DUALSTREAM));
		data.setNotification(cursor.getInt(SQL_INDEX_NOTIFICATION));
		data.setNotificationID(cursor.getString(SQL_INDEX_NOTIFICATION_ID));
		data.setFW_Lower_870i(cursor.getInt(SQL_INDEX_FW_LOWER_870i_ID));
		
		return data;
	}
	
	/**
	 * _ID is not put, so the database assigns it. SAVE_FAILED means SQLiteDatabase.insert returned
	 * -1.
	 */
	public int insert(BookmarkData bd) {
		int result = SAVE_SUCCESS;
		ContentValues values = new ContentValues();
		
		values.put(queryAllString[1], bd.getName());
		values.put(queryAllString[2], bd.getDeviceType());
		values.put(queryAllString[3], bd.getAddress());
		values.put(queryAllString[4], bd.getPort());
		values.put(queryAllString[5], bd.getUsername());
		values.put(queryAllString[6], bd.getPassword());
		values.put(queryAllString[7], bd.getDualStream());
		values.put(queryAllString[8], bd.getNotification());
		values.put(queryAllString[9], bd.getNotificationID());
		values.put(queryAllString[10], bd.getFW_Lower_870i());
		
		if ((db.insert(TABLE_NAME,null,values)) == -1) {
			result = SAVE_FAILED;
		}
		
		return result;
	}
	
	public int update(long rID, BookmarkData bd) {
		int result = SAVE_SUCCESS;
		ContentValues values = new ContentValues();
		
		values.put(queryAllString[1], bd.getName());
		values.put(queryAllString[2], bd.getDeviceType());
		values.put(queryAllString[3], bd.getAddress());
		values.put(queryAllString[4], bd.getPort());
		values.put(queryAllString[5], bd.getUsername());
		values.put(queryAllString[6], bd.getPassword());
		values.put(queryAllString[7], bd.getDualStream());
		values.put(queryAllString[8], bd.getNotification());
		values.put(queryAllString[9], bd.getNotificationID());
		values.put(queryAllString[10], bd.getFW_Lower_870i());
		
		// SAVE_FAILED means no row had that _ID, because zero rows were updated.
		if ((db.update(TABLE_NAME,values,queryAllString[0] + "=" + rID,null)) == 0) {
			result = SAVE_FAILED;
		}

		return result;
	}
	
	public void delete(long rID) {
		
		if (db.delete(TABLE_NAME, queryAllString[0] + "=" + rID,null) == 0) {
			DebugMessage.getInstance().debug("Delete Failed at rID:" + rID, DebugMessage.DEBUG_NORMAL);
		}
		
		// The image file is removed even when no row matched the id.
		String filename = "site_" + rID + ".png";
		File file = context.getFileStreamPath(filename);
		if (file.exists()) {
			file.delete();
		}
	}

	public void close() {
		db.close();
	}


}
