/*
 * Holds, for each custom view, the attribute array passed when reading styled attributes, together
 * with each attribute's index in that array. Values are then read from the returned typed array by
 * these index constants.
 */
package com.valletix.wangxiao_base;

/**
 * Styleable attribute arrays and their indices used by the custom views.
 */
public final class ResourceIds {
    public static final class Styleable {
        public static final int ScoreView_android_textColor = 1;
        public static final int ScoreView_android_textSize = 0;
        public static final int ScoreView_sv_colums = 2;
        public static final int ScoreView_sv_h_space_percent = 3;
        public static final int ScoreView_sv_revert = 4;
        /**
         * Each constant above must equal its attribute's position in this array: textSize comes
         * first, so its index is 0 and textColor's is 1.
         */
        public static final int[] ScoreView = {android.R.attr.textSize, android.R.attr.textColor, R.attr.sv_colums, R.attr.sv_h_space_percent, R.attr.sv_revert};

        public static final int HeadGridView_hv_colums = 0;
        public static final int HeadGridView_hv_cover_border_percent = 1;
        public static final int HeadGridView_hv_cover_res = 2;
        public static final int HeadGridView_hv_default_res = 3;
        public static final int HeadGridView_hv_h_space_percent = 4;
        public static final int HeadGridView_hv_revert = 5;
        public static final int HeadGridView_hv_size = 6;
        public static final int HeadGridView_hv_v_space_percent = 7;
        /**
         * Here the constants follow array order, from zero through seven, so adding an attribute
         * in the middle shifts every later index.
         */
        public static final int[] HeadGridView = {R.attr.hv_colums, R.attr.hv_cover_border_percent, R.attr.hv_cover_res, R.attr.hv_default_res, R.attr.hv_h_space_percent, R.attr.hv_revert, R.attr.hv_size, R.attr.hv_v_space_percent};

        public static final int LabelView_android_gravity = 2;
        public static final int LabelView_android_text = 3;
        public static final int LabelView_android_textColor = 1;
        public static final int LabelView_android_textSize = 0;
        public static final int LabelView_lb_is_bold = 4;
        public static final int LabelView_lb_strokeColor = 5;
        public static final int LabelView_lb_strokeWidth = 6;
        /**
         * The constants above are sorted by name rather than by position, but each still matches
         * this array; gravity, for example, sits at index 2.
         */
        public static final int[] LabelView = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.gravity, android.R.attr.text, R.attr.lb_is_bold, R.attr.lb_strokeColor, R.attr.lb_strokeWidth};
    }
}
