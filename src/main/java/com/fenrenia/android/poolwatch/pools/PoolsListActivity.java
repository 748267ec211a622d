/*
 * Shows the home screen that lists the user's pools. onCreate initializes alerts and shows the
 * what's-new dialog. Once per process it starts billing setup to check for the premium purchase,
 * and it counts launches to offer a rating prompt. onStart reloads the pools each time the screen
 * becomes visible and shows either the list or an add button. Adding a pool goes through a
 * type-selection dialog that opens one of two definition screens, and non-premium users are
 * limited to three pools.
 */
package com.fenrenia.android.poolwatch.pools;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.fenrenia.android.poolwatch.AdActivity;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.alert.AlertsManager;
import com.fenrenia.android.poolwatch.dialogs.PremiumDialogBuilder;
import com.fenrenia.android.poolwatch.dialogs.WhatsNewDialog;
import com.fenrenia.android.poolwatch.premium.GoPremiumActivity;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.fenrenia.android.poolwatch.settings.Settings;
import com.fenrenia.android.poolwatch.settings.SettingsActivity;

import java.util.List;

public class PoolsListActivity extends AdActivity {

	/**
	 * This is set in onStart. The add action reads its size, so it depends on onStart having run
	 * first.
	 */
	List<Pool> listOfUserPools;
	/**
	 * Because the flag is static, only the first instance in the process creates a billing helper.
	 * Later instances, such as after rotation, leave mIabHelper null.
	 */
	private static boolean checkPremium = true;
	private IabHelper mIabHelper; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AlertsManager.init(getApplicationContext());
		setContentView(R.layout.activity_allpoolsoverview);
		
		WhatsNewDialog.show(this, "3.4", " - Antpool support\n - widgets for predefined pools are no longer supported");
		
		if (checkPremium) {
			// The flag is cleared before setup starts, so recreated instances skip the check even
			// if setup fails.
			checkPremium = false;
			mIabHelper = new IabHelper(this, PremiumSettings.getInappKey());
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						// The inventory is queried only after setup succeeds. On failure, the
						// stored premium flag stays as it was.
						mIabHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		}
		
		int noOfStarts = Settings.getInstance(this).getNumberOfStarts();
		// While the count is below 12 it only goes up. When the stored count is 12 it becomes 13
		// and the rate dialog shows, exactly once. From 13 on neither branch runs, so the count
		// stops changing.
		if (noOfStarts < 12) {
			Settings.getInstance(this).setNumberOfStarts(noOfStarts + 1);
		} else if (noOfStarts == 12) {
			Settings.getInstance(this).setNumberOfStarts(noOfStarts + 1);
			showRateDialog();
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = PremiumSettings.isPremium(this) ? R.menu.pools_overview_pro : R.menu.pools_overview;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.actionAddNewUserPool:
			// Premium users have no limit. Others can open the selection while they have 0 to 2
			// pools, so the third pool is allowed, and a size of 3 shows the premium dialog
			// instead.
			if (PremiumSettings.isPremium(this) || listOfUserPools.size() < 3) {
				createAddPoolSelection();
			} else {
				PremiumDialogBuilder.show(this, "You can have maximum number of 3 pools with non-premium account");
			}

			break;
		case R.id.actionSettings:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.actionGoPro:
			intent = new Intent(this, GoPremiumActivity.class);
			startActivity(intent);
			break;
		}
		
		// The result of super is returned whether or not a case above handled the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		ListView lvAllPoolsOverview = (ListView) findViewById(R.id.lvAllUserPoolsList);
		Button btnAdd = (Button) findViewById(R.id.btnAddPool);

		// check for user pools
		PoolsManager upm = new PoolsManager(getApplicationContext());

		// A new manager is built on every start, so pools added or removed in the definition
		// screens show up when the user returns. The first manager built in the process also
		// schedules the download alarm.
		listOfUserPools = upm.getListOfUserPools();
		
		if (listOfUserPools.size() > 0) {
			btnAdd.setVisibility(View.GONE);
			lvAllPoolsOverview.setVisibility(View.VISIBLE);
			PoolsListAdapter adapter = new PoolsListAdapter(
					getApplicationContext(), listOfUserPools);
			lvAllPoolsOverview.setAdapter(adapter);
		} else {
			btnAdd.setVisibility(View.VISIBLE);
			lvAllPoolsOverview.setVisibility(View.GONE);

			// The click listener is attached only when the list is empty, which is the only time
			// this button is visible.
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createAddPoolSelection();
				}
			});
		}

		// This shortcut is wired on every start, whatever state the list is in.
		findViewById(R.id.btnAddAntPool).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DefineAntpoolActivity.class);
				startActivity(intent);
			}
		});
		

		super.onStart();
	}

	private void showRateDialog() {
		// Because the dialog can't be cancelled, the user must press one of its two buttons.
		// Pressing "No" just dismisses it.
		new AlertDialog.Builder(this)
		.setTitle("Do you like PoolWatch?")
		.setMessage("Do you like PoolWatch and would like to rate it?")
		.setPositiveButton("Yes, rate it now", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				final String appPackageName = getPackageName();
			    try {
			        // The store app's market URI is tried first. If no activity can handle it, the
			        // store's web page is opened instead.
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			    }

			}
		}).setNegativeButton("No, thanks", null)
		.setCancelable(false)
		.create()
		.show();
	}

	@Override
	protected void onDestroy() {
		// The helper is null in any instance that skipped the billing check, so it is only
		// disposed of when it exists.
		if (mIabHelper != null)
			mIabHelper.dispose();
		super.onDestroy();
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isSuccess()) {
				boolean isPremium = inv.hasPurchase("premium"); 
				// When PremiumSettings.setPremium returns false, the activity finishes and
				// restarts with its own intent, which runs onCreate, onStart and menu creation
				// again. The restart does not query billing again, because checkPremium is already
				// false, so it can't loop.
				if (!PremiumSettings.setPremium(PoolsListActivity.this, isPremium)) {
					// Restart the activity without animation
					Intent intent = getIntent();
					// The zero transitions around both finish and startActivity, together with the
					// no-animation flag, hide the restart from the user.
					overridePendingTransition(0, 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();

					overridePendingTransition(0, 0);
					startActivity(intent);
				}	
			}
		}
	};

	/**
	 * Creates a dialog where user selects its pool type.
	 */
	public void createAddPoolSelection() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		final View view = layoutInflater.inflate(R.layout.dialog_newpoolselection, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog dialog = builder
				.setView(view)
				.setTitle("Select your pool")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The radio buttons are read from the inflated dialog view when OK is
						// clicked. If neither is checked, nothing is started.
						RadioButton rbOther = (RadioButton) view
								.findViewById(R.id.rbOther);
						RadioButton rbAntpool = (RadioButton) view
								.findViewById(R.id.rbAntpool);
						Intent intent;
						if (rbOther.isChecked()) {
							intent = new Intent(PoolsListActivity.this, DefinePoolActivity.class);
						} else if (rbAntpool.isChecked()) {
							intent = new Intent(PoolsListActivity.this, DefineAntpoolActivity.class);
						} else
							return;

						startActivity(intent);
					}
				}).setNegativeButton("Cancel", null).create();

		dialog.show();
	}
}
