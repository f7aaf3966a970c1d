package com.torvaren.gerant;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034166;
        public static int purple_200 = 2131034189;
        public static int purple_500 = 2131034190;
        public static int purple_700 = 2131034191;
        public static int teal_200 = 2131034204;
        public static int teal_700 = 2131034205;
        public static int white = 2131034210;
        public static int black = 2131034145;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_custom = 2131165279;
        public static int ic_launcher_foreground = 2131165280;
        public static int logo_gerant = 2131165281;
        public static int logo_ns_plus = 2131165282;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int btn_abandon = 2131558429;
        public static int licence_serveur_url = 2131558430;

        private string() {}
    }

    public static final class style {
        public static int Theme_Gerant = 2131624206;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {}
    }
}
