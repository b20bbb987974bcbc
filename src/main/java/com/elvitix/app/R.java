package com.elvitix.app;

/* Resource-id constants. */
public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int loading_overlay = 0x7f080065;
        public static int web_view = 0x7f0800b6;
        public static int error_overlay = 0x7f080052;
        public static int retry_button = 0x7f080076;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int exit_confirm_toast = 0x7f0d0027;
        public static int loading_text = 0x7f0d0028;
        public static int error_network_title = 0x7f0d0026;
        public static int error_network_message = 0x7f0d0024;
        public static int error_network_retry = 0x7f0d0025;
        public static int save_image_need_permission = 0x7f0d002c;
        public static int save_image_ok = 0x7f0d002d;
        public static int save_image_failed = 0x7f0d002b;
        public static int save_image_retry = 0x7f0d002e;
        public static int save_image_denied = 0x7f0d002a;
        public static int open_external_failed = 0x7f0d0029;

        public static int update_title = 0x7f0d003c;
        public static int update_default_message = 0x7f0d0032;
        public static int update_now = 0x7f0d003b;
        public static int update_later = 0x7f0d0038;
        public static int update_exit = 0x7f0d0036;
        public static int update_no_url = 0x7f0d003a;
        public static int update_download_title = 0x7f0d0035;
        public static int update_download_start = 0x7f0d0034;
        public static int update_download_failed = 0x7f0d0033;
        public static int update_checksum_failed = 0x7f0d0031;
        public static int update_install_failed = 0x7f0d0037;
        public static int update_need_install_permission = 0x7f0d0039;
    }

    public static final class color {
        private color() {}
        public static int brand_blue = 0x7f050021;
        public static int brand_blue_dark = 0x7f050022;
        public static int ic_launcher_background = 0x7f050037;
        public static int white = 0x7f05005c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070060;
        public static int brand_logo = 0x7f07004f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElviTix = 0x7f0e0114;
        public static int Theme_ElviTix_Splash = 0x7f0e0115;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
