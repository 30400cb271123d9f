package com.caltevik.mobile;

/** Identificadores de recursos de la app. */
public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f050018;
        public static int background = 0x7f05001d;
        public static int surface = 0x7f050085;
        public static int text = 0x7f05008c;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_logo = 0x7f070056;
        public static int icon = 0x7f070169;

        private drawable() {
        }
    }

    public static final class style {
        public static int GxTheme = 0x7f0d00a5;

        private style() {
        }
    }
}
