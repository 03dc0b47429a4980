package com.valletix.wangxiao_base;

public final class R {
    private R() {}

    public static final class attr {

        private attr() {}

        public static final int hv_colums = 0x7F02009B;

        public static final int hv_cover_border_percent = 0x7F02009C;

        public static final int hv_cover_res = 0x7F02009D;

        public static final int hv_default_res = 0x7F02009E;

        /** 水平间距占直径的百分比
         */
        public static final int hv_h_space_percent = 0x7F02009F;
        public static final int hv_revert = 0x7F0200A0;
        public static final int hv_size = 0x7F0200A1;
        public static final int hv_v_space_percent = 0x7F0200A2;
        public static final int lb_is_bold = 0x7f0200e9;
        public static final int lb_strokeColor = 0x7f0200ea;
        public static final int lb_strokeWidth = 0x7f0200eb;
        public static final int sv_colums = 0x7f020146;
        public static final int sv_h_space_percent = 0x7f020147;
        public static final int sv_revert = 0x7f020148;
    };
    public static final class styleable {
        private styleable() {}

        public static final int[] HeadGridView = {
            0x7f02009b, 0x7f02009c, 0x7F02009D, 0x7F02009E, 0x7F02009F, 0x7F0200A0,
            0x7F0200A1, 0x7F0200A2
        };
        public static final int HeadGridView_hv_colums = 0;
        public static final int HeadGridView_hv_cover_border_percent = 1;
        public static final int HeadGridView_hv_cover_res = 2;
        public static final int HeadGridView_hv_default_res = 3;
        public static final int HeadGridView_hv_h_space_percent = 4;
        public static final int HeadGridView_hv_revert = 5;
        public static final int HeadGridView_hv_size = 6;
        public static final int HeadGridView_hv_v_space_percent = 7;
        public static final int[] LabelView = {
            0x01010095, 0x01010098, 0x010100af, 0x0101014f, 0x7f0200e9,
            0x7f0200ea, 0x7f0200eb
        };
        public static final int LabelView_android_gravity = 2;
        public static final int LabelView_android_text = 3;
        public static final int LabelView_android_textColor = 1;
        public static final int LabelView_android_textSize = 0;
        public static final int LabelView_lb_is_bold = 4;
        public static final int LabelView_lb_strokeColor = 5;
        public static final int LabelView_lb_strokeWidth = 6;
        public static final int[] ScoreView = {
            0x01010095, 0x01010098, 0x7f020146, 0x7f020147, 0x7f020148
        };
        public static final int ScoreView_android_textColor = 1;
        public static final int ScoreView_android_textSize = 0;
        public static final int ScoreView_sv_colums = 2;
        public static final int ScoreView_sv_h_space_percent = 3;
        public static final int ScoreView_sv_revert = 4;
    };
}
