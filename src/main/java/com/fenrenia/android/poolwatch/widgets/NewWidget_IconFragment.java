/*
 * Builds one icon-choice page of the widget setup. It shows the field name, fills a grid with one
 * tappable image for each entry of IconList, and stores each icon's id in its image's tag. A tap
 * reports the step for this page's position, together with that id.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrenia.android.poolwatch.R;

/**
 * Icon step of the widget setup: names the field and reports the tapped icon's id.
 */
@SuppressLint("ValidFragment")
public class NewWidget_IconFragment extends WorkflowFragment implements View.OnClickListener {
    String fieldName;
    /**
     * Offset added to WorkflowListener.STEP_ICON_0, so pages at different positions report
     * different steps.
     */
    int order;

    public NewWidget_IconFragment(String fieldName, int order) {
        this.fieldName = fieldName;
        this.order = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_newwidget_icon,
            container, false);

        ((TextView) view.findViewById(R.id.tvFieldName)).setText(fieldName);
        ViewGroup gridIcons = (ViewGroup) view.findViewById(R.id.gridIcons);
        for (int i = 0; i < IconList.size(); i++) {
            IconList.Icon icon = IconList.get(i);
            ImageView image = new ImageView(getActivity());
            image.setImageResource(icon.big);
            image.setPadding(8, 8, 8, 8);
            // The tag carries the icon's id to onClick, so the handler needs no lookup from view
            // to icon.
            image.setTag(icon.id);
            image.setOnClickListener(this);
            gridIcons.addView(image);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        wf.onStep(WorkflowListener.STEP_ICON_0 + order, v.getTag());
    }
}
