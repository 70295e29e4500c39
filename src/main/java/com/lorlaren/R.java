package com.lorlaren;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_up = 2130771999;

        private anim() {
        }
    }
}
