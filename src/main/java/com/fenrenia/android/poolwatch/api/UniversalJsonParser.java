/*
 * Flattens JSON text into a GenericApiEntries holding one typed entry per leaf value. Object
 * members extend the path with "." plus the key and array elements with "|" plus the index, so
 * {"a":{"b":[5]}} yields ".a.b|0" as Integer 5. The root is tried as an object, then as an array,
 * and each branch recurses through parseJson and parseArray. Scalars are typed by trying int,
 * double, boolean and then string, keeping the first that works.
 */
package com.fenrenia.android.poolwatch.api;

import com.fenrenia.android.poolwatch.api.exceptions.InvalidAPIFormatException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalJsonParser {

	private String mStrData;
	private GenericApiEntries mApiEntries;
	
	
	
	public UniversalJsonParser(String data) {
		mStrData = data;
		mApiEntries = new GenericApiEntries();
	}
	
	
	
	public GenericApiEntries getApiEntries() throws InvalidAPIFormatException {
		// Parses again on every call into the same entries object, so repeated calls rewrite the
		// same keys and return the same instance.
		parse();
		return mApiEntries;
	}
	
	
	/**
	 * Text that parses as an object never reaches the array attempt; only when both fail is
	 * InvalidAPIFormatException thrown.
	 */
	private void parse() throws InvalidAPIFormatException {
		try {
			JSONObject obj = new JSONObject(mStrData);
			parseJson(obj, "");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONArray array = new JSONArray(mStrData);
				parseArray(array, "");
			} catch (Exception e1) {
				throw new InvalidAPIFormatException();
			}
		}
	}
	
	
	private void parseJson(JSONObject jsonObj, String parentName) {
		Iterator<String> keys = jsonObj.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			try {
				// getJSONObject and getJSONArray throw JSONException for other value types, so
				// they serve as type tests before the scalar checks.
				JSONObject json = jsonObj.getJSONObject(key);
				parseJson(json, parentName + "." + key);
				continue;
			} catch (JSONException e) {}
			try {
				JSONArray arr = jsonObj.getJSONArray(key);
				parseArray(arr, parentName + "." + key);
				continue;
			} catch (JSONException e) {}
			// Order decides the type: 42 and "42" become Integer, 1.5 or 3000000000 fail the int
			// parse and become Double, true or "false" become Boolean, and any other value becomes
			// String.
			boolean success = false;
			success = parseInt(jsonObj, key, parentName);
			if (!success) 
				success = parseDouble(jsonObj, key, parentName);
			if (!success)
				success = parseBool(jsonObj, key, parentName);
			if (!success) {
				success = parseString(jsonObj, key, parentName);
			}
		}			
	}
	
	
	private void parseArray(JSONArray jsonArr, String parentName) {
		for (int i = 0; i < jsonArr.length(); i++) {
			try {
				JSONObject obj = jsonArr.getJSONObject(i);
				// Elements of a root array get paths like "|0.x" for [{"x":1}].
				parseJson(obj, parentName + "|" + i);
				continue;
			} catch (JSONException e) {}
			try {
				JSONArray obj = jsonArr.getJSONArray(i);
				parseArray(obj, parentName + "|" + i);
				continue;
			} catch (JSONException e) {}
			boolean success = false;
			success = parseInt(jsonArr, i, parentName);
			if (!success) 
				success = parseDouble(jsonArr, i, parentName);
			if (!success)
				success = parseBool(jsonArr, i, parentName);
			if (!success) {
				success = parseString(jsonArr, i, parentName);
			}
		}
	}
	
	
	private boolean parseBool(JSONObject obj, String key, String parent) {
		boolean success = false;
		try {
			boolean val = obj.getBoolean(key);
			mApiEntries.addBool(parent + "." + key, val);
			success = true;
		} catch (JSONException e) {}
		return success;
	}
	
	
	/**
	 * Catches Exception rather than JSONException because Integer.parseInt throws
	 * NumberFormatException, for example on "1.0".
	 */
	private boolean parseInt(JSONObject obj, String key, String parent) {
		boolean success = false;
		try {
			String sval = obj.getString(key);
			int val = Integer.parseInt(sval);
			mApiEntries.addInt(parent + "." + key, val);
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	
	private boolean parseDouble(JSONObject obj, String key, String parent) {
		boolean success = false;
		try {
			double val = obj.getDouble(key);
			mApiEntries.addDouble(parent + "." + key, val);
			success = true;
		} catch (JSONException e) {}
		return success;
	}
	
	
	/**
	 * Last resort: getString turns any non-null value into its text.
	 */
	private boolean parseString(JSONObject obj, String key, String parent) {
		boolean success = false;
		try {
			String val = obj.getString(key);
			mApiEntries.addString(parent + "." + key, val);
			success = true;
		} catch (JSONException e) {}
		return success;
	}
	
	
	/**
	 * The array versions mirror the object ones, writing the key as parent plus "|" plus the
	 * index.
	 */
	private boolean parseBool(JSONArray arr, int index, String parent) {
		boolean success = false;
		try {
			boolean val = arr.getBoolean(index);
			mApiEntries.addBool(parent + "|" + index, val);
			success = true;
		} catch (JSONException e) {}
		return success;
	}
	
	
	/**
	 * Reads through getString like the object path, so fractions fall through to Double.
	 */
	private boolean parseInt(JSONArray arr, int index, String parent) {
		boolean success = false;
		try {
			int val = Integer.parseInt(arr.getString(index));
			mApiEntries.addInt(parent + "|" + index, val);
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	
	private boolean parseDouble(JSONArray arr, int index, String parent) {
		boolean success = false;
		try {
			// getDouble also accepts numeric strings, so "2.5" is stored as a Double.
			double val = arr.getDouble(index);
			mApiEntries.addDouble(parent + "|" + index, val);
			success = true;
		} catch (JSONException e) {}
		return success;
	}
	
	
	private boolean parseString(JSONArray arr, int index, String parent) {
		boolean success = false;
		try {
			String val = arr.getString(index);
			mApiEntries.addString(parent + "|" + index, val);
			success = true;
		} catch (JSONException e) {}
		return success;
	}
	
}
