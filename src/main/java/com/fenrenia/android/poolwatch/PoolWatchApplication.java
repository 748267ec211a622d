package com.fenrenia.android.poolwatch;

import android.app.Application;

import com.fenrenia.android.poolwatch.utils.Util;

/**
 * Hands the app's assets to Util before any activity or service runs, so DataProvider's
 * bundled-certificate fallback can open its asset.
 */
public class PoolWatchApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Util.setAssetManager(getAssets());
    }
}
