package com.mivolia.hotworkpad;

/**
 * Compile-time type-safe accessor for the app's resource IDs.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name                  = 0x7f090001;
        public static int channel_fire_watch        = 0x7f090009;
        public static int channel_fire_watch_desc   = 0x7f09000a;
        public static int support_email             = 0x7f090056;
        public static int price                     = 0x7f09004e;
        public static int company                   = 0x7f09000d;
    }

    public static final class style {
        private style() {}
        public static int Theme_HotWorkPad = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths               = 0x7f0c0002;
        public static int backup_rules             = 0x7f0c0000;
        public static int data_extraction_rules    = 0x7f0c0001;
        public static int network_security_config  = 0x7f0c0003;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_timer     = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_background = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
}
