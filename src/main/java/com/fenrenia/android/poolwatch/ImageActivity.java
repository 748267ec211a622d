package com.fenrenia.android.poolwatch;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture that explains how to set up an Antpool account's API access.
 */
public class ImageActivity extends AdActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.antpool_setup);
        image.setAdjustViewBounds(true);
        setContentView(image);
        super.onCreate(savedInstanceState);
    }
}
