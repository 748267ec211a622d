/*
 * Shows the fields one saved pool's API returns as a table of rows, where the user can rename a
 * field, hide it, and attach up to two alert comparisons to it. downloadData fetches the entries
 * through ApiProvider, and showTable renders the result stored in apiEntries by building a fresh
 * row per key with getRow. Tapping a row expands it in place, but only after every other expanded
 * row has collapsed. Collapsing is the step that persists the row's name mapping and alerts
 * through PoolsManager and AlertsManager. The pool object, apiEntries, listRows and the showHidden
 * flag are shared by all these steps.
 */
package com.fenrenia.android.poolwatch.pools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrenia.android.poolwatch.AdActivity;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.alert.Alert;
import com.fenrenia.android.poolwatch.alert.AlertsManager;
import com.fenrenia.android.poolwatch.alert.Verificator;
import com.fenrenia.android.poolwatch.api.ApiProvider;
import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.dialogs.OneTimeDialog;
import com.fenrenia.android.poolwatch.dialogs.PremiumDialogBuilder;
import com.fenrenia.android.poolwatch.graphs.DbHistory;
import com.fenrenia.android.poolwatch.graphs.GraphActivity;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;

import java.util.ArrayList;
import java.util.List;

public class PoolActivity extends AdActivity {
    /**
     * Request code for the edit screen started from the menu; onActivityResult reloads the pool
     * and downloads again only for this code with RESULT_OK.
     */
    public static final int RC_EDITPOOL = 1;
    public static final String EXTRA_USERPOOLID = "UserPoolId";

