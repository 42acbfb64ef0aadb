package com.example.pulseunit;

public final class R {

    private R() {
    }

    public static final class color {
        public static int bg_footer_fixed = 0x7f050021;
        public static int bg_footer_item = 0x7f050022;
        public static int bg_footer_item_border = 0x7f050023;
        public static int bg_header = 0x7f050024;
        public static int bg_primary = 0x7f050025;
        public static int black = 0x7f050026;
        public static int loader_accent = 0x7f050065;
        public static int loader_overlay = 0x7f050066;
        public static int loader_panel_bg = 0x7f050067;
        public static int loader_panel_border = 0x7f050068;
        public static int loader_track = 0x7f050069;
        public static int text_muted = 0x7f05030e;
        public static int text_primary = 0x7f05030f;
        public static int white = 0x7f050312;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_footer_item = 0x7f070079;
        public static int bg_glass_dialog = 0x7f07007a;
        public static int bg_loader_progress_panel = 0x7f07007b;
        public static int bg_loader_spinner_panel = 0x7f07007c;
        public static int ic_footer_home = 0x7f070095;
        public static int ic_header_app = 0x7f070096;
        public static int ic_header_refresh = 0x7f070097;
        public static int ic_header_settings = 0x7f070098;
        public static int ic_launcher_background = 0x7f07009a;
        public static int ic_launcher_foreground = 0x7f07009b;
        public static int ic_launcher_foreground_safe = 0x7f07009c;
        public static int ic_launcher_monochrome = 0x7f07009d;
        public static int ic_launcher_monochrome_safe = 0x7f07009e;
        public static int ic_module_fallback = 0x7f0700a2;
        public static int ic_module_fallback_mono = 0x7f0700a3;
        public static int ic_splash = 0x7f0700a9;
        public static int ic_splash_full = 0x7f0700aa;
        public static int ic_splash_system_empty = 0x7f0700ab;
        public static int loader_spinner = 0x7f0700ae;
        public static int loader_spinner_icon = 0x7f0700af;
        public static int progress_loader = 0x7f0700f8;
        public static int splash_window_background = 0x7f0700f9;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnFooterHome = 0x7f080058;
        public static int btnModule = 0x7f080059;
        public static int btnVersionClose = 0x7f08005a;
        public static int contentFrame = 0x7f080071;
        public static int contentLoader = 0x7f080072;
        public static int footerBar = 0x7f0800b2;
        public static int footerHomeFixed = 0x7f0800b3;
        public static int footerModuleContainer = 0x7f0800b4;
        public static int footerModuleScroll = 0x7f0800b5;
        public static int headerBar = 0x7f0800c0;
        public static int ivAppIcon = 0x7f0800d3;
        public static int ivRefresh = 0x7f0800d4;
        public static int ivSettings = 0x7f0800d5;
        public static int loaderSpinnerPanel = 0x7f0800e2;
        public static int mainContentHost = 0x7f0800e4;
        public static int modalWebViewHost = 0x7f080100;
        public static int moduleLoaderWebView = 0x7f080101;
        public static int rootContainer = 0x7f08015b;
        public static int rootLayout = 0x7f08015c;
        public static int splashOverlay = 0x7f080183;
        public static int tvFooterHomeLabel = 0x7f0801c9;
        public static int tvHeaderLabel = 0x7f0801ca;
        public static int tvModuleLabel = 0x7f0801cb;
        public static int tvSplashVersion = 0x7f0801cc;
        public static int tvVersionTitle = 0x7f0801cd;
        public static int tvVersionValue = 0x7f0801ce;
        public static int webView = 0x7f0801db;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_version = 0x7f0b002d;
        public static int item_footer_module = 0x7f0b0030;
        public static int overlay_content_loader = 0x7f0b006a;
        public static int overlay_splash = 0x7f0b006b;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_PulseUnit = 0x7f10027b;
        public static int Theme_PulseUnit_Splash = 0x7f10027c;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int network_security_config = 0x7f120002;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int btn_back = 0x7f0f0025;
        public static int close = 0x7f0f0033;
        public static int content_desc_loading = 0x7f0f0034;
        public static int content_desc_refresh = 0x7f0f0035;
        public static int content_desc_settings = 0x7f0f0036;
        public static int error_invalid_url = 0x7f0f003b;
        public static int hint_module_url = 0x7f0f0040;
        public static int label_home = 0x7f0f0044;
        public static int label_language = 0x7f0f0045;
        public static int label_module_fallback = 0x7f0f0046;
        public static int label_modules = 0x7f0f0047;
        public static int label_settings = 0x7f0f0048;
        public static int label_dashboard_glow_strength = 0x7f0f0043;
        public static int label_snapshot_poll_interval = 0x7f0f0049;
        public static int language_de = 0x7f0f004a;
        public static int language_en = 0x7f0f004b;
        public static int loader_module_detail = 0x7f0f004c;
        public static int loader_module_progress = 0x7f0f004d;
        public static int loader_modules_start = 0x7f0f004e;
        public static int loader_no_modules = 0x7f0f004f;
        public static int loader_step_checking = 0x7f0f0050;
        public static int loader_step_config = 0x7f0f0051;
        public static int loader_step_done = 0x7f0f0052;
        public static int loader_step_icons = 0x7f0f0053;
        public static int error_esp_unreachable = 0x7f0f0038;
        public static int error_invalid_poll_interval = 0x7f0f003a;
        public static int settings_dashboard_glow_hint = 0x7f0f00c1;
        public static int settings_order_hint = 0x7f0f00c2;
        public static int settings_snapshot_poll_hint = 0x7f0f00c3;
        public static int update_download = 0x7f0f00c7;
        public static int update_download_failed = 0x7f0f00c8;
        public static int update_download_started = 0x7f0f00c9;
        public static int update_notes_title = 0x7f0f00ca;
        public static int update_title = 0x7f0f00cc;
        public static int update_version_available = 0x7f0f00cd;
        public static int update_version_transition = 0x7f0f00ce;
        public static int version_label = 0x7f0f00cf;
        public static int version_notes = 0x7f0f00d0;
        public static int version_title = 0x7f0f00d1;
        public static int btn_add = 0x7f0f0024;
        public static int btn_remove = 0x7f0f0026;
        public static int btn_save = 0x7f0f0027;
        public static int update_settings_preserved = 0x7f0f00cb;

        private string() {
        }
    }
}
