/*
 * Stores camera entries in an SQLite table and keeps an in-memory cache in step with it.
 * DatabaseHelper creates the table or migrates an older one the first time open() gets a writable
 * database. Reads check WebCamCamerasDbCache first and query SQLite only on a miss, and the list
 * reads fill the cache. Each write clears the cache and stamps g_lLastMod, so callers can compare
 * getLastMod() values to see whether the data changed. open() must be called before any instance
 * method that touches mDb or mDbHelper.
 */
package com.obmetra.webcamdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WebCamCamerasDb
{
	private static final String TAG = WebCamCamerasDb.class.getSimpleName();

	// Database fields
	private static final String DATABASE_TABLE = "cameras";
	private static final String DATABASE_NAME = "datadb";
	private static final int DATABASE_VERSION = 3;
	/**
	 * A fresh install is created directly at version 3 with the ordinal and portoverrides columns,
	 * so onUpgrade never runs for it.
	 */
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + "(_id integer primary key autoincrement, name text not null,type text not null,url text not null,username text,password text,extra1 text,extra2 text,extra3 text,extra4 text,ordinal integer,portoverrides text);";

	/**
	 * Static time in milliseconds of the last write made through this class; it stays 0 until the
	 * first write in the process.
	 */
	static long g_lLastMod;

	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
							  int newVersion)
		{
			// Case 1 falls through into case 2, so a version-1 database gets both columns and a
			// version-2 database gets only portoverrides.
			switch(oldVersion)
			{
				case 1:
				db.execSQL("alter table " + DATABASE_TABLE + " add ordinal integer");
				// Runs after the ordinal column exists, giving the existing rows an order by name.
				orderRowsByName(db);
				case 2:
				db.execSQL("alter table " + DATABASE_TABLE + " add portoverrides text");
			}
		}
	}

	public WebCamCamerasDb(Context ctx)
	{
		// Holds the application context instead of the caller's context, which may be
		// shorter-lived.
		mCtx = ctx.getApplicationContext();
	}

	public WebCamCamerasDb open() throws SQLException
	{
		mDbHelper = new DatabaseHelper(mCtx);
		// Opening triggers DatabaseHelper.onCreate or onUpgrade when the stored version differs.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDbHelper.close();
	}

	public long createRow(CameraRow row)
	{
		// The cache is cleared before the write, so the next read reloads from the table.
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();

		ContentValues initialValues = row.createContentValues();
		long lId;

		lId = mDb.insert(DATABASE_TABLE, null, initialValues);
		// insert returns -1 on failure; only a real id is copied back into the row.
		if (lId >= 0)
		{
			row._id = (int)lId;
		}

		return lId;
	}

	public void deleteRow(long rowId)
	{
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();

		mDb.delete(DATABASE_TABLE, "_id=" + rowId, null);
	}

	public void deleteAll()
	{
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();

		mDb.delete(DATABASE_TABLE, null, null);
	}

	public List<CameraRow> fetchAllRows(boolean bEnabledOnly)
	{
		List<CameraRow> output;

		// The cached list is the same object that was stored earlier, so callers share it and must
		// not modify it.
		output = WebCamCamerasDbCache.fetchAllRows(bEnabledOnly);

		if (output == null)
		{
			ArrayList<CameraRow> ret = new ArrayList<CameraRow>();
			Cursor c = null;

			try
			{
				c = mDb.query(DATABASE_TABLE, new String[]{"_id",
								"name","type","url","username","password",
								"extra1","extra2",
								"extra3","extra4","ordinal","portoverrides"}, null, null, null, null, "ordinal");

				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i)
				{
					CameraRow row = new CameraRow();

					row.setFromCursor(c);

					if (bEnabledOnly)
					{
						// A null enabled value counts as enabled; otherwise only a
						// case-insensitive "true" does, so "yes" would be skipped.
						boolean bEnabled = row.enabled == null || Boolean.parseBoolean(row.enabled);

						if (bEnabled)
						{
							ret.add(row);
						}
					}
					else
					{
						// get all rows, enabled or not
						ret.add(row);
					}

					c.moveToNext();
				}
			}
			catch (SQLException e)
			{
				Log.e("Exception on query", e.toString());
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}

			// Each flag caches its own list, and its count is set from the list size.
			WebCamCamerasDbCache.setFetchAllRows(bEnabledOnly, ret);

			output = ret;
		}

		return output;
	}

	public Cursor fetchAllCursor()
	{
		return mDb.query(DATABASE_TABLE, new String[] {"_id",
						"name","type","url","username","password",
						"extra1","extra2",
						"extra3","extra4","ordinal","portoverrides"}, null, null, null, null,"ordinal");
	}

	public Cursor fetchAllEnabledCursor()
	{
		// Unlike fetchAllCursor, this query passes no ordering, so rows are not sorted by ordinal.
		return mDb.query(DATABASE_TABLE, new String[] {"_id",
						"name","type","url","username","password",
						"extra1","extra2",
						"extra3","extra4","ordinal","portoverrides"}, "extra2 is null or extra2='true'", null, null, null, null);
	}


	public CameraRow fetchRow(long rowId)
	{
		CameraRow output = null;
		// The cache can only answer if a list was fetched earlier; on a miss the table is queried,
		// and the result is not put into the cache.
		output = WebCamCamerasDbCache.fetchRow(rowId);

		if (output == null)
		{
			Cursor c = mDb.query(true, DATABASE_TABLE, new String[]{"_id",
							"name", "type", "url", "username", "password",
							"extra1", "extra2",
							"extra3", "extra4", "ordinal", "portoverrides"}, "_id=" + rowId, null,
					null, null, null, null);

			if (c.getCount() > 0)
			{
				c.moveToFirst();

				output = new CameraRow();
				output.setFromCursor(c);
			}

			c.close();
		}

		return output;
	}

	public CameraRow fetchRowByCameraName(String cameraName)
	{
		CameraRow output = null;

		output = WebCamCamerasDbCache.fetchRowByCameraName(cameraName);

		if (output == null)
		{
			// sqlEscapeString quotes the name, so a name containing an apostrophe still forms
			// valid SQL.
			Cursor c = mDb.query(true, DATABASE_TABLE, new String[]{"_id",
							"name", "type", "url", "username", "password",
							"extra1", "extra2",
							"extra3", "extra4", "ordinal", "portoverrides"}, "name=" + DatabaseUtils.sqlEscapeString(cameraName), null,
					null, null, null, null);

			if (c.getCount() > 0)
			{
				c.moveToFirst();

				output = new CameraRow();
				output.setFromCursor(c);
			}

			c.close();
		}


		return output;
	}

	public void updateRow(CameraRow row)
	{
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();

		ContentValues args = row.createContentValues();
		mDb.update(DATABASE_TABLE, args, "_id=" + row._id, null);
	}

	/**
	 * Numbers rows from 0 in name order; for names "b" and "a", "a" gets ordinal 0 and "b" gets
	 * ordinal 1. It takes the database as a parameter so onUpgrade can call it before any instance
	 * exists.
	 */
	static void orderRowsByName(SQLiteDatabase db)
	{
		Cursor c = null;

		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();

		try
		{
			c = db.query(DATABASE_TABLE, new String[]{"_id", "name"}, null, null, null, null, "name");

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				int _id = c.getInt(0);

				String strSql = "update " + DATABASE_TABLE + " set ordinal=" + i + " where _id=" + _id;
				db.execSQL(strSql);

				c.moveToNext();
			}
		}
		catch (SQLException e)
		{
			Log.e("Exception on query", e.toString());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	public int getMaxOrdinal()
	{
		// -1 is returned only if the query yields no row.
		int output = -1;

		Cursor c = mDb.query(DATABASE_TABLE, new String[] {"max(ordinal)"}, null, null, null, null, null);

		if (c.getCount() > 0)
		{
			c.moveToFirst();
			output = c.getInt(0);
		}

		c.close();

		return output;
	}

	public static long getLastMod()
	{
		return g_lLastMod;
	}

}
