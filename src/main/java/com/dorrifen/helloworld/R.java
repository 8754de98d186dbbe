package com.dorrifen.helloworld;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_user_person_chatgpt = 2131099654;
        public static int ic_user_person_yellow = 2131099655;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131623936;

        private xml() {}
    }
}
