package com.galtelio.dontpanic;

public final class R {
    public static final class drawable {
        public static final int popup_error = 0x7f020088;
        public static final int popup_error_above = 0x7f020089;
    }
    public static final class layout {
        public static final int view_error_popup = 0x7f030033;
    }
    public static final class id {
        public static final int message = 0x7f060086;
    }
}
