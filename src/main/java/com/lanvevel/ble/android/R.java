package com.lanvevel.ble.android;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int dark_mode_entries = 0x7f030000;

    public static int dark_mode_values = 0x7f030001;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06005f;

    public static int md_theme_background = 0x7f0602b4;

    public static int md_theme_error = 0x7f0602b5;

    public static int md_theme_errorContainer = 0x7f0602b6;

    public static int md_theme_inverseOnSurface = 0x7f0602b7;

    public static int md_theme_inversePrimary = 0x7f0602b8;

    public static int md_theme_inverseSurface = 0x7f0602b9;

    public static int md_theme_onBackground = 0x7f0602ba;

    public static int md_theme_onError = 0x7f0602bb;

    public static int md_theme_onErrorContainer = 0x7f0602bc;

    public static int md_theme_onPrimary = 0x7f0602bd;

    public static int md_theme_onPrimaryContainer = 0x7f0602be;

    public static int md_theme_onSecondary = 0x7f0602bf;

    public static int md_theme_onSecondaryContainer = 0x7f0602c0;

    public static int md_theme_onSurface = 0x7f0602c1;

    public static int md_theme_onSurfaceVariant = 0x7f0602c2;

    public static int md_theme_onTertiary = 0x7f0602c3;

    public static int md_theme_onTertiaryContainer = 0x7f0602c4;

    public static int md_theme_outline = 0x7f0602c5;

    public static int md_theme_outlineVariant = 0x7f0602c6;

    public static int md_theme_primary = 0x7f0602c7;

    public static int md_theme_primaryContainer = 0x7f0602c8;

    public static int md_theme_scrim = 0x7f0602c9;

    public static int md_theme_secondary = 0x7f0602ca;

    public static int md_theme_secondaryContainer = 0x7f0602cb;

    public static int md_theme_shadow = 0x7f0602cc;

    public static int md_theme_surface = 0x7f0602cd;

    public static int md_theme_surfaceTint = 0x7f0602ce;

    public static int md_theme_surfaceVariant = 0x7f0602cf;

    public static int md_theme_tertiary = 0x7f0602d0;

    public static int md_theme_tertiaryContainer = 0x7f0602d1;

    public static int seed = 0x7f06031a;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f070051;

    public static int activity_vertical_margin = 0x7f070052;

    public static int dialogCorners = 0x7f070090;
  }

  public static final class drawable {
    private drawable() {}

    public static int close_octagon = 0x7f080082;

    public static int close_octagon_outline = 0x7f080083;

    public static int cog = 0x7f080084;

    public static int dialog_bg_monet = 0x7f08008a;

    public static int ic_launcher_background = 0x7f080096;

    public static int ic_launcher_foreground = 0x7f080097;

    public static int ic_notify = 0x7f08009f;
  }

  public static final class id {
    private id() {}

    public static int activation_code = 0x7f090045;

    public static int activation_status = 0x7f090046;

    public static int connect = 0x7f09007e;

    public static int connection_status = 0x7f09007f;

    public static int content_main = 0x7f090084;

    public static int disconnect = 0x7f0900a2;

    public static int identifier = 0x7f0900e0;

    public static int list = 0x7f0900f8;

    public static int name = 0x7f090139;

    public static int pager_tabs = 0x7f090161;

    public static int root_coord = 0x7f090180;

    public static int scan = 0x7f090188;

    public static int send_activation_code = 0x7f09019e;

    public static int send_time_code = 0x7f09019f;

    public static int settings = 0x7f0901a0;

    public static int signal_strength = 0x7f0901a7;

    public static int spark = 0x7f0901b2;

    public static int stop = 0x7f0901c5;

    public static int time_code = 0x7f0901ea;

    public static int toolbar = 0x7f0901ef;

    public static int view_pager = 0x7f090202;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int fragment_ble_device = 0x7f0c002e;

    public static int fragment_ble_scanner = 0x7f0c002f;

    public static int fragment_item_list = 0x7f0c0030;

    public static int fragment_tone_chooser = 0x7f0c0031;

    public static int list_item_device = 0x7f0c0035;
  }

  public static final class menu {
    private menu() {}

    public static int device_fragment_menu = 0x7f0e0000;

    public static int scan_fragment_menu = 0x7f0e0001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class string {
    private string() {}

    public static int activated = 0x7f11001b;

    public static int activation_code_applied = 0x7f11001c;

    public static int activation_code_prompt = 0x7f11001d;

    public static int activation_instructions = 0x7f11001e;

    public static int activation_required = 0x7f11001f;

    public static int app_name = 0x7f110021;

    public static int back = 0x7f110023;

    public static int bluetooth_services_required = 0x7f110024;

    public static int bt_connect_permission_rationale_message = 0x7f11002b;

    public static int bt_connect_permission_rationale_title = 0x7f11002c;

    public static int bt_connect_permission_required = 0x7f11002d;

    public static int bt_scan_permission_rationale_message = 0x7f11002e;

    public static int bt_scan_permission_rationale_title = 0x7f11002f;

    public static int bt_scan_permission_required = 0x7f110030;

    public static int connect = 0x7f11003d;

    public static int connected = 0x7f11003e;

    public static int connecting = 0x7f11003f;

    public static int connection_status = 0x7f110040;

    public static int dark_mode = 0x7f110042;

    public static int default_web_client_id = 0x7f110043;

    public static int device_info = 0x7f110044;

    public static int device_list_title = 0x7f110045;

    public static int disconnect = 0x7f110046;

    public static int disconnected = 0x7f110047;

    public static int disconnecting = 0x7f110048;

    public static int discovering = 0x7f110049;

    public static int excellent = 0x7f11004c;

    public static int firebase_database_url = 0x7f110051;

    public static int gcm_defaultSenderId = 0x7f110052;

    public static int good = 0x7f110053;

    public static int google_api_key = 0x7f110054;

    public static int google_app_id = 0x7f110055;

    public static int google_crash_reporting_api_key = 0x7f110056;

    public static int google_storage_bucket = 0x7f110057;

    public static int install = 0x7f11005a;

    public static int invalid_activation_code = 0x7f11005b;

    public static int invalid_time_code = 0x7f11005c;

    public static int light_mode = 0x7f11005e;

    public static int loading = 0x7f11005f;

    public static int location_permission_rationale_message = 0x7f110060;

    public static int location_permission_rationale_title = 0x7f110061;

    public static int location_permission_required = 0x7f110062;

    public static int notif_channel_id_status = 0x7f1100c8;

    public static int notif_channel_id_status_name = 0x7f1100c9;

    public static int notification_permission_rationale_message = 0x7f1100ca;

    public static int notification_permission_rationale_title = 0x7f1100cb;

    public static int notification_permission_required = 0x7f1100cc;

    public static int notification_status_message = 0x7f1100cd;

    public static int notification_status_title = 0x7f1100ce;

    public static int options = 0x7f1100cf;

    public static int poor = 0x7f1100d5;

    public static int pref_dark_mode_summary = 0x7f1100d6;

    public static int pref_dark_mode_title = 0x7f1100d7;

    public static int pref_notify_on_spark_summary_off = 0x7f1100d8;

    public static int pref_notify_on_spark_summary_on = 0x7f1100d9;

    public static int pref_notify_on_spark_title = 0x7f1100da;

    public static int pref_notify_sound_duration_summary = 0x7f1100db;

    public static int pref_notify_sound_duration_title = 0x7f1100dc;

    public static int pref_notify_sound_test_summary = 0x7f1100dd;

    public static int pref_notify_sound_test_title = 0x7f1100de;

    public static int project_id = 0x7f1100e0;

    public static int reconnect = 0x7f1100e1;

    public static int remaining_time = 0x7f1100e2;

    public static int retry = 0x7f1100e3;

    public static int scan = 0x7f1100e4;

    public static int scan_failed = 0x7f1100e5;

    public static int scanning_devices = 0x7f1100e6;

    public static int scanning_instruction = 0x7f1100e7;

    public static int send = 0x7f1100ec;

    public static int service_discovery_failed = 0x7f1100e8;

    public static int settings = 0x7f1100ed;

    public static int signal_strength = 0x7f1100f0;

    public static int spark_detected = 0x7f1100f1;

    public static int status = 0x7f1100f2;

    public static int stop = 0x7f1100f4;

    public static int system_default = 0x7f1100f6;

    public static int time_code_applied = 0x7f1100f7;

    public static int time_code_prompt = 0x7f1100f8;

    public static int unknown = 0x7f1100f9;

    public static int update_failed = 0x7f1100fa;

    public static int update_ready = 0x7f1100fb;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000b;

    public static int AppTheme_MaterialAlertDialog = 0x7f12000c;

    public static int AppTheme_ShapeAppearance_MediumComponent = 0x7f12000d;

    public static int Base_Theme_Material3Style = 0x7f120068;

    public static int TextAppearance_App_ListItem = 0x7f1201b7;

    public static int ThemeOverlay_App_MaterialAlertDialog_Monet = 0x7f120297;

    public static int ThemeOverlay_App_Snackbar = 0x7f120298;

    public static int Widget_App_Snackbar = 0x7f12030b;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int preferences = 0x7f140002;
  }
}
