package com.fendalin.client;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int carrier_auth_background = 2131165325;

        public static int carrier_login_button = 2131165326;

        public static int launch_background = 2131165357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int launch_image = 2131558401;
    }

    public static final class style {
        private style() {}

        public static int CarrierAuthTheme = 2131820838;

        public static int LaunchTheme = 2131820841;

        public static int NormalTheme = 2131820868;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 2131951617;

        public static int update_file_paths = 2131951624;
    }
}
