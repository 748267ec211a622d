/*
 * Shows, in one call, an alert dialog with a fixed title, the caller's message, a "Go Pro" button
 * that starts GoPremiumActivity and an "OK" button that only dismisses it.
 */
package com.fenrenia.android.poolwatch.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenrenia.android.poolwatch.premium.GoPremiumActivity;

/**
 * Builder for a "Non-premium account" AlertDialog with a "Go Pro" button.
 */
public class PremiumDialogBuilder {
	
	private PremiumDialogBuilder() {
		
	}
	
	public static void show(final Context context, String message) {
		new AlertDialog.Builder(context).setTitle("Non-premium account")
			.setMessage(message)
			.setPositiveButton("Go Pro", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// launch GoPremiumActivity
					Intent intent = new Intent(context, GoPremiumActivity.class);
					// Starts the activity from the same context that showed the dialog, so that
					// context must be able to launch activities.
					context.startActivity(intent);
				}
			})
			.setNegativeButton("OK", null)
			.create().show();
	}

}
