/*
 * Keeps numeric pool readings over time in a three-table SQLite database: Pools holds each pool's
 * last batch time, Keys maps pool and field name to an id, and History holds timestamped values
 * for those ids. addEntries registers the pool, then writes a batch only when the previous one is
 * over 15 minutes old, creating key ids on first use. Readers get a pool's field names or one
 * field's values as time-ordered graph points, limited to 25 hours unless
 * PremiumSettings.isPremium is true. One shared instance serves callers, and every method
 * synchronizes on it.
 */
package com.fenrenia.android.poolwatch.graphs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.jjoe64.graphview.GraphView;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles graph history database
 */
public class DbHistory extends SQLiteOpenHelper {

	private static final String DB_NAME = "History";
	private static final int DB_VERSION = 1;
	
	/**
	 * Created by the first getInstance call; the context passed then is kept, and later callers'
	 * contexts are ignored.
	 */
	private static DbHistory instance = null;
	private Context context;
	
	/**
	 * Synchronized, as the download threads of one check may each ask for the first instance.
	 */
	public static synchronized DbHistory getInstance(Context ctx) {
		if (instance == null)
			instance = new DbHistory(ctx);
		return instance;
	}
	
	private DbHistory(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Premium status is read at each query, so a later upgrade is seen at once.
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create pools table
		db.execSQL("CREATE TABLE Pools(Id INTEGER PRIMARY KEY, " +
				"PoolId INTEGER, Url TEXT, LastUpdate INTEGER)");
		
		// create keys table
		db.execSQL("CREATE TABLE Keys(Id INTEGER PRIMARY KEY, PoolId INTEGER, Name TEXT)");
		
		// create history table
		db.execSQL("CREATE TABLE History(DateTime INTEGER, KeyId INTEGER, Value REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public synchronized boolean hasPool(int poolId) {
		boolean res;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("Pools", new String[]{"PoolId"}, "PoolId = " + poolId, null, null, null, null);
		res = cursor.getCount() > 0;
		cursor.close();
		return res;
	}
	
	public synchronized void addPool(int poolId) {
		if (!hasPool(poolId)) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("PoolId", poolId);
			// A LastUpdate of 0 makes the age check pass on the first addEntries, so a new pool's
			// first batch is stored.
			values.put("LastUpdate", 0);
			db.insert("Pools", null, values);
		}
	}
	
	public synchronized void addEntries(int poolId, GenericApiEntries entries) {
		if (poolId < 0 || entries == null)
			return;
		
		// The pool row is created before the age check, because isDataOutOfDate returns false when
		// no row exists.
		addPool(poolId);
		if (isDataOutOfDate(poolId)) {
			List<String> keys = entries.getKeys();
			SQLiteDatabase db = this.getWritableDatabase();
			// Every value of one batch shares this timestamp, giving one graph point per key.
			long currTime = System.currentTimeMillis();
			for (String key : keys) {
				GenericApiEntries.Type type = entries.getType(key);
				// Only Double and Integer entries become history rows; other types get no key id.
				if (type == GenericApiEntries.Type.Double || type == GenericApiEntries.Type.Integer) {
					// store these values
					long id = getKeyId(poolId, key);
					// SQLiteDatabase.insert reports failure as -1, which getKeyId passes on; such
					// a key is skipped.
					if (id < 0)
						continue;
					// insert a row
					try {
						ContentValues values = new ContentValues();
						values.put("KeyId", id);
						// Values are parsed from their string form, so an Integer 42 is stored as
						// 42.0; a parse error or null value skips only this key.
						double val = Double.parseDouble(entries.get(key).toString());
						values.put("Value", val);
						values.put("DateTime", currTime);
						db.insert("History", null, values);
						Log.d("db", "adding value (" + id + "," + val + ")");
					} catch(Exception e) {
						e.printStackTrace();
						continue;
					}
				}
			}
			// update last fetch time
			ContentValues values = new ContentValues();
			// LastUpdate is set even if every insert failed, so the next batch still waits 15
			// minutes.
			values.put("LastUpdate", System.currentTimeMillis());
			db.update("Pools", values, "PoolId = "+poolId, null);
		}
	}
	
	private synchronized long getKeyId(int poolId, String key) {
		long res;
		
		SQLiteDatabase dbRead = this.getReadableDatabase();
		Cursor cursor = dbRead.query("Keys", new String[]{"Id"}, "PoolId = ? AND Name = ?", 
				new String[]{String.valueOf(poolId),key}, null, null, null);
		
		// An existing key returns its Id; otherwise the insert's row id is used, since Id is the
		// INTEGER PRIMARY KEY alias of the rowid.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			res = cursor.getLong(0);
		} else {
			SQLiteDatabase dbWrite = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("PoolId", poolId);
			values.put("Name", key);
			res = dbWrite.insert("Keys", null, values);
		}
		
