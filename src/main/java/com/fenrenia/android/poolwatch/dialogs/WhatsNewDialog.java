package com.fenrenia.android.poolwatch.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.settings.Settings;

public class WhatsNewDialog {
	
	/**
	 * Show a dialog that it should be displayed only once upon app update.
	 * In case it was already displayed before (key found in shared prefs), it just returns false.
	 * @return Whether or not the dialog was actually shown.
	 */
	@SuppressLint("InflateParams")
	public static boolean show(Context ctx, String key, String text) {
		// Starts true and is cleared only when the key is already recorded.
		boolean dialogShown = true;
		
		final Settings settings = Settings.getInstance(ctx);
		// The global opt-out set by the checkbox below suppresses every what's-new dialog,
		// whatever the key.
		if (!settings.getShowWhatsNew())
			return false;
		
		// Any existing entry with this name in the shared "prefs" file counts as already shown.
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (prefs.contains(key)) {
			dialogShown = false;
		}
		
		if (dialogShown) {
			// The key is stored before showing, so the dialog appears once per key even if it is
			// left without pressing OK.
			prefs.edit()
				.putBoolean(key, true)
				.commit();
			
			LayoutInflater layoutInflater = LayoutInflater.from(ctx);
			View whatsNewView = layoutInflater.inflate(R.layout.dialog_whatsnew, null);
			
			TextView tvText = (TextView) whatsNewView.findViewById(R.id.tvText);
			tvText.setText(text);
			final CheckBox cbDoNotShow = (CheckBox) whatsNewView.findViewById(R.id.cbDoNotShow);
			
			new AlertDialog.Builder(ctx)
				.setTitle("What's new (" + key + ")")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK applies the checkbox. Dismissing the dialog any other way leaves
						// the setting unchanged.
						if (cbDoNotShow.isChecked())
							settings.setShowWhatsNew(false);
					}
				})
				.setView(whatsNewView)
				.create()
				.show();
			
		}
		
		return dialogShown;
	}

}
