/*
 * Stores user pools in the private "user_pools" preferences file. A ";"-separated id list under
 * "PoolIDs" records which pools exist, "MaxID" holds the next id to assign, and each pool writes
 * its own fields keyed by id. Adding and removing update both the stored list and the in-memory
 * list, then reschedule the download alarm. That alarm repeats while any pool exists and is
 * cancelled when there are none. Each instance loads its own copy when built, so changes made
 * through another instance are not seen until a new one is built.
 */
package com.fenrenia.android.poolwatch.pools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.api.ApiDownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and loads user pools.
 */
public class PoolsManager {
    /**
     * Because this is static, only the first instance in the process sets the alarm when
     * constructed. After that, only add, remove and explicit calls reschedule it.
     */
    private static boolean initialStart = true;
    
	private final String PREF_USERPOOLS = "user_pools";
    private final String KEY_USERPOOLIDS = "PoolIDs";
    private final String KEY_POOLID = "PoolID";
    private final String KEY_APIKEY = "ApiKey";
    private final String KEY_MAXID = "MaxID";
    private final String KEY_ISGENERIC = "IsGeneric";
    private final String KEY_POOLNAME = "PoolName";
    private final String KEY_POOLURL = "PoolUrl";

    private Context m_context;
    private SharedPreferences m_prefs;
    private List<Pool> m_listOfUserPools;
    private int m_maxUserPoolId;

    public PoolsManager(Context context) {
        m_context = context;
        m_prefs = m_context.getSharedPreferences(PREF_USERPOOLS, Context.MODE_PRIVATE);
        init();
        if (initialStart) {
        	setAlarm();
        	initialStart = false;
        }
    }

    public List<Pool> getListOfUserPools() {
        // Returns the live list, which addUserPool and removeUserPool change in place.
        return m_listOfUserPools;
    }

    public int addUserPool(Pool userPool) {
        SharedPreferences.Editor editor = m_prefs.edit();
        try {
            String upids = m_prefs.getString(KEY_USERPOOLIDS, "");

            // For example, "" with max 0 becomes "0", and "0;1" with max 2 becomes "0;1;2".
            if (upids.isEmpty()) {
                upids = String.valueOf(m_maxUserPoolId);
            } else {
                upids += ";" + m_maxUserPoolId;
            }

            editor.putString(KEY_USERPOOLIDS, upids);

            // The id must be set before save, because the pool's keys include it.
            userPool.setId(m_maxUserPoolId);
            userPool.save(editor);

            // The pre-increment stores the next free id, so ids are never reused. Removing pool 1
            // from "0;1;2" leaves MaxID at 3.
            editor.putInt(KEY_MAXID, ++m_maxUserPoolId);
            editor.commit();
            // The pool joins the in-memory list only after the commit. If anything throws first, a
            // toast is shown and -1 is returned.
            m_listOfUserPools.add(userPool);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(m_context, m_context.getText(R.string.error_saving_pool), Toast.LENGTH_LONG).show();
            return -1;
        }

        setAlarm();
        // Returns the id just assigned, which is one less than the incremented field.
        return m_maxUserPoolId - 1;
    }

    public void removeUserPool(Pool userPool) {
        SharedPreferences.Editor editor = m_prefs.edit();
        String upids = "";

        // The stored list is rebuilt from memory without the given id. For ids 0, 1 and 2,
        // removing 1 gives "0;2;" and then "0;2" after the trailing ";" is cut off.
        for (Pool up : m_listOfUserPools) {
            if (up.getId() != userPool.getId())
                upids += up.getId() + ";";
        }

        if (upids != "") {
        	upids = upids.substring(0, upids.length() - 1);
        }

        editor.putString(KEY_USERPOOLIDS, upids);
        userPool.remove(editor);
        editor.commit();
        // The in-memory removal uses List.remove on the object, while the stored list above is
        // filtered by id.
        m_listOfUserPools.remove(userPool);

        setAlarm();
    }

    public void updateUserPool(Pool pool) {
        SharedPreferences.Editor editor = m_prefs.edit();
        // Only the pool's own keys are rewritten. The id list, MaxID and the alarm are left as
        // they are.
        pool.save(editor);
        editor.commit();
    }

    public Pool getUserPoolById(int id) {
        for (Pool pool : m_listOfUserPools) {
            if (pool.getId() == id)
                return pool;
        }

        return null;
    }

    private void init() {
        // With no stored value the first id handed out is 0.
        m_maxUserPoolId = m_prefs.getInt(KEY_MAXID, 0);
        m_listOfUserPools = new ArrayList<Pool>();
        String sPoolIds = m_prefs.getString(KEY_USERPOOLIDS, "");

        if (!sPoolIds.isEmpty()) {
        	PoolsFactory factory = new PoolsFactory();
            String[] poolIdsArray = sPoolIds.split(";");
            for (String sUserPoolId : poolIdsArray) {
                // Integer.valueOf throws NumberFormatException if an entry is not a number.
                int userPoolId = Integer.valueOf(sUserPoolId);
                Pool userPool = factory.load(m_prefs, userPoolId);
                
                // Ids that can't be loaded are logged and skipped. They stay in the stored list
                // when a pool is added, but disappear the next time removeUserPool rebuilds the
                // list from memory.
                if (userPool != null) {
                	m_listOfUserPools.add(userPool);
                } else {
                	Log.e(PoolsManager.class.getSimpleName(), "Couldn't load user pool id=" + userPoolId);
                }
                
            }
        }
    }

    public boolean containsDuplicatePool(Pool pool) {
    	for (Pool p : m_listOfUserPools) {
    		// isDuplicate is called on each stored pool, with the candidate passed as the
    		// argument.
    		if (p.isDuplicate(pool)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
	/**
	 * Remove all.
	 */
	public void _clear() {
		SharedPreferences.Editor editor = m_prefs.edit();

		// Every key in the file is removed, including MaxID. init then reloads an empty list and
		// ids restart at 0, and the alarm is not touched.
		for (String key : m_prefs.getAll().keySet()) {
			editor.remove(key);
		}

		editor.commit();

		init();
	}

	/**
	 * Sets alarm for ApiDownloadService based on existence of user pools.
	 */
	public void setAlarm() {
		AlarmManager alarmMgr = (AlarmManager) m_context
				.getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(m_context, ApiDownloadService.class);
		// With request code 0 and FLAG_UPDATE_CURRENT, every call produces the same PendingIntent.
		// That is why cancel matches the scheduled alarm and rescheduling replaces it.
		PendingIntent alarmIntent = PendingIntent.getService(m_context, 0,
				serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (m_listOfUserPools.isEmpty()) {
			alarmMgr.cancel(alarmIntent);
		} else {
			// With ELAPSED_REALTIME the first trigger is the absolute time 1,800,000 ms after
			// boot, so on a device that has been up longer it fires soon. After that it repeats
			// about every 30 minutes without waking the device.
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 30 * 60 * 1000,
					30 * 60 * 1000, alarmIntent);
		}
	}
}
