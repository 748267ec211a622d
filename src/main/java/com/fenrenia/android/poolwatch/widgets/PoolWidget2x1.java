/*
 * Same widget behaviour as PoolWidget, drawn with the 2x1 layout.
 */
package com.fenrenia.android.poolwatch.widgets;

import com.fenrenia.android.poolwatch.R;

public class PoolWidget2x1 extends PoolWidget {
    @Override
    protected int getLayoutID() {
        return R.layout.widget_custompool_2x1;
    }
}
