/*
 * Implemented by the widget setup activity to receive finished steps; STEP_POOL arrives with the
 * chosen Pool.
 */
package com.fenrenia.android.poolwatch.widgets;

public interface WorkflowListener {
    public static final int STEP_POOL = 1;
    public static final int STEP_FIELDS = 2;
    public static final int STEP_ICON_0 = 3;
    public static final int STEP_ICON_1 = 4;
    public static final int STEP_ICON_2 = 5;
    public static final int STEP_ICON_3 = 6;

    public void onStep(int step, Object data);
}
