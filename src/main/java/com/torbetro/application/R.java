package com.torbetro.application;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034886;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int launch_image = 2131165340;
        private drawable() {}
    }
    public static final class id {
        public static int topview = 2131231185;
        public static int webview = 2131231212;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }
    public static final class raw {
        public static int moive1 = 2131689472;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 2131755036;
        private string() {}
    }
    public static final class style {
        public static int Base_Theme_Application = 2131820633;
        public static int Theme_Application = 2131821090;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        private xml() {}
    }
}
