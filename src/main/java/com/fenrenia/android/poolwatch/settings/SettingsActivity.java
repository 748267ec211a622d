package com.fenrenia.android.poolwatch.settings;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenrenia.android.poolwatch.AdActivity;
import com.fenrenia.android.poolwatch.R;

/**
 * Lets the user choose how long graph history is kept.
 */
public class SettingsActivity extends AdActivity {
    // in the order of the names in R.array.history_lengths
    private static final int[] LENGTHS = {Settings.LENGTH_ZERO, Settings.LENGTH_DAY, Settings.LENGTH_WEEK,
            Settings.LENGTH_MONTH, Settings.LENGTH_3MONTHS, Settings.LENGTH_YEAR, Settings.LENGTH_UNLIMITED};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        final Settings settings = Settings.getInstance(this);
        String[] names = getResources().getStringArray(R.array.history_lengths);
        RadioGroup group = (RadioGroup) findViewById(R.id.radioHistoryLength);

        for (int i = 0; i < LENGTHS.length; i++) {
            RadioButton rb = new RadioButton(this);
            // the id is the position plus one, since a RadioGroup ignores -1 and 0 is unused
            rb.setId(i + 1);
            rb.setText(names[i]);
            group.addView(rb);
            if (LENGTHS[i] == settings.getGraphHistoryLengthDays())
                group.check(rb.getId());
        }

        // Set after the stored length is checked, so only the user's choice is stored.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settings.setGraphHistoryLengthDays(LENGTHS[checkedId - 1]);
            }
        });
        super.onCreate(savedInstanceState);
    }
}
