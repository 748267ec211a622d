package com.fenrenia.android.poolwatch.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class OneTimeDialog {
	
	private static final String PREFS_NAME = "OneTimeDialog";
	
	/**
	 * Show an AlertDialog only the first time that this method was called.
	 * 
	 * Returns true if the dialog was actually shown. If it wasn't (because it
	 * was already shown before) returns false.
	 */
	public static boolean show(Context ctx, String key, String title, String text) {
		boolean shown = false;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Only the key's presence counts, not its value, so any entry stored under this key
		// suppresses the dialog.
		if (!prefs.contains(key)) {
			AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
			if (title != null && !title.equals(""))
				adb.setTitle(title);
			adb.setMessage(text)
				.setPositiveButton("OK", null)
				.create()
				.show();
			// Recorded as soon as the dialog is shown, so it is not offered again even if
			// dismissed without pressing OK.
			prefs.edit()
				.putBoolean(key, true)
				.commit();
			shown = true;
		}
		
		return shown;
	}
	
	private OneTimeDialog() {
		
	}

}
