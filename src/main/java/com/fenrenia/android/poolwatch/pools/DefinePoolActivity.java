/*
 * Creates or edits a generic pool defined by a name and a URL, and stores it through PoolsManager
 * using the same EXTRA_EDIT_POOLID and RESULT_EXPECTED extras as the Antpool screen. The URL can
 * be filled from a ZXing barcode scan, whose result onActivityResult writes straight into the URL
 * field. Continue validates both fields and refuses a new pool that duplicates an existing one for
 * non-premium users. It then either adds the pool and opens it in PoolActivity, or adds or updates
 * it and returns RESULT_OK.
 */
package com.fenrenia.android.poolwatch.pools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrenia.android.poolwatch.AdActivity;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.dialogs.PremiumDialogBuilder;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class DefinePoolActivity extends AdActivity {
	public static final String EXTRA_EDIT_POOLID = "extra.editPoolId";
	public static final String RESULT_EXPECTED = "ResExpected";
	
	PoolsManager upm;
	EditText mEditUrl;
	int editPoolId;
	boolean resultExpected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_definepool);
		
		// Set first so that any exit without a successful save reports RESULT_CANCELED.
		this.setResult(Activity.RESULT_CANCELED);

		upm = new PoolsManager(this);
		
		editPoolId = this.getIntent().getIntExtra(EXTRA_EDIT_POOLID, -1);
		// True in edit mode, or whenever RESULT_EXPECTED is present, whatever its value.
		resultExpected = (editPoolId >= 0 || this.getIntent().hasExtra(RESULT_EXPECTED));
		
		mEditUrl = ((EditText)this.findViewById(R.id.editDefinePoolUrl));
		
		this.findViewById(R.id.btnDefinePoolScanUrlQr).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IntentIntegrator scanIntegrator = new IntentIntegrator(DefinePoolActivity.this);
				scanIntegrator.initiateScan();
			}
		});
		
		if (editPoolId >= 0) {
			// edit mode
			PoolGeneric upb = (PoolGeneric)upm.getUserPoolById(editPoolId);
			setTitle("Edit pool");
			((EditText)this.findViewById(R.id.editDefinePoolName)).setText(upb.getName());
			mEditUrl.setText(upb.getUrl());
		}
		
		this.findViewById(R.id.btnDefinePoolUrlContinue).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					PoolGeneric up;
					// The pool object is fetched or created before validation. So in edit mode,
					// setName changes the returned object even when a later empty URL stops the
					// save.
					if (editPoolId >= 0) {
						// edit
						up = (PoolGeneric)upm.getUserPoolById(editPoolId);
					}
					else {
						// add new
						up = new PoolGeneric(0);
					}
					
					String sName = ((EditText)DefinePoolActivity.this.findViewById(R.id.editDefinePoolName)).getText().toString().trim();
					if (sName.equals("")) {
						Toast.makeText(DefinePoolActivity.this, "Name must not be empty", Toast.LENGTH_SHORT).show();
					}
					else {
						up.setName(sName);
						
						String sUrl = mEditUrl.getText().toString().trim();
						// Both fields are trimmed; an empty one shows a toast, and the activity
						// stays open.
						if (sUrl.equals("")) {
							Toast.makeText(DefinePoolActivity.this, "URL must not be empty", Toast.LENGTH_SHORT).show();
						}
						else {
							up.setUrl(sUrl);
		
							// The duplicate check sees the name and URL just set, and pools being
							// edited are not checked.
							if (editPoolId < 0 && upm.containsDuplicatePool(up) && !PremiumSettings.isPremium(DefinePoolActivity.this)) {
								PremiumDialogBuilder.show(DefinePoolActivity.this, 
									"You are not allowed to have more pools with same URL without premium account.");
							}
							else {
								// With no result expected, the pool is added and opened. With a
								// result expected, the pool is stored and RESULT_OK is returned.
								if (!resultExpected) {
									// Only a new pool can reach here, because edit mode forces
									// resultExpected. The id returned by addUserPool is passed to
									// PoolActivity.
									int id = upm.addUserPool(up);
									
									Intent it = new Intent(
											DefinePoolActivity.this,
											PoolActivity.class);
									it.putExtra(PoolActivity.EXTRA_USERPOOLID, id);
									startActivity(it);
								}
								else {
									if (editPoolId >= 0) {
										upm.updateUserPool(up);
									} else {
										upm.addUserPool(up);
									}
									DefinePoolActivity.this.setResult(Activity.RESULT_OK);
								}
								
								DefinePoolActivity.this.finish();
							}
						}
					}
				}
			});
		
		super.onCreate(savedInstanceState);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  IntentResult scanResult = 
	    IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	  // Null contents mean the scan was cancelled.
	  if (scanResult != null && scanResult.getContents() != null) {
	    // handle scan result
	    String scanned = scanResult.getContents();
	    // Every scan result goes to the URL field, since this screen has a single scan button.
	    mEditUrl.setText(scanned);
	  }
	}	
}
