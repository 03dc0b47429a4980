package com.jalrorix.baseutil;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static final int file_paths = 0x7f0d0000;
    }
    public static final class string {
        private string() {}
        public static final int notification_number = 0x7f0a002d;
        public static final int number_format = 0x7f0a002e;
    }
    public static final class id {
        private id() {}
        public static final int ntoast_layout_id = 0x7f070154;
        public static final int ntoast_layout_id2 = 0x7f070155;
    }
    public static final class drawable {
        private drawable() {}
        public static final int toast_bg = 0x7f060069;
        public static final int toast_bg2 = 0x7f06006a;
        public static final int toast_icon = 0x7f06006b;
    }
    public static final class color {
        private color() {}
        public static final int theme_color = 0x7f040052;
    }
}
