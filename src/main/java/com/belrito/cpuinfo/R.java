package com.belrito.cpuinfo;

public final class R {
    public static final class attr {
        public static final int tr_color = 0x7f010156;
        /**
         * Triangle direction for the TriangleView
         */
        public static final int tr_direction = 0x7f010155;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020150;
    }
    public static final class id {
        public static final int down = 0x7f0f0081;
        /**
         * Id for left direction
         */
        public static final int left = 0x7f0f0065;
        /**
         * Id for right direction
         */
        public static final int right = 0x7f0f0066;
        /**
         * Id for up direction
         */
        public static final int up = 0x7f0f0034;
    }
    public static final class style {
        public static final int AppTheme = 0x7f0a00ac;
    }
    public static final class string {
        /**
         * Defines the resource identifier for the application name
         */
        public static final int app_name = 0x7f08002e;
    }
    public static final class styleable {
        public static final int TriangleView_tr_color = 1;
        /**
         * UC Triangle View attributes
         */
        public static final int TriangleView_tr_direction = 0;
        public static final int[] TriangleView = {
            0x7f010155, 0x7f010156
        };
    }
}
