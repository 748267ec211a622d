package com.fenrenia.android.poolwatch.pools;

import android.content.SharedPreferences;

import com.fenrenia.android.poolwatch.api.ApiRequest;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidUriException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base pool, kept in shared preferences under keys that end in the pool ID.
 */
public abstract class Pool {
	private static final String KEY_POOLNAME = "PoolName";
	private static final String KEY_NAMEMAPPINGS = "NameMappings";
	private static final String KEY_HIDDENFIELDS = "HiddenFields";
	/**
	 * Each mapping is stored as key, SEPARATOR1, name, SEPARATOR2. For example, "hashrate" to
	 * "Speed" gives "hashrate%$$%Speed%$#%", so keys and names must not contain either separator.
	 */
	private static final String MAP_SEPARATOR1 = "%$$%";
	private static final String MAP_SEPARATOR2 = "%$#%";
	
	public static final int TYPE_GENERIC = 0;
	public static final int TYPE_ANTPOOL = 1;
	
	/**
	 * URL of the pool, set by subclasses.
	 */
	protected String m_url;
	
	protected int m_id;
	protected String m_poolName;
	protected HashMap<String, String> m_keyMappings;
	protected Set<String> m_hiddenFields;
	
	
	/**
	 * Constructor which sets the ID of the object. 
	 * @param id unique integer ID of the pool; it can be changed later using setId().
	 */
	public Pool(int id) {
		m_id = -1;
		m_poolName = null;
		m_keyMappings = new HashMap<String, String>();
		m_hiddenFields = new HashSet<String>();
		setId(id);
	}
	
	
	/**
	 * Saves pool's data to shared preferences. 
	 */
	public void save(SharedPreferences.Editor editor) {
		// Keys get the ID appended; for example, ID 3 uses "PoolName3". The ID must be final
		// before save, load or remove, because another ID points at other entries.
		editor.putString(KEY_POOLNAME + m_id, getName());
		String key;
		
		// key mappings
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> it = m_keyMappings.keySet().iterator(); it.hasNext();) {
			key = it.next();
			sb.append(key).append(MAP_SEPARATOR1).
				append(getMapping(key)).append(MAP_SEPARATOR2);
		}
		editor.putString(KEY_NAMEMAPPINGS + m_id, sb.toString());
		
