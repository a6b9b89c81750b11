package com.torreria;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int btnExit = 2131230847;
        public static final int button1 = 2131230853;
        public static final int button2 = 2131230854;
        public static final int editText = 2131231021;
        public static final int infoBox = 2131231197;
        public static final int ipbox = 2131231209;
        public static final int textView1 = 2131231638;

        private id() {
        }
    }

    public static final class layout {
        public static final int main = 2131427621;

        private layout() {
        }
    }
}
