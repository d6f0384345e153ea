package com.example.mapnavigation;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2130837506;
        public static int purple_200 = 2130837522;
        public static int purple_500 = 2130837523;
        public static int purple_700 = 2130837524;
        public static int teal_200 = 2130837525;
        public static int teal_700 = 2130837526;
        public static int white = 2130837529;

        private color() {
        }
    }

    public static final class drawable {
        public static int about = 2130968577;
        public static int delete = 2130968597;
        public static int goto_icon = 2130968600;
        public static int height = 2130968601;
        public static int ic_launcher_background = 2130968608;
        public static int ic_launcher_foreground = 2130968609;
        public static int load = 2130968610;
        public static int loc = 2130968611;
        public static int map = 2130968612;
        public static int menu = 2130968613;
        public static int poi = 2130968627;
        public static int record = 2130968628;
        public static int rtkmap = 2130968629;
        public static int save = 2130968630;
        public static int settings = 2130968631;
        public static int stop = 2130968632;
        public static int theme = 2130968633;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MapNavigation = 2131427337;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int provider_paths = 2131558402;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int disconnected = 2131296256;
        public static int rtkfix = 2131296257;

        private raw() {
        }
    }
}
