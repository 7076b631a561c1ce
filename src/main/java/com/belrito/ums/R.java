package com.belrito.ums;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int tr_color=0x7f010156;
        public static final int tr_direction=0x7f010155;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020150;
    }
    public static final class id {
        public static final int down=0x7f0f0081;
        public static final int left=0x7f0f0065;
        public static final int right=0x7f0f0066;
        public static final int up=0x7f0f0034;
    }
    public static final class string {
        public static final int app_name=0x7f08002e;
    }
    public static final class style {
        public static final int AppTheme=0x7f0a00ac;
    }
    public static final class styleable {
        /** Attributes that can be used with a TriangleView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #TriangleView_tr_color com.belrito.ums:tr_color}</code></td><td></td></tr>
           <tr><td><code>{@link #TriangleView_tr_direction com.belrito.ums:tr_direction}</code></td><td></td></tr>
           </table>
           @see #TriangleView_tr_color
           @see #TriangleView_tr_direction
         */
        public static final int[] TriangleView={
            0x7f010155, 0x7f010156
        };
        /**
          <p>This symbol is the offset where the {@link com.belrito.ums.R.attr#tr_color}
          attribute's value can be found in the {@link #TriangleView} array.

          @attr name com.belrito.ums:tr_color
        */
        public static final int TriangleView_tr_color=1;
        /**
          <p>This symbol is the offset where the {@link com.belrito.ums.R.attr#tr_direction}
          attribute's value can be found in the {@link #TriangleView} array.

          @attr name com.belrito.ums:tr_direction
        */
        public static final int TriangleView_tr_direction=0;
    }
}
