/*
 * Configures a home screen widget through a fragment wizard: choose a pool, then the fields, then
 * one icon per field, with each fragment reporting back through onStep. The result is set to
 * cancelled at the start, so leaving at any step tells the host that no widget was made. Only
 * saveWidget, reached after the last icon, stores the choices in WidgetPrefs, requests a first
 * update and returns RESULT_OK. Subclasses change only the layout, through getLayoutId.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.pools.Pool;

public class NewWidgetActivity extends FragmentActivity implements WorkflowListener {
    /**
     * Filled step by step: pool after STEP_POOL, fields and an icons array of the same length
     * after STEP_FIELDS, and one icon slot per icon step.
     */
    int appWidgetId;
    Pool pool;
    String[] fields;
    int icons[];
    int iconStep;

    Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newwidget);

        // Set before anything else, so backing out or finishing early reports cancellation to the
        // host.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }

        // finish does not end this method, so the first fragment is still added; the activity then
        // closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        replaceFragment(new NewWidget_PoolFragment());
    }

    /**
     * Removes the fragment tracked in fragment, replaces the container's content, pushes the
     * transaction onto the back stack, and then tracks the new fragment.
     */
    private void replaceFragment(Fragment newFrag) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        if (fragment != null) {
            trans.remove(fragment);
        }
        trans.replace(R.id.fragment, newFrag).addToBackStack(null).commit();
        fragment = newFrag;
    }

    private void saveWidget() {
        WidgetPrefs wp = new WidgetPrefs(this, appWidgetId);
        wp.setPoolId(pool.getId());
        // Slot i gets field i together with the icon chosen at icon step i; icons was created with
        // the length of fields.
        for (int i = 0; i < fields.length; i++) {
            wp.setItem(i, fields[i], icons[i]);
        }

        try {
            // Asks the update service to fill the widget right away, using the toast action and
            // this class's layout.
            PoolWidget.makeUpdatePendingIntent(this, appWidgetId,
                    UpdateWidgetService.ACTION_APPWIDGET_UPDATE_SHOWTOAST, getLayoutId())
                    .send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Pushes the chosen layout with no content set; the update request sent above is what
        // fills it.
        RemoteViews views = new RemoteViews(getPackageName(), getLayoutId());
        appWidgetManager.updateAppWidget(appWidgetId, views);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }

    private void finishWithError() {
        Toast.makeText(this, "Ooops! Something wrong just happened.",
            Toast.LENGTH_SHORT).show();
        finish();
    }

    protected int getLayoutId() {
        return R.layout.widget_custompool;
    }

    @Override
    public void onStep(int step, Object object) {
        switch (step) {
        case STEP_POOL:
            // With no pool there is nothing to build, so the activity shows an error toast and
            // finishes with the cancelled result.
            if (object == null) {
                finishWithError();
                break;
            }
            pool = (Pool) object;
            replaceFragment(new NewWidget_FieldsFragment(pool));
            break;
        case STEP_FIELDS:
            // A null field list comes from Cancel on the fields screen; the activity closes
            // without a widget and keeps the cancelled result.
            if (object == null) {
                Toast.makeText(this, "Widget was not created",
                    Toast.LENGTH_LONG).show();
                finish();
                break;
            }
            fields = (String[])object;
            icons = new int[fields.length];
            iconStep = 0;
            replaceFragment(new NewWidget_IconFragment(pool
                .getMappedKey(fields[0]), 0));
            break;
        case STEP_ICON_0:
        case STEP_ICON_1:
        case STEP_ICON_2:
        case STEP_ICON_3:
            // The offset from STEP_ICON_0 is used as the field index. With two fields, STEP_ICON_0
            // stores icons[0] and moves on to field 1; STEP_ICON_1 stores icons[1], order reaches
            // 2, which equals the length, and the widget is saved.
            int order = step - STEP_ICON_0;
            // The cast unboxes an Integer, so the icon fragment must pass one.
            icons[order] = (int) object;
            order++;
            if (order == icons.length) {
                saveWidget();
                break;
            }
            replaceFragment(new NewWidget_IconFragment(pool
                .getMappedKey(fields[order]), order));
            break;
        }
    }
}
