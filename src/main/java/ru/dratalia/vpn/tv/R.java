package ru.dratalia.vpn.tv;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int ic_launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() { }

        public static int brand_mark = 2130968576;
        public static int ic_proon_adaptive = 2130968583;
        public static int ic_proon_foreground = 2130968584;
        public static int ic_dratalia_foreground = 2130968585;
        public static int tv_banner = 2130968600;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131296258;
    }

    public static final class xml {
        private xml() { }

        public static int data_extraction_rules = 2131492864;
    }
}
