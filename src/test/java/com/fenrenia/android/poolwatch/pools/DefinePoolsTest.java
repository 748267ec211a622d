/*
 * Drives the add-pool flow from the pool list's menu, through the pool-type dialog, to the two
 * define screens, and checks what a new PoolsManager reads back afterwards. A test picks a type,
 * builds the define activity from the intent the list started, fills fields by view id or through
 * scan, and presses the continue button. It then checks the stored pool and the pool screen opened
 * with its id. The validation tests press continue with fields still empty, so each toast names
 * the first missing field. They then save a pool that repeats an existing one and expect the
 * "Non-premium account" dialog, with the stored count unchanged.
 */
package com.fenrenia.android.poolwatch.pools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.ImageActivity;
import com.fenrenia.android.poolwatch.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2 and 3: adding a generic pool and an Antpool pool.
 */
public class DefinePoolsTest extends AppTest {

    /**
     * Confirms the add-pool dialog with the given radio button ticked and returns the intent the
     * list started in answer, which is the define screen for that pool type.
     */
    private Intent choosePoolType(PoolsListActivity list, int radioId) {
        shadowOf(list).clickMenuItem(R.id.actionAddNewUserPool);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(radioId)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call would
        // not return it again.
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Sets the text straight on the EditText, with no key events, so whatever the screen reads on
     * save is exactly this string.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Both define screens use this continue button id, so one helper serves the generic and the
     * Antpool forms.
     */
    private static void save(Activity activity) {
        activity.findViewById(R.id.btnDefinePoolUrlContinue).performClick();
    }

    @Test
    public void menuAddOtherStoresTheScannedUrlPoolAndOpensIt() throws Exception {
        PoolsListActivity list = Robolectric.setupActivity(PoolsListActivity.class);
        // The rbOther choice must lead to DefinePoolActivity; the intent is then reused to build
        // it, so any extras the list puts on it reach the screen.
        Intent define = choosePoolType(list, R.id.rbOther);
        assertEquals(DefinePoolActivity.class.getName(), define.getComponent().getClassName());

        DefinePoolActivity activity = Robolectric.buildActivity(DefinePoolActivity.class, define).setup().get();
        type(activity, R.id.editDefinePoolName, "Main");
        // The URL arrives through the QR scan button, not by typing, so the scan result has to
        // land in what is saved as the pool's URL.
        scan(activity, R.id.btnDefinePoolScanUrlQr, "http://pool.example/api");
        save(activity);

        // Index 0 is the only pool this test adds.
        Pool stored = new PoolsManager(context).getListOfUserPools().get(0);
        assertEquals("Main", stored.getName());
        assertEquals("http://pool.example/api", stored.getUrl());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoolActivity.class.getName(), opened.getComponent().getClassName());
        // The pool screen receives the stored pool's id; the default of -1 makes a missing extra
        // fail the comparison.
        assertEquals(stored.getId(), opened.getIntExtra(PoolActivity.EXTRA_USERPOOLID, -1));
        // Saving also closes the define screen once the pool screen is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void genericPoolNeedsNameAndUrlAndAUrlOfItsOwnWithoutPremium() {
        addGenericPool("First", "http://pool.example/api");
        DefinePoolActivity activity = Robolectric.setupActivity(DefinePoolActivity.class);
        // With every field empty the name toast comes first, and the URL toast only appears once a
        // name is set, so name is checked before URL.
        save(activity);
        assertEquals("Name must not be empty", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editDefinePoolName, "Second");
        save(activity);
        assertEquals("URL must not be empty", ShadowToast.getTextOfLatestToast());

        // The URL differs from the first pool's only in case and surrounding spaces, yet it still
        // counts as a repeat and brings up the non-premium dialog.
        type(activity, R.id.editDefinePoolUrl, " HTTP://POOL.example/api ");
        save(activity);
        assertEquals("Non-premium account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The repeat is not stored and the screen stays open, so the user can change the URL.
        assertEquals(1, new PoolsManager(context).getListOfUserPools().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutPremiumTheFourthPoolOffersPremium() {
        // Three pools already exist, so the next add is the fourth.
        for (int i = 0; i < 3; i++) addGenericPool("Pool " + i, "http://pool.example/" + i);
        PoolsListActivity list = Robolectric.setupActivity(PoolsListActivity.class);
        await(() -> true);
        // With three pools stored, the add menu shows the non-premium dialog instead of the type
        // chooser.
        shadowOf(list).clickMenuItem(R.id.actionAddNewUserPool);
        assertEquals("Non-premium account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A null here means no define screen was started.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void antpoolTypeStoresScannedKeyAndSecretAndOpensThePool() throws Exception {
        PoolsListActivity list = Robolectric.setupActivity(PoolsListActivity.class);
        Intent define = choosePoolType(list, R.id.rbAntpool);
        DefineAntpoolActivity activity = Robolectric.buildActivity(DefineAntpoolActivity.class, define).setup().get();

        // The how-to text opens ImageActivity; its intent is read off the queue before save, so
        // the next read returns the pool screen.
        activity.findViewById(R.id.tvHowToSetup).performClick();
        assertEquals(ImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        type(activity, R.id.editDefinePoolName, "Ant");
        type(activity, R.id.editDefinePoolUsername, "miner");
        // Key and secret come in through their scan buttons, which must fill the fields that save
        // reads.
        scan(activity, R.id.btnDefinePoolScanApiKey, "KEY1");
        scan(activity, R.id.btnDefinePoolScanApiSecret, "SECRET1");
        save(activity);

        // The cast proves an Antpool pool is stored and read back as PoolAnt, with its username,
        // key and secret kept.
        PoolAnt stored = (PoolAnt) new PoolsManager(context).getListOfUserPools().get(0);
        assertEquals("Ant", stored.getName());
        assertEquals("miner", stored.getUsername());
        assertEquals("KEY1", stored.getKey());
        assertEquals("SECRET1", stored.getSecret());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(stored.getId(), opened.getIntExtra(PoolActivity.EXTRA_USERPOOLID, -1));
    }

    @Test
    public void antpoolFieldsAreCheckedInOrderAndKeyWithSecretOnlyOnceWithoutPremium() {
        // Stored beforehand so that the later save with the same key and secret is a repeat of it.
        PoolAnt first = new PoolAnt(0, "miner", "KEY1", "SECRET1");
        first.setName("First");
        new PoolsManager(context).addUserPool(first);
        // Started with RESULT_EXPECTED set to true, so a successful save ends with RESULT_OK, as
        // checked at the end.
        Intent forResult = new Intent(context, DefineAntpoolActivity.class).putExtra(DefineAntpoolActivity.RESULT_EXPECTED, true);
        DefineAntpoolActivity activity = Robolectric.buildActivity(DefineAntpoolActivity.class, forResult).setup().get();

        String[] toasts = {"Name must not be empty", "Username must not be empty", "Key must not be empty", "Secret must not be empty"};
        int[] fields = {R.id.editDefinePoolName, R.id.editDefinePoolUsername, R.id.editDefinePoolApiKey, R.id.editDefinePoolApiSecret};
        String[] values = {"Second", "other", "KEY1", "SECRET1"};
        // Each pass saves while field i and all later ones are empty, checks that the toast names
        // field i, then fills it. The order checked is name, username, key, secret; after the loop
        // every field holds a value.
        for (int i = 0; i < fields.length; i++) {
            save(activity);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            type(activity, fields[i], values[i]);
        }
        // Username "other" differs from the stored pool's "miner", but key and secret match, so
        // this is still a repeat and is refused.
        save(activity);
        assertEquals("Non-premium account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, new PoolsManager(context).getListOfUserPools().size());

        // Changing only the key makes the pool new, so it is stored (two pools) and the screen
        // answers RESULT_OK.
        type(activity, R.id.editDefinePoolApiKey, "KEY2");
        save(activity);
        assertEquals(2, new PoolsManager(context).getListOfUserPools().size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
