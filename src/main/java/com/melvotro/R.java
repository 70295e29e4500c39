package com.melvotro;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int assets_cyber_bg = 2131230799;
        public static int assets_logo = 2131230800;
        public static int rn_edit_text_material = 2131230993;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132017154;
        public static int accessibility_service_config = 2132017152;
        public static int device_admin = 2132017153;
    }

    public static final class raw {
        private raw() {
        }

        public static int alarm = 2131755008;
        public static int alarm10detik = 2131755009;
        public static int assets_landscape = 2131755010;
        public static int assets_portrait = 2131755011;
        public static int coin = 2131755012;
        public static int keep = 2131755013;
        public static int start_rental = 2131755014;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099710;
    }

    public static final class string {
        private string() {
        }

        public static int react_native_dev_server_ip = 2131820715;
        public static int app_name = 2131820574;
        public static int accessibility_service_description = 2131820571;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131886087;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131427334;
    }

}