		cursor.close();
		return res;
	}
	
	public synchronized GraphView.GraphViewData[] getGraphHistoryData(int poolId, String key) {
		GraphView.GraphViewData[] datas;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor curKey = db.query("Keys", new String[]{"Id"}, "PoolId = ? AND Name = ?", 
				new String[]{String.valueOf(poolId),key}, null, null, null);
		
		if (curKey.getCount() > 0) {
			curKey.moveToFirst();
			long keyId = curKey.getLong(0);
			// for non-premium accounts, limit the results to the last 25 hours
			String dateRestr = "";
			if (!PremiumSettings.isPremium(context)) {
				// Readings at or before this cutoff are excluded from the query.
				long olderThan = System.currentTimeMillis() - 90000000; // 25hours * 1000ms * 60s * 60min
				dateRestr = " AND DateTime > " + olderThan;
			}
			Cursor curValues = db.query("History", new String[]{"Value","DateTime"}, 
					"KeyId = " + keyId + dateRestr, null, null, null, "DateTime ASC");
			datas = new GraphView.GraphViewData[curValues.getCount()];
			int i=0;
			while (curValues.moveToNext()) {
				// Each point uses the time in ms as X and the value as Y.
				datas[i++] = new GraphView.GraphViewData(curValues.getLong(1), curValues.getDouble(0));
			}
			curValues.close();
		} else {
			datas = new GraphView.GraphViewData[0];
		}
		curKey.close();
		
		return datas;
	}
	
	public synchronized List<String> getAvailableKeys(int poolId) {
		List<String> res = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("Keys", new String[]{"Name"}, "PoolId = " + poolId, null, null, null, null);
		while (cursor.moveToNext()) {
			res.add(cursor.getString(0));
		}
		cursor.close();
		return res;
	}
	
	private synchronized boolean isDataOutOfDate(int poolId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query("Pools", new String[]{"LastUpdate"}, "PoolId = " + poolId, 
				null, null, null, null);
		
		// No row means the pool was never registered, so nothing is stored.
		if (!cur.moveToFirst()) {
			cur.close();
			return false;
		}
		
		long dbTime = cur.getLong(0);
		cur.close();
		long currTime = System.currentTimeMillis();
		// 15 × 60 × 1000 = 900,000 ms; a batch stored 10 minutes ago (600,000 ms) gives false, and
		// the new batch is dropped.
		return (currTime - dbTime) > (15 * 60 * 1000); // 15min
	}
	
	public synchronized void cleanOldValues(int olderThanDays) {
		if (olderThanDays < 0)
			return;
		long currTime = System.currentTimeMillis();
		// The long casts avoid int overflow: 25 days is 2,160,000,000 ms, above the int maximum; 7
		// days subtracts 604,800,000 ms from now.
		long targetTimestamp = (currTime  - (long)olderThanDays * 24L * 60L * 60L * 1000L);
		SQLiteDatabase db = this.getWritableDatabase();
		int p = db.delete("History", "DateTime < " + targetTimestamp, null);
		Log.d("db", "Number of rows removed: " + p);
	}
	
	public synchronized void deletePool(int poolId) {
		SQLiteDatabase dbW = this.getWritableDatabase();
		// delete a row from Pools
		dbW.delete("Pools", "PoolId = " + poolId, null);
		// delete rows with keyIds from Keys in History
		SQLiteDatabase dbR = this.getReadableDatabase();
		// History rows are found through the pool's Keys rows, so Keys are deleted only after this
		// loop.
		Cursor cursor = dbR.query("Keys", new String[]{"Id"}, "PoolId = " + poolId, null, null, null, null);
		while (cursor.moveToNext()) {
			dbW.delete("History", "KeyId = " + cursor.getLong(0), null);
		}
		cursor.close();
		dbW.delete("Keys", "PoolId = " + poolId, null);
	}
	
	// debug method
	@SuppressWarnings("unused")
	private synchronized void dumpHistory() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query("History", new String[]{"DateTime","KeyId","Value"}, null, null, null, null, null);
		while (cur.moveToNext()) {
			Log.d("db", cur.getLong(0) + ", " + cur.getLong(1) + ", " + cur.getLong(2));
		}
	}
	
}
