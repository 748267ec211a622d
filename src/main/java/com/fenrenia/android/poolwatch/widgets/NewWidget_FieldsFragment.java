/*
 * Lets the user choose up to four data fields for the widget from the keys returned by the pool's
 * API. downloadData fetches the entries and then, on the UI thread, either shows an error dialog
 * with Retry and Cancel or fills listAll with one clickable label per key. Each label shows the
 * pool's mapped name and is tagged with the raw key. Clicking a label moves it between listAll and
 * listSel. Next reports the tags in listSel, in display order, as STEP_FIELDS, and Cancel reports
 * null instead.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.api.ApiProvider;
import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.pools.Pool;

import java.util.List;

/**
 * The pool is passed in through a constructor argument, which is what the ValidFragment lint check
 * flags.
 */
@SuppressLint("ValidFragment")
public class NewWidget_FieldsFragment extends WorkflowFragment implements View.OnClickListener {
    /**
     * listSel holds the chosen labels in order and listAll holds the rest; each label's tag is its
     * raw key.
     */
    ViewGroup listSel;
    ViewGroup listAll;
    Button btnNext;
    Pool pool;

    public NewWidget_FieldsFragment(Pool pool) {
        this.pool = pool;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_newwidget_fields,
            container, false);

        listSel = (ViewGroup) view.findViewById(R.id.listSelected);
        listAll = (ViewGroup) view.findViewById(R.id.listAll);

        btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of the children in listSel becomes the field order, and so the slot
                // order in the saved widget.
                int size = listSel.getChildCount();
                String[] fields = new String[size];
                for (int i = 0; i < size; i++) {
                    fields[i] = (String)listSel.getChildAt(i).getTag();
                }
                wf.onStep(WorkflowListener.STEP_FIELDS, fields);
            }
        });

        // Runs each time the view is created, so recreating the view fetches the keys again into
        // the new lists.
        downloadData();

        return view;
    }

    private void downloadData() {
        ApiProvider api = new ApiProvider(pool, getActivity(),
            new ApiProvider.OnResultListener() {

                @Override
                public void onResult(@Nullable final GenericApiEntries result,
                    @Nullable final String error) {
                    // The result listener may be called off the UI thread, so the views and the
                    // dialog are touched only inside runOnUiThread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result always counts as an error with a fixed message, even
                            // when error is null. When there is a result, a non-null error still
                            // takes precedence and the keys are not shown.
                            String err = (result == null ? "Failed to get API entries"
                                    : error);
                            if (err != null) {
                                // The dialog cannot be dismissed without a choice: Retry runs the
                                // whole fetch again, and Cancel ends the workflow.
                                new AlertDialog.Builder(getActivity())
                                    .setTitle("Error")
                                    .setMessage(err)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                        "Retry",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                                downloadData();
                                            }
                                        })
                                    .setNegativeButton(
                                        "Cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                                // Null fields tell the activity that the user gave
                                                // up, and it finishes without a widget.
                                                wf.onStep(WorkflowListener.STEP_FIELDS, null);
                                            }
                                        }).create().show();
                            } else {
                                List<String> keys = result.getKeys();
                                for (String key : keys) {
                                    TextView tvKey = new TextView(
                                        getActivity());
                                    // Shows the readable name but keeps the raw key in the tag,
                                    // which is what Next sends.
                                    tvKey.setText(pool.getMappedKey(key));
                                    tvKey.setTag(key);
                                    tvKey.setTextSize(17);
                                    // All labels share this fragment's onClick.
                                    tvKey.setOnClickListener(NewWidget_FieldsFragment.this);
                                    listAll.addView(tvKey);
                                }
                            }
                        }
                    });
                }
            });
        api.get(false);
    }

    @Override
    public void onClick(View v) {
        // The parent decides the direction. From listAll a label moves only while fewer than four
        // are selected, so a fifth click does nothing; from listSel it always moves back to the
        // end of listAll.
        if (v.getParent() == listAll) {
            if (listSel.getChildCount() < 4) {
                listAll.removeView(v);
                listSel.addView(v);
            }
        } else {
            listSel.removeView(v);
            listAll.addView(v);
        }

        // Next can be used only while at least one field is selected.
        btnNext.setEnabled(listSel.getChildCount() > 0);
    }
}
