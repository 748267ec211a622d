/*
 * Rebuilds a stored pool from the type tag saved under "Type" plus the id. It creates the matching
 * subclass and then lets that subclass load its own fields. A type that matches neither case
 * returns null without loading anything.
 */
package com.fenrenia.android.poolwatch.pools;

import android.content.SharedPreferences;

public class PoolsFactory {
	final static public String KEY_TYPE = "Type";
	
	public Pool load(SharedPreferences prefs, int id) {
		Pool result = null;
		int type = prefs.getInt(KEY_TYPE + id, 0);

		switch (type) {
		case Pool.TYPE_GENERIC:
			result = new PoolGeneric(id);
			break;
			
		case Pool.TYPE_ANTPOOL:
			result = new PoolAnt(id);
			break;
		}
		
		if (result != null)
			result.load(prefs);

		return result;
	}
}
