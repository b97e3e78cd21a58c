package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968969;
        public static int keylines = 2130969256;
        public static int layout_anchor = 2130969268;
        public static int layout_anchorGravity = 2130969269;
        public static int layout_behavior = 2130969270;
        public static int layout_dodgeInsetEdges = 2130969319;
        public static int layout_insetEdge = 2130969332;
        public static int layout_keyline = 2130969333;
        public static int statusBarBackground = 2130969677;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131361900;
        public static int end = 2131362020;
        public static int left = 2131362099;
        public static int none = 2131362190;
        public static int right = 2131362233;
        public static int start = 2131362312;
        public static int top = 2131362370;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2132083808;

        private style() {
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int[] CoordinatorLayout = {2130969256, 2130969677};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969268, 2130969269, 2130969270, 2130969319, 2130969332, 2130969333};

        private styleable() {
        }
    }

}
