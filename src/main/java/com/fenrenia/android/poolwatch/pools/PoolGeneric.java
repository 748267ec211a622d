/*
 * Describes a pool whose data comes from one URL the user supplies. Its fields live in
 * SharedPreferences under keys that end in the pool id, and save also writes the type tag that
 * PoolsFactory reads to rebuild this class. The downloaded text is returned unchanged.
 */
package com.fenrenia.android.poolwatch.pools;

import android.content.SharedPreferences;

import com.fenrenia.android.poolwatch.api.ApiRequest;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidUriException;

import org.apache.http.client.methods.HttpGet;

public class PoolGeneric extends Pool {
	private final String KEY_ISGENERIC = "IsGeneric";
	private final String KEY_POOLURL = "PoolUrl";
	
	public PoolGeneric(int id) {
		super(id);
	}
	
	public void setUrl(String url) {
		m_url = url;
	}
	
	@Override
	public void load(SharedPreferences prefs) {
		super.load(prefs);
		// Keys are the base name plus the id, so pool 5 reads "PoolUrl5". A missing key gives an
		// empty URL.
		m_url = prefs.getString(KEY_POOLURL + m_id, "");
	}
	
	@Override
	public void save(SharedPreferences.Editor editor) {
		super.save(editor);
		// Without this tag, PoolsFactory.load could not tell which subclass to create for this id.
		editor.putInt(PoolsFactory.KEY_TYPE + m_id, TYPE_GENERIC);
		editor.putString(KEY_POOLURL + m_id, getUrl());
	}
	
	@Override
	public void remove(SharedPreferences.Editor editor) {
		super.remove(editor);
		editor.remove(KEY_ISGENERIC + m_id);
		editor.remove(KEY_POOLURL + m_id);
		editor.remove(PoolsFactory.KEY_TYPE + m_id);
	}

	@Override
	public ApiRequest getApiRequest() throws InvalidUriException {
		ApiRequest req = new ApiRequest(this);

		try {
			// Any failure while building the GET, such as HttpGet rejecting a malformed URL, is
			// turned into InvalidUriException. The request is added under an empty key.
			req.add("", new HttpGet(m_url));
		} catch (Throwable e) {
			throw new InvalidUriException();
		}
		
		return req;
	}

	@Override
	public String processDownloadedData(String data) {
		return data;
	}

	@Override
	public boolean isDuplicate(Pool pool) {
		return pool instanceof PoolGeneric
				&& getUrl().trim().compareToIgnoreCase(pool.getUrl().trim()) == 0;
	}
}
