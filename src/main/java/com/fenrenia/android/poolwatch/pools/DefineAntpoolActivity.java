/*
 * Collects a name, username, API key and API secret for an Antpool-type pool. It either creates a
 * new PoolAnt or edits the pool whose id arrives in EXTRA_EDIT_POOLID, and stores it through
 * PoolsManager. The key and secret can be filled by a barcode scan: each scan button launches the
 * ZXing scanner and records in scannedItem which field the answer belongs to, and onActivityResult
 * later reads it. Continue validates the fields and, unless the user is premium, blocks a new pool
 * that duplicates an existing one. It then either adds the pool and opens it in PoolActivity, or
 * adds or updates it and returns RESULT_OK.
 */
package com.fenrenia.android.poolwatch.pools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrenia.android.poolwatch.AdActivity;
import com.fenrenia.android.poolwatch.ImageActivity;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.dialogs.PremiumDialogBuilder;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class DefineAntpoolActivity extends AdActivity {
	/**
	 * Id of the pool to edit. When the extra is absent, getIntExtra yields -1, which every check
	 * below treats as creating a new pool.
	 */
	public static final String EXTRA_EDIT_POOLID = "extra.editPoolId";
	/**
	 * Only the presence of this extra is tested; its value is never read.
	 */
	public static final String RESULT_EXPECTED = "ResExpected";
	PoolsManager upm;
	
	EditText mEditApiKey, mEditApiSecret, mEditUsername;
	int editPoolId;
	boolean resultExpected;
	/**
	 * Marks which field the pending scan fills: 1 for the API key, 2 for the secret, 0 before any
	 * scan. It keeps its last value after a scan returns.
	 */
	int scannedItem = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_defineantpool);
		
		// Set first so that leaving by Back, or by any path that finishes without saving, reports
		// RESULT_CANCELED to a caller.
		this.setResult(Activity.RESULT_CANCELED);

		upm = new PoolsManager(this);
		
		editPoolId = this.getIntent().getIntExtra(EXTRA_EDIT_POOLID, -1);
		// Edit mode always expects a result, so with editPoolId 3 this is true even without
		// RESULT_EXPECTED. Only a new pool started without that extra is opened directly after
		// saving.
		resultExpected = (editPoolId >= 0 || this.getIntent().hasExtra(RESULT_EXPECTED));
		
		mEditApiKey = (EditText)this.findViewById(R.id.editDefinePoolApiKey);
		mEditApiSecret = (EditText)this.findViewById(R.id.editDefinePoolApiSecret);
		mEditUsername = (EditText)this.findViewById(R.id.editDefinePoolUsername);
		
		this.findViewById(R.id.tvHowToSetup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DefineAntpoolActivity.this, ImageActivity.class);
				startActivity(intent);
			}
		});
		
		this.findViewById(R.id.btnDefinePoolScanApiKey).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IntentIntegrator scanIntegrator = new IntentIntegrator(DefineAntpoolActivity.this);
				scanIntegrator.initiateScan();
				// The scanner's answer arrives later in onActivityResult, so setting the field
				// after initiateScan still comes before it is read.
				scannedItem = 1;
			}
		});
		
		this.findViewById(R.id.btnDefinePoolScanApiSecret).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IntentIntegrator scanIntegrator = new IntentIntegrator(DefineAntpoolActivity.this);
				scanIntegrator.initiateScan();
				scannedItem = 2;
			}
		});
		
		if (editPoolId >= 0) {
			// edit mode
			PoolAnt upAnt = (PoolAnt)upm.getUserPoolById(editPoolId);
			this.setTitle("Edit pool");
			((EditText)this.findViewById(R.id.editDefinePoolName)).setText(upAnt.getName());
			mEditApiKey.setText(upAnt.getKey());
			mEditApiSecret.setText(upAnt.getSecret());
			mEditUsername.setText(upAnt.getUsername());
		}

		this.findViewById(R.id.btnDefinePoolUrlContinue).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String sName = ((EditText)DefineAntpoolActivity.this.findViewById(R.id.editDefinePoolName)).getText().toString().trim();
						// Fields are trimmed and checked in the order name, username, key, secret.
						// The first empty one shows a toast, and the activity stays open with
						// nothing saved.
						if (sName.equals("")) {
							Toast.makeText(DefineAntpoolActivity.this, "Name must not be empty", Toast.LENGTH_SHORT).show();
						}
						else {									
							String sUsername = mEditUsername.getText().toString().trim();
							if (sUsername.equals("")) {
								Toast.makeText(DefineAntpoolActivity.this, "Username must not be empty", Toast.LENGTH_SHORT).show();
							}
							else {
								String sKey = mEditApiKey.getText().toString().trim();
								if (sKey.equals("")) {
									Toast.makeText(DefineAntpoolActivity.this, "Key must not be empty", Toast.LENGTH_SHORT).show();
								}
								else {
									String sSecret = mEditApiSecret.getText().toString().trim();
									if (sSecret.equals("")) {
										Toast.makeText(DefineAntpoolActivity.this, "Secret must not be empty", Toast.LENGTH_SHORT).show();
									}
									else {
										PoolAnt up = null;
					
										// In edit mode the stored PoolAnt is changed in place and
										// later written with updateUserPool. A new pool is built
										// with id 0.
										if (editPoolId >= 0) {
											// edit existing pool
											Pool ubp = upm.getUserPoolById(editPoolId);
											if (!(ubp instanceof PoolAnt)) {
												// shouldn't happen
												Log.e("POOLWATCH", "Error while converting UserPoolBase to UserAntpool");
												DefineAntpoolActivity.this.setResult(Activity.RESULT_CANCELED);
												DefineAntpoolActivity.this.finish();
												return;
											}
											else {
												up = (PoolAnt)ubp;
												up.setUsername(sUsername);
												up.setKey(sKey);
												up.setSecret(sSecret);
											}
										}
										else {
											// create new pool
											up = new PoolAnt(0,
												sUsername, sKey, sSecret);
										}
										up.setName(sName);
										
										// Only new pools are checked for duplicates, and premium
										// users skip the check. Edits are never blocked here.
										if (editPoolId < 0 && upm.containsDuplicatePool(up) && !PremiumSettings.isPremium(DefineAntpoolActivity.this)) {
											PremiumDialogBuilder.show(DefineAntpoolActivity.this, 
												"You are not allowed to have more pools with same key without premium account.");
										}
										else {
											// With no result expected, the pool is added and
											// opened. With a result expected, the pool is stored
											// and RESULT_OK is returned.
											if (!resultExpected) {
												// Reached only when editPoolId is negative, since
												// edit mode makes resultExpected true, so this
												// always adds. The id returned here, not the 0 given
												// to the constructor, is what PoolActivity opens.
												int id = upm.addUserPool(up);
								
												Intent it = new Intent(DefineAntpoolActivity.this, PoolActivity.class);
												it.putExtra(PoolActivity.EXTRA_USERPOOLID, id);
												startActivity(it);
											}
											else {
												if (editPoolId >= 0) {
													upm.updateUserPool(up);
												} else {
													upm.addUserPool(up);
												}
												
												DefineAntpoolActivity.this.setResult(Activity.RESULT_OK);
											}
											DefineAntpoolActivity.this.finish();
										}
									}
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
	  // Null means the result did not come from the scanner; null contents, that it was cancelled.
	  if (scanResult != null && scanResult.getContents() != null) {
	    // handle scan result
	    String scanned = scanResult.getContents();
	    // Text is placed only for scans started from one of the two buttons; with scannedItem 0 it
	    // is dropped.
	    if (scannedItem == 1) {
	    	mEditApiKey.setText(scanned);
	    }
	    else if (scannedItem == 2) {
	    	mEditApiSecret.setText(scanned);
	    }
	  }
	}
}
