/*
 * Replacement of the com.zhy flow layout library (not served by any repository): a FlowLayout
 * filled from a TagAdapter. The adapter's views are added as they are, with no wrapper and no
 * click handling, so the clicks of the views inside reach them.
 */
package com.zhy.view.flowlayout;

import android.content.Context;

public class TagFlowLayout extends FlowLayout {

    public TagFlowLayout(Context context) {
        super(context);
    }

    public void setAdapter(TagAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(this, i, adapter.getItem(i)));
        }
    }
}
