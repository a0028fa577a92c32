package com.example.swiftloan;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f05006c;

        private color() {
        }
    }

    public static final class drawable {
        public static int home_promo_banner = 0x7f070070;
        public static int ic_launcher_background = 0x7f070077;
        public static int ic_launcher_foreground = 0x7f070078;
        public static int ic_swiftloan_brand_header = 0x7f070079;
        public static int ic_swiftloan_emblem = 0x7f07007a;
        public static int ic_swiftloan_full = 0x7f07007b;
        public static int ic_swiftloan_logo = 0x7f07007c;
        public static int login_hero_banner = 0x7f07007d;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001e;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SwiftLoan = 0x7f0e010e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {
        }
    }
}
