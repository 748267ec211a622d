/*
 * Holds typed key/value pairs in a Bundle alongside a map recording each key's Type, so a reader
 * can fetch a value as Object and know how to treat it. The sorted key list is built lazily and
 * cached; every add clears the cache.
 */
package com.fenrenia.android.poolwatch.api;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public  class GenericApiEntries {

	public static enum Type {
		Integer(0), Boolean(1), String(2), Double(3);
		
		int val;
		
		Type(int val) { this.val = val; }
		
		public int toInt() { return val; }
		
		/**
		 * Indexes values(), which matches toInt only because each val equals the constant's
		 * declaration position; an out-of-range number throws ArrayIndexOutOfBoundsException.
		 */
		public static Type fromInt(int i) { return Type.values()[i]; }
		
		/**
		 * Unparseable Integer or Double text yields null; Boolean.valueOf never throws and gives
		 * false for anything but "true" in any case.
		 */
		public Object valueAsObject(String value) {
			Object result = null;
			try {
				switch (this) {
					case Boolean:
						result = java.lang.Boolean.valueOf(value); 
						break;
					case Integer: 
						result = java.lang.Integer.valueOf(value);
						break;
					case Double:
						result = java.lang.Double.valueOf(value);
						break;
					case String:
						result = value;
						break;
					default: 
						result = null;
						break;
				}
			} catch (Exception e) {
				result = null;
			}
			return result;
		}
	}
	
	
	Bundle mData = new Bundle();
	HashMap<String,Type> mTypeMap = new HashMap<String,Type>();
	/**
	 * Null marks the sorted key list as stale.
	 */
	List<String> mKeys = null;
	
	
	public void addInt(String key, int value){
		mData.putInt(key, value);
		mTypeMap.put(key, Type.Integer);
		// Re-adding an existing key with a different type replaces both its value and its recorded
		// type.
		mKeys = null;
	}
	
	public void addBool(String key, boolean value){
		mData.putBoolean(key, value);
		mTypeMap.put(key, Type.Boolean);
		mKeys = null;
	}
	
	public void addString(String key, String value){
		mData.putString(key, value);
		mTypeMap.put(key, Type.String);
		mKeys = null;
	}
	
	public void addDouble(String key, double value){
		mData.putDouble(key, value);
		mTypeMap.put(key, Type.Double);
		mKeys = null;
	}
	
	
	/**
	 * Returns the cached list itself, so callers share one instance until the next add.
	 */
	public List<String> getKeys() {
		if (mKeys == null) {
			mKeys = new ArrayList<String>();
			Set<String> setKeys = mData.keySet();
			for (String key : setKeys) {
				mKeys.add(key);
			}
			Collections.sort(mKeys);
		}
		return mKeys;
	}
	

	public Object get(String key) {
		return mData.get(key);
	}
	
	
	public Type getType(String key) {
		return mTypeMap.get(key);
	}
	
}