		// hidden fields
		sb = new StringBuilder();
		for (Iterator<String> it = m_hiddenFields.iterator(); it.hasNext();) {
			key = it.next();
			// Fields are joined with a trailing MAP_SEPARATOR2, as array keys such as ".a|0" hold
			// "|"; for example, {a, b} gives "a%$#%b%$#%".
			sb.append(key).append(MAP_SEPARATOR2);
		}
		editor.putString(KEY_HIDDENFIELDS + m_id, sb.toString());
	}

	
	/**
	 * Loads pool's data from shared preferences. 
	 */
	public void load(SharedPreferences prefs) {
		// A missing name loads as "".
		m_poolName = prefs.getString(KEY_POOLNAME + m_id, "");
		
		loadKeyMappings(prefs);
		loadHiddenFields(prefs);
	}
	
	public void remove(SharedPreferences.Editor editor) {
		editor.remove(KEY_POOLNAME + m_id);
		editor.remove(KEY_NAMEMAPPINGS + m_id);
		editor.remove(KEY_HIDDENFIELDS + m_id);
	}
	
	public abstract boolean isDuplicate(Pool up2);
	
	
	
	/**
	 * Returns unique ID. The id is used for saving of the object to and loading from preferences.
	 * @return unique ID of the object
	 */
	public int getId() {
		return m_id;
	}
	
	
	/**
	 * Sets the ID
	 * @param id new ID of the pool object.
	 */
	public void setId(int id) {
		m_id = id;
	}
	
	/**
	 * Returns human-readable name of the pool
	 * @return human-readable name of a pool
	 */
	public String getName() {
		return m_poolName;
	}
	
	/**
	 * Sets human-readable name of the pool
	 * @param poolName the name of the pool
	 */
	public void setName(String poolName) {
		m_poolName = poolName;
	}
	
	/**
	 * @return URL for accessing data of the pool
	 */
	public String getUrl() {
		return m_url;
	}
	
	
	/**
	 * Processes data downloaded from server.
	 * @param strData downloaded data
	 * @return data to be processed
	 */
	public abstract String processDownloadedData(String strData);
	
	
	/**
	 * Returns GET/POST request to be used in an API call.
	 */
	public abstract ApiRequest getApiRequest() throws InvalidUriException;
	
	
	/**
	 * Sets display name for a key; null removes the mapping.
	 */
	public void setKeyMapping(String defaultKey, String key) {
		// Null removes the mapping; an empty string is kept and makes getMapping fall back to the
		// default key.
		if (key == null)  {
			m_keyMappings.remove(defaultKey);
		}
		else {
    		m_keyMappings.put(defaultKey, key);
		}
	}
	
	/**
	 * Returns true if the key has a mapping.
	 */
	public boolean hasMapping(String defaultKey) {
		return (m_keyMappings.containsKey(defaultKey)); 
	}
	
	/**
	 * Returns mapping for the key or the original key if the mapping is empty.
	 */
	public String getMapping(String defaultKey) {
		String key = m_keyMappings.get(defaultKey);
		// The key must have a mapping (see hasMapping); an empty mapping returns the default key.
		return (key.length() == 0 ? defaultKey : key);
	}
	
	
	/**
	 * Marks field to be shown or hidden to user so he does not see it
	 * @param key field name (before mapping)
	 * @param set if true, the field will not be shown to user 
	 */
	public void setHiddenField(String key, boolean set) {
		if (set) {
			m_hiddenFields.add(key);
		}
		else {
			m_hiddenFields.remove(key);
		}
	}
	
	
	/**
	 * Returns true if the field is hidden from user. 
	 */
	public boolean isHidden(String key) {
		return m_hiddenFields.contains(key);
	}
	

	/**
	 * Returns mapped key, ie. either the mapping, or translated internal key to human-readable name
	 */
	public String getMappedKey(String key) {
		return hasMapping(key) ? getMapping(key) : getAutomaticFieldName(key);
	}
	
	
	/**
	 * Returns human-readable name of a field
	 */
	private String getAutomaticFieldName(String key) {
		// Example: ".pool.worker_name" gives "Pool: worker name", and "workers|0" gives "Workers
		// #0"; "." or "" gives "".
		if (key.startsWith(".")) {
			key = key.substring(1);
		}
		StringBuilder sb = new StringBuilder();
		final int len = key.length();
		if (len > 0) {
			sb.append(Character.toUpperCase(key.charAt(0)));
			char ch;
			for (int i = 1; i < len; ++i) {
				ch = key.charAt(i);
				if (ch == '.') {
					sb.append(": ");
				}
				else if (ch == '_') {
					sb.append(' ');
				}
				else if (ch == '|') {
					sb.append(" #");
				}
				else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
	
	private void loadKeyMappings(SharedPreferences prefs) {
		final String s = prefs.getString(KEY_NAMEMAPPINGS + getId(), "");
		
		int from = 0;
		int endOrig = 0;
		int endNew;
		
		// Reads key, SEPARATOR1, name, SEPARATOR2 records until no SEPARATOR1 is left; a record
		// without SEPARATOR2 stops the parsing.
		while ((endOrig = s.indexOf(MAP_SEPARATOR1, from)) >= 0) {
			String orig = s.substring(from, endOrig);
			if ((endNew = s.indexOf(MAP_SEPARATOR2, from)) >= 0) {
				String newName = s.substring(endOrig + MAP_SEPARATOR1.length(), endNew);
				setKeyMapping(orig, newName);
				from = endNew + MAP_SEPARATOR2.length();
			}
			else {
				break;
			}
		}
	}
	
	private void loadHiddenFields(SharedPreferences prefs) {
		String s = prefs.getString(KEY_HIDDENFIELDS + getId(), "");
		
		// split takes a regex, so the separator is quoted. Trailing empty parts are dropped, so
		// "a%$#%b%$#%" gives [a, b], but an empty stored value gives one empty name, which is
		// marked hidden.
		String[] split = s.split(Pattern.quote(MAP_SEPARATOR2));
		for (String field : split) {
			setHiddenField(field, true);
		}
	}
}
