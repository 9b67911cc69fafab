package com.alrovo.pick;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static int pickType = 0x7f0401b1;
    }
    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int ic_banner_background = 0x7f06003d;
        public static int ic_launcher_background = 0x7f06003e;
        public static int white = 0x7f060066;
    }
    public static final class drawable {
        private drawable() {}
        public static int ball = 0x7f08004f;
        public static int ball_small = 0x7f080050;
        public static int bg = 0x7f080051;
        public static int alrovo_ticket = 0x7f0800ad;
        public static int frames_00001 = 0x7f0800ae;
        public static int frames_00002 = 0x7f0800af;
        public static int frames_00003 = 0x7f0800b0;
        public static int frames_00004 = 0x7f0800b1;
        public static int frames_00005 = 0x7f0800b2;
        public static int frames_00006 = 0x7f0800b3;
        public static int frames_00007 = 0x7f0800b4;
        public static int frames_00008 = 0x7f0800b5;
        public static int frames_00009 = 0x7f0800b6;
        public static int frames_00010 = 0x7f0800b7;
        public static int frames_00011 = 0x7f0800b8;
        public static int frames_00012 = 0x7f0800b9;
        public static int frames_00013 = 0x7f0800ba;
        public static int frames_00014 = 0x7f0800bb;
        public static int frames_00015 = 0x7f0800bc;
        public static int frames_00016 = 0x7f0800bd;
        public static int frames_00017 = 0x7f0800be;
        public static int frames_00018 = 0x7f0800bf;
        public static int frames_00019 = 0x7f0800c0;
        public static int frames_00020 = 0x7f0800c1;
        public static int frames_00021 = 0x7f0800c2;
        public static int frames_00022 = 0x7f0800c3;
        public static int frames_00023 = 0x7f0800c4;
        public static int frames_00024 = 0x7f0800c5;
        public static int frames_00025 = 0x7f0800c6;
        public static int frames_00026 = 0x7f0800c7;
        public static int frames_00027 = 0x7f0800c8;
        public static int frames_00028 = 0x7f0800c9;
        public static int frames_00029 = 0x7f0800ca;
        public static int frames_00030 = 0x7f0800cb;
        public static int frames_00031 = 0x7f0800cc;
        public static int frames_00032 = 0x7f0800cd;
        public static int frames_00033 = 0x7f0800ce;
        public static int frames_00034 = 0x7f0800cf;
        public static int frames_00035 = 0x7f0800d0;
        public static int frames_00036 = 0x7f0800d1;
        public static int frames_00037 = 0x7f0800d2;
        public static int frames_00038 = 0x7f0800d3;
        public static int frames_00039 = 0x7f0800d4;
        public static int frames_00040 = 0x7f0800d5;
        public static int frames_00041 = 0x7f0800d6;
        public static int frames_00042 = 0x7f0800d7;
        public static int frames_00043 = 0x7f0800d8;
        public static int frames_00044 = 0x7f0800d9;
        public static int frames_00045 = 0x7f0800da;
        public static int frames_00046 = 0x7f0800db;
        public static int frames_00047 = 0x7f0800dc;
        public static int frames_00048 = 0x7f0800dd;
        public static int frames_00049 = 0x7f0800de;
        public static int header = 0x7f0800df;
        public static int ic_launcher = 0x7f0800e6;
        public static int jackpot_big = 0x7f0800e8;
        public static int jackpot_ids = 0x7f0800e9;
        public static int jackpot_mega = 0x7f0800ea;
        public static int jackpot_super = 0x7f0800eb;
        public static int logo_none_ticket = 0x7f0800ec;
        public static int progress_bar = 0x7f0800fa;
        public static int spritesheet_0 = 0x7f0800fb;
        public static int spritesheet_1 = 0x7f0800fc;
        public static int spritesheet_2 = 0x7f0800fd;
        public static int spritesheet_3 = 0x7f0800fe;
        public static int spritesheet_4 = 0x7f0800ff;
        public static int spritesheet_5 = 0x7f080100;
        public static int spritesheet_6 = 0x7f080101;
        public static int spritesheet_7 = 0x7f080102;
        public static int spritesheet_8 = 0x7f080103;
        public static int spritesheet_9 = 0x7f080104;
        public static int spritesheet_fin_0 = 0x7f080105;
        public static int spritesheet_fin_1 = 0x7f080106;
        public static int spritesheet_fin_2 = 0x7f080107;
        public static int spritesheet_fin_3 = 0x7f080108;
        public static int spritesheet_fin_4 = 0x7f080109;
        public static int spritesheet_fin_5 = 0x7f08010a;
        public static int spritesheet_fin_6 = 0x7f08010b;
        public static int spritesheet_fin_7 = 0x7f08010c;
        public static int spritesheet_fin_8 = 0x7f08010d;
        public static int spritesheet_fin_9 = 0x7f08010e;
        public static int spritesheet_pause_0 = 0x7f08010f;
        public static int spritesheet_pause_1 = 0x7f080110;
        public static int spritesheet_pause_2 = 0x7f080111;
        public static int spritesheet_pause_3 = 0x7f080112;
        public static int spritesheet_pause_4 = 0x7f080113;
        public static int spritesheet_pause_5 = 0x7f080114;
        public static int spritesheet_pause_6 = 0x7f080115;
        public static int spritesheet_pause_7 = 0x7f080116;
        public static int spritesheet_pause_8 = 0x7f080117;
        public static int spritesheet_pause_9 = 0x7f080118;
        public static int ticket_id = 0x7f08011a;
        public static int ticket_mask = 0x7f08011b;
        public static int timer = 0x7f08011c;
        public static int trylotto_ticket = 0x7f08011f;
    }
    public static final class font {
        private font() {}
        public static int montserrat = 0x7f090000;
        public static int montserrat_black = 0x7f090001;
        public static int montserrat_bold = 0x7f090002;
        public static int montserrat_semibold = 0x7f090003;
    }
    public static final class id {
        private id() {}
        public static int SplashScreenImage = 0x7f0a000a;
        public static int animated_header = 0x7f0a004e;
        public static int container = 0x7f0a0077;
        public static int device_id = 0x7f0a0085;
        public static int display = 0x7f0a008d;
        public static int display_mask = 0x7f0a008e;
        public static int even = 0x7f0a009f;
        public static int even_multiplier = 0x7f0a00a0;
        public static int extra1_multiplier = 0x7f0a00d5;
        public static int extra2_multiplier = 0x7f0a00d6;
        public static int extra3_multiplier = 0x7f0a00d7;
        public static int history_frame = 0x7f0a00e9;
        public static int history_pick1 = 0x7f0a00ea;
        public static int history_pick2 = 0x7f0a00eb;
        public static int history_pick3 = 0x7f0a00ec;
        public static int history_pick4 = 0x7f0a00ed;
        public static int history_tir = 0x7f0a00ee;
        public static int history_triple = 0x7f0a00ef;
        public static int history_view_1 = 0x7f0a00f0;
        public static int history_view_2 = 0x7f0a00f1;
        public static int history_view_3 = 0x7f0a00f2;
        public static int jackpot_container = 0x7f0a0106;
        public static int jackpot_ids = 0x7f0a0107;
        public static int jackpot_popup = 0x7f0a0108;
        public static int jackpot_popup_player = 0x7f0a0109;
        public static int jackpot_popup_text = 0x7f0a010a;
        public static int jackpot_popup_video = 0x7f0a010b;
        public static int jackpot_title = 0x7f0a010c;
        public static int jackpot_value = 0x7f0a010d;
        public static int jackpots = 0x7f0a010e;
        public static int main = 0x7f0a0119;
        public static int multiplierText = 0x7f0a0121;
        public static int pick_1 = 0x7f0a0139;
        public static int pick_2 = 0x7f0a013a;
        public static int pick_3 = 0x7f0a013b;
        public static int pick_4 = 0x7f0a013c;
        public static int progress_fill = 0x7f0a0141;
        public static int ringContainer = 0x7f0a014b;
        public static int root_view = 0x7f0a014c;
        public static int sprite1 = 0x7f0a016f;
        public static int sprite10 = 0x7f0a0170;
        public static int sprite2 = 0x7f0a0171;
        public static int sprite3 = 0x7f0a0172;
        public static int sprite4 = 0x7f0a0173;
        public static int sprite5 = 0x7f0a0174;
        public static int sprite6 = 0x7f0a0175;
        public static int sprite7 = 0x7f0a0176;
        public static int sprite8 = 0x7f0a0177;
        public static int sprite9 = 0x7f0a0178;
        public static int status = 0x7f0a0183;
        public static int ticket = 0x7f0a019f;
        public static int ticket_id_1 = 0x7f0a01a0;
        public static int ticket_id_2 = 0x7f0a01a1;
        public static int ticket_layout = 0x7f0a01a2;
        public static int ticket_mask = 0x7f0a01a3;
        public static int ticket_qr = 0x7f0a01a4;
        public static int ticket_snapshot = 0x7f0a01a5;
        public static int timer_text = 0x7f0a01a7;
        public static int tripleta = 0x7f0a01b1;
        public static int tripleta_1 = 0x7f0a01b2;
        public static int tripleta_2 = 0x7f0a01b3;
        public static int tripleta_3 = 0x7f0a01b4;
        public static int tripleta_multiplier = 0x7f0a01b5;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int activity_splash_screen = 0x7f0d001d;
        public static int even = 0x7f0d001f;
        public static int history_view = 0x7f0d002a;
        public static int jackpot_popup = 0x7f0d002d;
        public static int jackpot_view = 0x7f0d002e;
        public static int jackpots_view = 0x7f0d002f;
        public static int pick_row = 0x7f0d003f;
        public static int ticket = 0x7f0d0045;
        public static int tripleta = 0x7f0d0046;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_banner = 0x7f0e0000;
        public static int ic_banner_foreground = 0x7f0e0001;
        public static int ic_launcher = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;
    }
    public static final class raw {
        private raw() {}
        public static int jp = 0x7f100000;
        public static int spritesheet_0 = 0x7f100001;
        public static int spritesheet_1 = 0x7f100002;
        public static int spritesheet_2 = 0x7f100003;
        public static int spritesheet_3 = 0x7f100004;
        public static int spritesheet_4 = 0x7f100005;
        public static int spritesheet_5 = 0x7f100006;
        public static int spritesheet_6 = 0x7f100007;
        public static int spritesheet_7 = 0x7f100008;
        public static int spritesheet_8 = 0x7f100009;
        public static int spritesheet_9 = 0x7f10000a;
        public static int spritesheet_fin_0 = 0x7f10000b;
        public static int spritesheet_fin_1 = 0x7f10000c;
        public static int spritesheet_fin_2 = 0x7f10000d;
        public static int spritesheet_fin_3 = 0x7f10000e;
        public static int spritesheet_fin_4 = 0x7f10000f;
        public static int spritesheet_fin_5 = 0x7f100010;
        public static int spritesheet_fin_6 = 0x7f100011;
        public static int spritesheet_fin_7 = 0x7f100012;
        public static int spritesheet_fin_8 = 0x7f100013;
        public static int spritesheet_fin_9 = 0x7f100014;
        public static int spritesheet_pause_0 = 0x7f100015;
        public static int spritesheet_pause_1 = 0x7f100016;
        public static int spritesheet_pause_2 = 0x7f100017;
        public static int spritesheet_pause_3 = 0x7f100018;
        public static int spritesheet_pause_4 = 0x7f100019;
        public static int spritesheet_pause_5 = 0x7f10001a;
        public static int spritesheet_pause_6 = 0x7f10001b;
        public static int spritesheet_pause_7 = 0x7f10001c;
        public static int spritesheet_pause_8 = 0x7f10001d;
        public static int spritesheet_pause_9 = 0x7f10001e;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int history = 0x7f11005d;
        public static int jackpot_big = 0x7f110060;
        public static int jackpot_mega = 0x7f110061;
        public static int jackpot_super = 0x7f110062;
    }
    public static final class style {
        private style() {}
        public static int Theme_Pick = 0x7f120139;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] PickRow = { 0x7f0401b1 };
        public static int PickRow_pickType = 0;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f140000;
    }
}
