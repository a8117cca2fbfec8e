package com.aldatra.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034168;
        public static int shum_accent = 2131034198;
        public static int shum_background = 2131034199;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_monochrome = 2131165279;
        public static int ic_notif_next = 2131165280;
        public static int ic_notif_pause = 2131165281;
        public static int ic_notif_play = 2131165282;
        public static int ic_notif_previous = 2131165283;
        public static int ic_stat_shum = 2131165284;
        public static int splash = 2131165299;
        public static int splash_logo = 2131165300;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int action_next = 2131558427;
        public static int action_pause = 2131558428;
        public static int action_play = 2131558429;
        public static int action_previous = 2131558430;
        public static int app_name = 2131558432;
        public static int channel_gone = 2131558440;
        public static int channel_main = 2131558441;
        public static int channel_test_opening = 2131558442;
        public static int playback_channel = 2131558444;
        public static int playback_channel_desc = 2131558445;
        public static int playback_idle = 2131558446;
        public static int title_activity_main = 2131558449;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
    }
}
