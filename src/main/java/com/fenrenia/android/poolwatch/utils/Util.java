/*
 * Holds one process-wide AssetManager; setAssetManager must be called before openAsset can return
 * a stream.
 */
package com.fenrenia.android.poolwatch.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class Util {
    private static AssetManager assetManager = null;

    private Util() {
    }

    public static void setAssetManager(AssetManager assetManager) {
        Util.assetManager = assetManager;
    }

    /**
     * Returns null when no manager is set or the asset cannot be opened; the caller must close any
     * stream it gets back.
     */
    public static InputStream openAsset(String fileName) {
        InputStream reader = null;
        if (assetManager != null) {
          try {
              reader = assetManager.open(fileName);
          } catch (IOException e) {
              e.printStackTrace();
          }
        }
        return reader;
    }
}
