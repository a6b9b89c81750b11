package com.quabemex.lib;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int layout_heightPercent = 2130903367;
        public static final int layout_marginBottomPercent = 2130903370;
        public static final int layout_marginEndPercent = 2130903371;
        public static final int layout_marginLeftPercent = 2130903372;
        public static final int layout_marginPercent = 2130903373;
        public static final int layout_marginRightPercent = 2130903374;
        public static final int layout_marginStartPercent = 2130903375;
        public static final int layout_marginTopPercent = 2130903376;
        public static final int layout_widthPercent = 2130903379;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558457;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] PercentLayout_Layout = {
            attr.layout_heightPercent, attr.layout_marginBottomPercent, attr.layout_marginEndPercent, attr.layout_marginLeftPercent, 
            attr.layout_marginPercent, attr.layout_marginRightPercent, attr.layout_marginStartPercent, attr.layout_marginTopPercent, 
            attr.layout_widthPercent
        };
        public static final int PercentLayout_Layout_layout_heightPercent = 0;
        public static final int PercentLayout_Layout_layout_marginBottomPercent = 1;
        public static final int PercentLayout_Layout_layout_marginEndPercent = 2;
        public static final int PercentLayout_Layout_layout_marginLeftPercent = 3;
        public static final int PercentLayout_Layout_layout_marginPercent = 4;
        public static final int PercentLayout_Layout_layout_marginRightPercent = 5;
        public static final int PercentLayout_Layout_layout_marginStartPercent = 6;
        public static final int PercentLayout_Layout_layout_marginTopPercent = 7;
        public static final int PercentLayout_Layout_layout_widthPercent = 8;

        private styleable() {
        }
    }
}
