package com.fenronor.kds;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int fenronor_dark = 0x7f020004;
        public static int fenronor_green = 0x7f020005;
        public static int fenronor_kds_icon_background = 0x7f020006;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040006;
        public static int fenronor_kds_icon = 0x7f040009;
        public static int fenronor_kds_logo = 0x7f04000a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_FenroNorKDS = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0c0000;
    }
}
