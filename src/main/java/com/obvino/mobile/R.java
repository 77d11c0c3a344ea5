package com.obvino.mobile;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int attribution_bluetooth = 2131820574;
        public static int attribution_camera = 2131820575;
        public static int attribution_microphone = 2131820576;
        public static int attribution_notifications = 2131820577;
        public static int attribution_storage = 2131820578;
        public static int call_answer = 2131820585;
        public static int call_decline = 2131820586;
        public static int custom_url_scheme = 2131820620;
        public static int gcm_defaultSenderId = 2131820641;
        public static int google_api_key = 2131820645;
        public static int google_app_id = 2131820646;
        public static int google_crash_reporting_api_key = 2131820647;
        public static int google_storage_bucket = 2131820648;
        public static int package_name = 2131820830;
        public static int project_id = 2131820836;
        public static int title_activity_main = 2131820855;
        public static int widget_description = 2131820858;
        public static int widget_no_chats = 2131820859;
        public static int widget_open_app = 2131820860;
    }

    public static final class xml {
        private xml() {}

        public static int chats_widget_info = 2132017152;
        public static int config = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017160;
    }

    public static final class color {
        private color() {}

        public static int splashBackground = 2131100612;
        public static int callAnswer = 2131099694;
        public static int callDecline = 2131099696;
        public static int callAvatarBackground = 2131099695;
        public static int callScreenBackground = 2131099699;
        public static int callText = 2131099700;
        public static int callTextMuted = 2131099701;
        public static int callRipple = 2131099698;
        // Native widget palette.
        public static int widgetBackground = 2131100623;
        public static int widgetText = 2131100625;
        public static int widgetTextMuted = 2131100626;
        public static int widgetBadge = 2131100624;
        // On-call action colour.
        public static int callOnAction = 2131099697;
        public static int ic_launcher_background = 2131099770;
    }

    public static final class drawable {
        private drawable() {}

        public static int call_answer_bg = 2131230849;
        public static int call_decline_bg = 2131230851;
        public static int call_avatar_bg = 2131230850;
        public static int ic_call_answer = 2131230886;
        public static int ic_call_decline = 2131230890;
        public static int ic_notification = 2131230908;
        public static int splash = 2131230985;
        public static int widget_bg = 2131230990;
        public static int widget_badge_bg = 2131230989;
        public static int ic_launcher_background = 2131230897;
        public static int ic_launcher_foreground = 2131230898;
        public static int ic_launcher_monochrome = 2131230899;
    }

    public static final class id {
        private id() {}

        public static int call_name = 2131296372;
        public static int call_title = 2131296373;
        public static int call_avatar = 2131296370;
        public static int call_answer = 2131296369;
        public static int call_decline = 2131296371;
        // Chats home-screen widget views.
        public static int widget_header = 2131296806;
        public static int widget_unread = 2131296813;
        public static int widget_row_1 = 2131296810;
        public static int widget_row_2 = 2131296811;
        public static int widget_row_3 = 2131296812;
        public static int widget_name_1 = 2131296807;
        public static int widget_name_2 = 2131296808;
        public static int widget_name_3 = 2131296809;
        public static int widget_badge_1 = 2131296802;
        public static int widget_badge_2 = 2131296803;
        public static int widget_badge_3 = 2131296804;
        public static int widget_empty = 2131296805;
    }

    public static final class layout {
        private layout() {}

        public static int activity_incoming_call = 2131492893;
        public static int activity_main = 2131492894;
        public static int widget_chats = 2131492982;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;
    }
}
