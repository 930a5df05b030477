package com.fenronor.nativecore;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_visibility = 0x7f040007;
        public static int ic_visibility_off = 0x7f040008;
    }
}
