package com.fenrenia.android.poolwatch.graphs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GraphDisplaySettings {
	
	private int poolId;
	private Map<String,Integer> mapColors = new HashMap<String,Integer>();
	private SharedPreferences prefs;
	
	public GraphDisplaySettings(Context ctx, int poolId) {
		this.poolId = poolId;
		// Stored under the pool id as "key@color" pairs joined by '$', e.g. "a@-16776961$b@-65536"
		// for blue and red.
		this.prefs = ctx.getSharedPreferences("Graph", Context.MODE_PRIVATE);
		
		load();
	}
	
	private void load() {
		String strId = String.valueOf(poolId);
		if (prefs.contains(strId)) {
			String ser = prefs.getString(strId, null);
			if (ser != null) {
				// '$' is a regex metacharacter, hence the escape. Entries without '@' are skipped.
				String[] serKeys = ser.split("\\$");
				for (String serkey : serKeys) {
					// The first '@' ends the key, so keys containing '@' or '$' do not round-trip.
					int split = serkey.indexOf('@');
					if (split >= 0) {
						String key = serkey.substring(0, split);
						int color = Integer.parseInt(serkey.substring(split+1));
						mapColors.put(key, color);
					}
				}
			}
		}
	}
	
	private void save() {
		StringBuilder sb = new StringBuilder();
		Set<String> keys = mapColors.keySet();
		for (String key : keys) {
			sb
				.append(key)
				.append("@")
				.append(mapColors.get(key))
				.append("$");
		}
		String ser;
		// An empty map stores "", which load reads back as no entries.
		if (sb.length() >0)
			ser = sb.substring(0, sb.length() - 1); // trim last $
		else
			ser = sb.toString();
		
		// save the data to the shared prefs
		prefs.edit().putString(String.valueOf(poolId), ser).commit();
	}
	
	/**
	 * Adds a key-color pair to the settings.
	 */
	public void addKeySetting(String key, int color) {
		// Every change is written through immediately via save().
		mapColors.put(key, color);
		save();
	}
	
	/**
	 * Removes a key from the settings.
	 */
	public void removeKeySetting(String key) {
		mapColors.remove(key);
		save();
	}
	
	/**
	 * @return returns the color currently set for this key. Or 0 if the key
	 * wasn't yet added. (Black color is 0xFF000000 !!)
	 */
	public int getColor(String key) {
		return mapColors.containsKey(key) ? mapColors.get(key) : 0;
	}

}
