/*
 * Grid layout manager for a RecyclerView whose vertical scrolling can be switched off at run time
 * and which never runs predictive item animations.
 */
package com.valletix.wangxiao_plugin.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class DisScrollGridLayoutManager extends GridLayoutManager {
    /**
     * Starts true, so the grid scrolls like a plain GridLayoutManager until
     * setScrollEnabled(false) is called.
     */
    private boolean scrollEnabled = true;

    public DisScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public DisScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public DisScrollGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    /**
     * 关闭开关时禁止垂直滑动
     */
    @Override
    public boolean canScrollVertically() {
        // Both conditions must hold; in a horizontal grid the super call already returns false, so
        // the flag only matters for vertical layouts.
        return scrollEnabled && super.canScrollVertically();
    }

    /**
     * 禁止动画
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
