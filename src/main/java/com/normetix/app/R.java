package com.normetix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int background_dark = 2131034142;
        public static int nav_bar = 2131034863;
        public static int primary = 2131034866;
        public static int primary_dark = 2131034867;
        public static int status_bar = 2131034882;
        public static int surface_dark = 2131034883;
        public static int text_muted = 2131034890;
        public static int text_primary = 2131034891;

        private color() {
        }
    }

    public static final class drawable {
        public static int algomatix_logo = 2131165303;
        public static int algomatix_wordmark = 2131165304;
        public static int ic_arrow_down = 2131165321;
        public static int ic_arrow_up = 2131165322;
        public static int ic_back = 2131165323;
        public static int ic_bell = 2131165324;
        public static int ic_bolt = 2131165325;
        public static int ic_book = 2131165326;
        public static int ic_candles = 2131165333;
        public static int ic_chart = 2131165334;
        public static int ic_check = 2131165335;
        public static int ic_chevron = 2131165336;
        public static int ic_chevron_down = 2131165337;
        public static int ic_close = 2131165340;
        public static int ic_crown = 2131165341;
        public static int ic_download = 2131165342;
        public static int ic_edit = 2131165343;
        public static int ic_eye = 2131165344;
        public static int ic_eye_off = 2131165345;
        public static int ic_filter = 2131165346;
        public static int ic_flask = 2131165347;
        public static int ic_grid = 2131165348;
        public static int ic_help = 2131165349;
        public static int ic_history = 2131165350;
        public static int ic_home = 2131165351;
        public static int ic_launcher_foreground_img = 2131165353;
        public static int ic_link = 2131165354;
        public static int ic_list = 2131165355;
        public static int ic_lock = 2131165356;
        public static int ic_logout = 2131165357;
        public static int ic_mail = 2131165361;
        public static int ic_pause = 2131165366;
        public static int ic_pie = 2131165367;
        public static int ic_play = 2131165368;
        public static int ic_plus = 2131165369;
        public static int ic_receipt = 2131165370;
        public static int ic_search = 2131165371;
        public static int ic_send = 2131165373;
        public static int ic_shield = 2131165374;
        public static int ic_sliders = 2131165375;
        public static int ic_sparkle = 2131165376;
        public static int ic_trash = 2131165377;
        public static int ic_user = 2131165378;
        public static int splash_background = 2131165452;
        public static int splash_logo = 2131165453;

        private drawable() {
        }
    }

    public static final class font {
        public static int poppins_bold = 2131230720;
        public static int poppins_semibold = 2131230721;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int flash_screen = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Algomatix = 2131886603;
        public static int Theme_Algomatix_BottomSheet = 2131886604;
        public static int Theme_Algomatix_Dialog = 2131886605;
        public static int Theme_Algomatix_Splash = 2131886606;
        public static int Widget_Algomatix_BottomSheet = 2131886826;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }
}
