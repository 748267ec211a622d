/*
 * Base for setup steps; onAttach throws ClassCastException unless the host activity implements
 * WorkflowListener.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class WorkflowFragment extends Fragment {
    protected WorkflowListener wf;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        wf = (WorkflowListener) activity;
    }
}
