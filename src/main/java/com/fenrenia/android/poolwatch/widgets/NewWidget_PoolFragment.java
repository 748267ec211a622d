/*
 * Lists the user's saved pools during widget setup and reports the tapped Pool to the host
 * activity as step STEP_POOL. When there are no pools, an add button opens DefinePoolActivity for
 * a result, and a successful return reloads the list so the new pool can be chosen.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.pools.DefinePoolActivity;
import com.fenrenia.android.poolwatch.pools.Pool;
import com.fenrenia.android.poolwatch.pools.PoolsManager;

import java.util.List;

@SuppressLint("ValidFragment")
public class NewWidget_PoolFragment extends WorkflowFragment {

    Button btnAddNew;
    ListView listPools;

    /**
     * Kept as a field because the item click listener reads it later; poolNames is built in the
     * same order, so a list position indexes straight into it.
     */
    List<Pool> pools;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_newwidget_pool, container, false);

        listPools = (ListView) view.findViewById(R.id.listPools);
        btnAddNew = (Button) view.findViewById(R.id.btnAdd);

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DefinePoolActivity.class);
                i.putExtra(DefinePoolActivity.RESULT_EXPECTED, true);
                // Request code 0 is what onActivityResult checks before reloading.
                startActivityForResult(i, 0);
            }
        });

        populateList();
        return view;
    }

    private void populateList() {
        PoolsManager upm = new PoolsManager(getActivity());
        pools = upm.getListOfUserPools();

        // The add button shows only when there is nothing to choose: a null or empty list makes it
        // VISIBLE, and one or more pools hide it.
        btnAddNew.setVisibility(pools != null && pools.size()>0 ? View.GONE : View.VISIBLE);

        // On a null list no adapter or click listener is set, so the list stays empty.
        if (pools != null) {
            final String[] poolNames = new String[pools.size()];
            for (int i=0; i<poolNames.length; i++) poolNames[i] = pools.get(i).getName();

            listPools.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, poolNames));
            listPools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    wf.onStep(WorkflowListener.STEP_POOL, pools.get(position));
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // A cancelled definition leaves the current list as it is.
            if (resultCode != Activity.RESULT_OK) return;

            populateList();
        }
    }
}
