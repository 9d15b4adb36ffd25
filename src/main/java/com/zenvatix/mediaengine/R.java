package com.zenvatix.mediaengine;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_pause_stream = 2131165372;
    }
}
