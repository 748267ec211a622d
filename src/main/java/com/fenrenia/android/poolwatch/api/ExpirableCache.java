/*
 * Stores values with a per-key time-to-live: add stamps each key with the current time, and get
 * returns the value only while its age is within the validity. Expired entries are removed lazily
 * on lookup, and both methods are synchronized so the two maps stay in step.
 */
package com.fenrenia.android.poolwatch.api;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ExpirableCache<K, V> {

	private Map<K, V> objectsMap;
	private Map<K, Long> timestampMap;
	private long validity;
	
	
	
	public ExpirableCache(int validitySeconds) {
		validity = validitySeconds * 1000;
		objectsMap = new HashMap<K, V>();
		timestampMap = new HashMap<K, Long>();
	}
	
	
	
	public synchronized void add(K key, V value) {
		objectsMap.put(key, value);
		long timestamp = Calendar.getInstance().getTimeInMillis();
		timestampMap.put(key, timestamp);
	}
	
	
	
	public synchronized V get(K key) {
		long timestamp = Calendar.getInstance().getTimeInMillis();
		V result = null;
		if (timestampMap.containsKey(key)) {
			// An entry added at time t with 600 s validity is returned up to t+600000 ms
			// inclusive.
			if (timestamp > timestampMap.get(key) + validity) {
				timestampMap.remove(key);
				objectsMap.remove(key);
			} else {
				result = objectsMap.get(key);
			}
		}
		return result;
	}
	
}
