package com.zenvivex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131034113;
        public static int home_card_channels = 2131034195;
        public static int home_card_movies = 2131034196;
        public static int home_card_series = 2131034197;
        public static int home_channels_1 = 2131034198;
        public static int home_channels_2 = 2131034199;
        public static int home_icon_channels = 2131034200;
        public static int home_icon_movies = 2131034201;
        public static int home_icon_series = 2131034202;
        public static int home_movies_1 = 2131034203;
        public static int home_movies_2 = 2131034204;
        public static int home_series_1 = 2131034205;
        public static int home_series_2 = 2131034206;
        public static int ic_home_gear = 2131034213;
        public static int ic_home_refresh = 2131034214;
        public static int ic_home_settings = 2131034215;
        public static int ic_home_user = 2131034216;
        public static int ic_launcher = 2131034217;
        public static int login_credentials_bg = 2131034218;
        public static int movix_banner = 2131034219;
        public static int movix_logo = 2131034220;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;

        private xml() {}
    }
}
