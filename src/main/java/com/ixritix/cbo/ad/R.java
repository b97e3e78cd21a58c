package com.ixritix.cbo.ad;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099763;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230904;
        public static int ic_launcher_foreground = 2131230905;
        public static int ic_notifications = 2131230915;
        public static int ic_notifications_2 = 2131230916;
        public static int splash = 2131231006;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558430;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2132017180;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2132017224;
        public static int custom_url_scheme = 2132017245;
        public static int default_notification_channel_id = 2132017248;
        public static int default_notification_channel_name = 2132017249;
        public static int default_web_client_id = 2132017251;
        public static int gcm_defaultSenderId = 2132017270;
        public static int google_api_key = 2132017274;
        public static int google_app_id = 2132017275;
        public static int google_crash_reporting_api_key = 2132017276;
        public static int google_storage_bucket = 2132017277;
        public static int package_name = 2132017393;
        public static int project_id = 2132017400;
        public static int title_activity_main = 2132017415;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132082697;
        public static int AppTheme_NoActionBar = 2132082699;
        public static int AppTheme_NoActionBarLaunch = 2132082700;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132213760;
        public static int file_paths = 2132213761;

        private xml() {
        }
    }

}
