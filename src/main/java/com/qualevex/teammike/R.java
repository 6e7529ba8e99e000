package com.qualevex.teammike;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_notification = 0x7f04001b;
        public static int pdf_close_button = 0x7f040029;
        public static int pdf_page_indicator = 0x7f04002a;
        public static int splash_glow = 0x7f04002b;
        public static int splash_logo = 0x7f04002c;
        public static int splash_logo_system = 0x7f04002d;

        private drawable() {
        }
    }

    public static final class id {
        public static int offlineView = 0x7f05003e;
        public static int pdfLoadingOverlay = 0x7f05003f;
        public static int retryButton = 0x7f050040;
        public static int rootContainer = 0x7f050043;
        public static int splashGlow = 0x7f050044;
        public static int splashLogo = 0x7f050045;
        public static int splashOverlay = 0x7f050046;
        public static int webView = 0x7f05005b;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0a001b;
        public static int google_api_key = 0x7f0a001c;
        public static int google_app_id = 0x7f0a001d;
        public static int google_crash_reporting_api_key = 0x7f0a001e;
        public static int google_storage_bucket = 0x7f0a001f;
        public static int project_id = 0x7f0a0020;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TeamMike = 0x7f0b0005;
        public static int Theme_TeamMike_Pdf = 0x7f0b0006;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int muted = 0x7f020010;
        public static int red_team = 0x7f020013;
        public static int white = 0x7f020014;

        private color() {
        }
    }
}
