package com.valrefen.app;

/** R — индекс ресурсов. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    /** raw: звуки. */
    public static final class raw {
        private raw() {}
        public static int al_birds = 0x7f030000;
        public static int al_brook = 0x7f030001;
        public static int al_demob = 0x7f030002;
        public static int al_dogs = 0x7f030003;
        public static int al_heli = 0x7f030004;
        public static int al_monster = 0x7f030005;
        public static int al_river = 0x7f030006;
        public static int al_robot = 0x7f030007;
        public static int al_satellite = 0x7f030008;
        public static int al_storm = 0x7f030009;
        public static int bg_birds = 0x7f03000a;
        public static int snd_bell = 0x7f03000b;
        public static int snd_crystal = 0x7f03000c;
        public static int snd_cuckoo = 0x7f03000d;
        public static int snd_dingdong = 0x7f03000e;
        public static int snd_drop = 0x7f03000f;
        public static int snd_gong = 0x7f030010;
    }
}
