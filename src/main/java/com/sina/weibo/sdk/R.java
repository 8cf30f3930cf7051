package com.sina.weibo.sdk;

public final class R {

    public static final class color {

        public static int color_primary = 0x7f060036;
        public static int color_primary_dark = 0x7f060037;

        private color() {
        }
    }


    public static final class drawable {
        public static int retry_btn_default = 0x7f0801af;
        public static int retry_btn_press = 0x7f0801b0;
        public static int retry_btn_selector = 0x7f0801b1;
        public static int weibosdk_common_shadow_top = 0x7f0801b5;
        public static int weibosdk_empty_failed = 0x7f0801b6;

        private drawable() {
        }
    }


    public static final class xml {
        public static int wbsdk_filepaths = 0x7f150009;

        private xml() {
        }
    }

    private R() {
    }
}