    /**
     * Taken from the launching intent's EXTRA_USERPOOLID; -1 when the extra is absent.
     */
    private int m_userPoolId;
    private Pool m_userPool;
    private PoolsManager m_upm;
    private TextView tvInfo;
    private ViewGroup tableStats;
    /**
     * Latest successful download; null until the first result arrives, and while null showTable
     * draws nothing.
     */
    private GenericApiEntries apiEntries;
    /**
     * Mirrors cbShowHidden; while false, rows of hidden fields are still built but left out of the
     * table.
     */
    private boolean showHidden = false;
    private CheckBox cbShowHidden;
    /**
     * Every row built by getRow since the last showTable, including hidden rows that are not on
     * screen; collapseAllRows walks this list to save expanded rows.
     */
    private List<View> listRows = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_userpooldetails);
        m_userPoolId = getIntent().getIntExtra(EXTRA_USERPOOLID, -1);
        m_upm = new PoolsManager(getApplicationContext());
        m_userPool = m_upm.getUserPoolById(m_userPoolId);
        // Must run before any row is built, since getRow, saveRow and createComparisonView all use
        // AlertsManager.get().
        AlertsManager.init(getApplicationContext());

        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tableStats = (ViewGroup) findViewById(R.id.layoutStats);
        cbShowHidden = (CheckBox) findViewById(R.id.cbShowHidden);
        cbShowHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Expanded rows are collapsed, and so saved, before showTable throws every row
                // view away and builds new ones.
                collapseAllRows();
                showHidden = isChecked;
                showTable();
            }
        });

        setTitle(m_userPool.getName());

        downloadData(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Saves the name and alerts of any row still expanded when the screen goes away.
        collapseAllRows();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pool_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionShowGraphs:
                Intent intent = new Intent(this, GraphActivity.class);
                intent.putExtra(GraphActivity.EXTRA_POOLID, m_userPoolId);
                startActivity(intent);
                break;
            case R.id.actionRefresh:
                downloadData(true);
                break;
            case R.id.actionEdit:
                // Reuses the variable declared in the graphs case; pool types other than these two
                // have no edit screen, so the item then does nothing.
                intent = null;
                if (m_userPool instanceof PoolGeneric)
                    intent = new Intent(this, DefinePoolActivity.class);
                else if (m_userPool instanceof PoolAnt)
                    intent = new Intent(this, DefineAntpoolActivity.class);
                if (intent != null) {
                    intent.putExtra("extra.editPoolId", m_userPoolId);
                    startActivityForResult(intent, RC_EDITPOOL);
                }
                break;
            case R.id.actionDeleteUserPool:
                showDeleteDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the table and shows a status text until the result arrives. forceDownload is true only
     * from the refresh menu item and after an edit.
     */
    private void downloadData(boolean forceDownload) {
        tableStats.setVisibility(View.GONE);
        tvInfo.setVisibility(View.VISIBLE);
        tvInfo.setText(R.string.downloading_data_);
        cbShowHidden.setVisibility(View.GONE);

        // The listener hands its work to runOnUiThread so the views are only touched on the UI
        // thread. On success the table replaces the status text; on failure the table and checkbox
        // stay hidden and tvInfo shows the error, or a generic message when error is null.
        ApiProvider ap = new ApiProvider(m_userPool, this,
                new ApiProvider.OnResultListener() {
                    @Override
                    public void onResult(@Nullable final GenericApiEntries result, @Nullable final String error) {
                        PoolActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null) {
                                    tvInfo.setVisibility(View.GONE);
                                    apiEntries = result;
                                    cbShowHidden.setVisibility(View.VISIBLE);
                                    tableStats.setVisibility(View.VISIBLE);
                                    showTable();
                                    OneTimeDialog.show(PoolActivity.this, "tap.entries", "Hint", "Tap API entries to modify their name or to set up notifications.");
                                }
                                else {
                                    String errorMessage = (error == null) ? getString(R.string.unknown_error) : error;
                                    tvInfo.setText(getString(R.string.error_downloading_pool_stats) + "\n" + errorMessage);
                                }
                            }
                        });
                    }
                });
        ap.get(forceDownload);
    }

    /**
     * Rebuilds the whole table on every call, creating a new row for each key. For example, 5 keys
     * with 2 hidden and showHidden false put 3 rows plus their 3 dividers in the table, while
     * listRows holds all 5 rows.
     */
    private void showTable() {
        tableStats.removeAllViews();
        listRows.clear();

        if (apiEntries != null) {
            List<String> keys = apiEntries.getKeys();
            for (int i = 0;i < keys.size();i++) {
                String key = keys.get(i);
                View row = getRow(key);
                RowHolder holder = (RowHolder)row.getTag();
                if (!holder.isHidden || showHidden) {
                    tableStats.addView(row);
                    tableStats.addView(holder.divider);
                }
            }
        }
    }

    /**
     * Builds one row for an API key and registers it in listRows; the caller decides whether it is
     * shown. It is inflated without a parent because showTable adds it afterwards.
     */
    @SuppressLint("InflateParams")
    private View getRow(final String key) {
        final ViewGroup row = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.row_apifield, null);
        final RowHolder holder = new RowHolder();
        holder.apiKey = key;
        holder.isHidden = m_userPool.isHidden(key);
        holder.isExpanded = false;

        holder.tvKey = (TextView) row.findViewById(R.id.tvKey);
        // The label shows the user's mapped name; the raw key appears only while the row is
        // expanded.
        holder.tvKey.setText(m_userPool.getMappedKey(key));

        holder.tvValue = (TextView) row.findViewById(R.id.tvValue);
        holder.tvValue.setText(apiEntries.get(key).toString());

        holder.imageVisible = (ImageView) row.findViewById(R.id.imageVisible);
        holder.imageVisible.setOnClickListener(new View.OnClickListener() { // toggle hidden
            @Override
            public void onClick(View v) {
                if (holder.isExpanded)
                    collapseRow(row); // saves editKey

                // The new hidden flag is written to the pool and stored at once, not when the row
                // collapses.
                holder.isHidden = !holder.isHidden;
                m_userPool.setHiddenField(key, holder.isHidden);
                m_upm.updateUserPool(m_userPool);

                // A newly hidden row leaves the table and listRows unless hidden rows are being
                // shown, in which case it only turns gray; the red notified color wins over gray
                // and white.
                if (holder.isHidden) {
                    if (!showHidden) {
                        tableStats.removeView(row);
                        tableStats.removeView(holder.divider);
                        listRows.remove(row);
                    } else
                        row.setBackgroundResource(holder.isNotified ? R.color.ltred : R.color.ltgray);
                } else
                    row.setBackgroundResource(holder.isNotified ? R.color.ltred : R.color.white);
            }
        });

        holder.imageAlert = (ImageView) row.findViewById(R.id.imageAlert);

        holder.layoutExpand = (ViewGroup) row.findViewById(R.id.layoutFieldExt);
        holder.imageDone = (ImageView) row.findViewById(R.id.imageDone);
        holder.editKey = (EditText) row.findViewById(R.id.editKey);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands only when every expanded row collapsed, which fails when a row's alerts
                // could not be saved.
                if (collapseAllRows())
                    expandRow(row);
            }
        });

        // A 1-pixel line kept in the holder so that hiding the row can remove the line with it.
        holder.divider = new View(this);
        holder.divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        holder.divider.setBackgroundResource(R.color.dkgray);

        // Sets isNotified from this key's alerts, so it must run before the background color is
        // chosen below.
        checkRowAlerts(holder);
        if (holder.isNotified)
            row.setBackgroundResource(R.color.ltred);
        else
            row.setBackgroundResource(holder.isHidden ? R.color.ltgray : R.color.white);

        row.setTag(holder);

        listRows.add(row);
        return row;
    }

    /**
     * Switches the row into edit mode: the label shows the raw key, editKey holds the mapped name,
     * and the comparison views are rebuilt from the saved alerts on each expansion, since
     * collapseRow discards them.
     */
    private void expandRow(final View row) {
        final RowHolder holder = (RowHolder) row.getTag();
        holder.isExpanded = true;
        row.setBackgroundResource(R.color.highlighted);

        holder.tvKey.setText(holder.apiKey);
        holder.editKey.setVisibility(View.VISIBLE);
        holder.editKey.setText(m_userPool.getMappedKey(holder.apiKey));
        holder.layoutExpand.setVisibility(View.VISIBLE);

        if (holder.vAlert0 == null) {
            // Each of these value types gets exactly two comparison views; any other type adds
            // none, leaving only the name editable.
            GenericApiEntries.Type type = apiEntries.getType(holder.apiKey);
            // comparison types: 0 "=", 1 "!=", 2 "<=", 3 ">=", 4 "is true", 5 "is false"
            switch (type) {
                case String:
                    holder.vAlert0 = createComparisonView(holder.apiKey, Alert.CT_EQUAL, type, holder, 0);
                    holder.vAlert1 = createComparisonView(holder.apiKey, Alert.CT_NOTEQUAL, type, holder, 1);
                    break;
                case Double:
                case Integer:
                    holder.vAlert0 = createComparisonView(holder.apiKey, Alert.CT_LESSOREQUAL, type, holder, 0);
                    holder.vAlert1 = createComparisonView(holder.apiKey, Alert.CT_MOREOREQUAL, type, holder, 1);
                    break;
                case Boolean:
                    holder.vAlert0 = createComparisonView(holder.apiKey, Alert.CT_TRUE, type, holder, 0);
                    holder.vAlert1 = createComparisonView(holder.apiKey, Alert.CT_FALSE, type, holder, 1);
                    break;
            }

            if (holder.vAlert0 != null)
                holder.layoutExpand.addView(holder.vAlert0);
            if (holder.vAlert1 != null)
                holder.layoutExpand.addView(holder.vAlert1);

            holder.layoutExpand.forceLayout();
        }

        holder.imageDone.setVisibility(View.VISIBLE);
        holder.imageDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseRow(row);
            }
        });

        // The row's own click is disabled while expanded; imageDone, or a tap on another row,
        // collapses it.
        row.setOnClickListener(null);
    }

    /**
     * Saves the row and, only when saving succeeds, returns it to its compact look, restores its
     * click listener and drops the comparison views and wrappers so the next expansion starts from
     * the stored alerts. Returns false and leaves the row expanded when saveRow fails, so the user
     * can correct it.
     */
    @SuppressLint("NewApi")
    private boolean collapseRow(final View row) {
        boolean collapsed = false;
        final RowHolder holder = (RowHolder) row.getTag();

        if (saveRow(holder)) {
            holder.isExpanded = false;

            if (holder.isNotified)
                row.setBackgroundResource(R.color.ltred);
            else
                row.setBackgroundResource(holder.isHidden ? R.color.ltgray : R.color.white);
            showKeyboard(false);

            holder.tvKey.setText(m_userPool.getMappedKey(holder.apiKey));
            holder.editKey.setVisibility(View.GONE);
            holder.layoutExpand.setVisibility(View.GONE);
            holder.imageDone.setVisibility(View.GONE);

            if (holder.vAlert0 != null) {
                holder.layoutExpand.removeView(holder.vAlert0);
                holder.vAlert0 = null;
                holder.acw0 = null;
            }
            if (holder.vAlert1 != null) {
                holder.layoutExpand.removeView(holder.vAlert1);
                holder.vAlert1 = null;
                holder.acw1 = null;
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (collapseAllRows())
                        expandRow(row);
                }
            });

            collapsed = true;
        }

        return collapsed;
    }

    /**
     * Collapses each expanded row in listRows and stops at the first one that cannot be saved,
     * returning false; rows after it stay expanded too.
     */
    private boolean collapseAllRows() {
        boolean allCollapsed = true;
        for (View row : listRows) {
            RowHolder holder = (RowHolder) row.getTag();
            if (holder.isExpanded)
                if (!collapseRow(row)) {
                    allCollapsed = false;
                    break;
                }
        }
        return allCollapsed;
    }

    /**
     * The name mapping is stored first and stays saved even when the alerts are refused. Returns
     * false when the premium limit blocks the save or a typed value cannot be converted.
     */
    private boolean saveRow(RowHolder holder) {
        boolean ok;
        AlertsManager am = AlertsManager.get();

        m_userPool.setKeyMapping(holder.apiKey, holder.editKey.getText().toString());
        m_upm.updateUserPool(m_userPool);

        // This key's old alerts are left out of the count so re-saving them is not counted twice,
        // and removed only where the new ones are saved. For example, one alert on another key
        // plus both boxes checked here gives 3, which is blocked without premium.
        List<Alert> keyAlerts = am.getAlertsByKey(m_userPoolId, holder.apiKey);
        int alertsLen = am.getAlertsByPool(m_userPoolId).size() - keyAlerts.size();

        if (holder.acw0 != null) alertsLen++;
        if (holder.acw1 != null) alertsLen++;

        // Without premium, a pool may hold at most one alert after this save; on refusal the key's
        // old alerts are kept unchanged.
        if (alertsLen > 1 && !PremiumSettings.isPremium(this)) {
            PremiumDialogBuilder.show(this, "You can save up to 1 notification per pool without premium account.");
            ok = false;
        } else {
            am.removeAlerts(keyAlerts);
            // The non-short-circuit & makes both wrappers be tried even when the first fails; the
            // old alerts are already removed at this point, and save keeps whichever one was
            // added.
            ok = addAlert(holder.acw0) & addAlert(holder.acw1);
            AlertsManager.get().save();
            checkRowAlerts(holder);
        }

        return ok;
    }

    /**
     * Turns one checked comparison into a stored Alert. Returns true when nothing needs adding: a
     * null wrapper, meaning the box is unchecked, or a blank value, which adds no alert. Returns
     * false only when valueAsObject cannot convert the typed text, after showing a toast.
     */
    private boolean addAlert(AlertCheckboxWrapper acw) {
        boolean added = false;

        if (acw == null)
            added = true;
        else {
            GenericApiEntries.Type valType = apiEntries.getType(acw.key);
            // "is true" / "is false" need no value
            if (acw.comparisonType == Alert.CT_TRUE || acw.comparisonType == Alert.CT_FALSE) {
                Alert alert = new Alert(m_userPoolId, acw.key, null, acw.comparisonType, valType);
                AlertsManager.get().add(alert);
                added = true;
            }
            else {
                String sval = acw.edit.getText().toString();
                if (sval.trim().length() != 0) {
                    Object value = valType.valueAsObject(sval);
                    if (value != null) {
                        Alert alert = new Alert(m_userPoolId, acw.key, value, acw.comparisonType, valType);
                        AlertsManager.get().add(alert);
                        added = true;
                    } else
                        Toast.makeText(this, "Value of " + acw.key + " cannot be resolved.", Toast.LENGTH_SHORT).show();
                } else
                    added = true;
            }
        }

        return added;
    }

    /**
     * Shows the alert icon when the key has any alert, and marks the row notified as soon as one
     * Verificator reports notified against the current apiEntries.
     */
    private void checkRowAlerts(RowHolder holder) {
        List<Alert> alerts = AlertsManager.get().getAlertsByKey(m_userPoolId, holder.apiKey);
        holder.imageAlert.setVisibility(alerts.size() > 0 ? View.VISIBLE : View.GONE);

        for (Alert alert : alerts) {
            Verificator verif = new Verificator(apiEntries, alert);
            if (verif.isNotified()) {
                holder.isNotified = true;
                return;
            }
        }

        holder.isNotified = false;
    }

    /**
     * Builds a checkbox plus value field for one comparison, prefilled from the alert already
     * stored for this pool, key and comparison type. acwNo picks which holder slot, acw0 or acw1,
     * the checkbox fills.
     */
    private View createComparisonView(final String key, final int comparisonType, final GenericApiEntries.Type valueType, final RowHolder holder, final int acwNo) {
        Alert alert = AlertsManager.get().getAlert(m_userPoolId, key, comparisonType);
        String cbString;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        switch (comparisonType) {
            case Alert.CT_EQUAL:
                cbString = "=";
                break;
            case Alert.CT_NOTEQUAL:
                cbString = "\u2260";
                break;
            case Alert.CT_LESSOREQUAL:
                cbString = "\u2264";
                break;
            case Alert.CT_MOREOREQUAL:
                cbString = "\u2265";
                break;
            case Alert.CT_TRUE:
                cbString = "is true";
                break;
            case Alert.CT_FALSE:
                cbString = "is false";
                break;
            default:
                cbString = ""; // won't happen
                break;
        }

        CheckBox cbComp = new CheckBox(this);
        cbComp.setText(cbString);

        final EditText editVal = new EditText(this);
        // Boolean comparisons carry no value, so their field is hidden; Double allows a decimal
        // point and Integer allows digits only.
        if (valueType == GenericApiEntries.Type.Boolean)
            editVal.setVisibility(View.GONE);
        else {
            editVal.setVisibility(View.VISIBLE);
            int inputType;
            switch (valueType) {
                case Double:
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
                case Integer:
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    break;
                default: // string, no restrictions
                    inputType = InputType.TYPE_CLASS_TEXT;
                    break;
            }
            editVal.setRawInputType(inputType);

            if (alert != null)
                editVal.setText(alert.value);
            else
                editVal.setText("");

            editVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smaller_edit));
            editVal.setEms(42);
        }

        cbComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The wrapper keeps the EditText rather than its text, so the value is read only
                // when the row is saved.
                if (isChecked) {
                    if (editVal.getVisibility() == View.VISIBLE) {
                        editVal.requestFocus();
                        showKeyboard(true);
                    }

                    if (acwNo == 0) holder.acw0 = new AlertCheckboxWrapper(key, comparisonType, editVal);
                    else holder.acw1 = new AlertCheckboxWrapper(key, comparisonType, editVal);
                }
                else {
                    if (acwNo == 0) holder.acw0 = null;
                    else holder.acw1 = null;
                }
            }
        });
        // Called after the listener is set, so an existing alert fills its wrapper slot here;
        // otherwise collapsing would treat the box as unchecked and drop that alert.
        cbComp.setChecked(alert != null);

        layout.addView(cbComp);
        layout.addView(editVal);
        return layout;
    }

    /**
     * Per-row state, stored as the row view's tag; the vAlert and acw fields are cleared whenever
     * the row collapses.
     */
    private class RowHolder {
        String apiKey;
        TextView tvKey, tvValue;
        EditText editKey;
        ImageView imageAlert, imageVisible, imageDone;
        ViewGroup layoutExpand;
        boolean isHidden;
        boolean isNotified = false;
        boolean isExpanded = false;
        View divider;
        View vAlert0 = null;
        View vAlert1 = null;
        AlertCheckboxWrapper acw0 = null;
        AlertCheckboxWrapper acw1 = null;
    }

    /**
     * One checked comparison: the key, the comparison type, and the field its value is read from.
     */
    private class AlertCheckboxWrapper {
        String key;
        int comparisonType;
        EditText edit;

        AlertCheckboxWrapper(String key, int comparisonType, EditText edit) {
            this.key = key;
            this.comparisonType = comparisonType;
            this.edit = edit;
        }
    }

    /**
     * Yes removes the pool from the pool list and deletes its stored history, then closes the
     * screen; No only dismisses the dialog.
     */
    private void showDeleteDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    m_upm.removeUserPool(m_userPool);

                    DbHistory db = DbHistory.getInstance(getApplicationContext());
                    db.deletePool(m_userPoolId);

                    finish();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_delete_pool).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Acts on whichever view has focus and does nothing when no view has focus.
     */
    private void showKeyboard(boolean show) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!show)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            else
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_EDITPOOL && resultCode == RESULT_OK) {
            m_upm = new PoolsManager(this); // reload master list of pools
            m_userPool = m_upm.getUserPoolById(m_userPoolId);

            // The edit may have renamed the pool.
            setTitle(m_userPool.getName());

            // The cache is keyed by pool id, so an edited URL or key must bypass it.
            downloadData(true);
        }
    }
}
