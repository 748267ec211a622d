package com.fenrenia.android.poolwatch;

import android.app.Activity;

/**
 * Base of the app's screens. Subclasses set their content view before calling super.onCreate.
 */
public class AdActivity extends Activity {
}
