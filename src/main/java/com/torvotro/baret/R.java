package com.torvotro.baret;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int baret_logo = 2130771968;
        public static int kta_artwork_v8 = 2130771969;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130837504;
        public static int BaretBaseTheme = 2130837505;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2130903040;

        private xml() {
        }
    }
}
