/*
 * Lays segments out horizontally. Both constructors end in the two-argument one, which sets the
 * orientation, and addSegment sets each view's id and enabled state before appending it.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of segments, each a child view under its own id. */
public class SegmentedButton extends LinearLayout {

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addSegment(int id, View segment, boolean enabled) {
        segment.setId(id);
        segment.setEnabled(enabled);
        addView(segment);
    }
}
