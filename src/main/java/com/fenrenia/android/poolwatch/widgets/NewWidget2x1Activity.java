/*
 * Runs the NewWidgetActivity setup with the 2x1 layout, which saveWidget then uses for both the
 * update request and the RemoteViews.
 */
package com.fenrenia.android.poolwatch.widgets;

import com.fenrenia.android.poolwatch.R;

public class NewWidget2x1Activity extends NewWidgetActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.widget_custompool_2x1;
    }

}
