package com.velrario;

public final class R {
  private R() {}
  public static final class attr {
    public static final int font = 0x7f030115;
    public static final int fontProviderAuthority = 0x7f030118;
    public static final int fontProviderCerts = 0x7f030119;
    public static final int fontProviderFetchStrategy = 0x7f03011a;
    public static final int fontProviderFetchTimeout = 0x7f03011b;
    public static final int fontProviderPackage = 0x7f03011c;
    public static final int fontProviderQuery = 0x7f03011d;
    public static final int fontStyle = 0x7f03011e;
    public static final int fontWeight = 0x7f030120;
    private attr() {}
  }
  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 0x7f040000;
    private bool() {}
  }
  public static final class color {
    public static final int notification_action_color_filter = 0x7f0500b1;
    public static final int notification_icon_bg_color = 0x7f0500b2;
    public static final int ripple_material_light = 0x7f0500bf;
    public static final int secondary_text_default_material_light = 0x7f0500c1;
    private color() {}
  }
  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 0x7f060065;
    public static final int compat_button_inset_vertical_material = 0x7f060066;
    public static final int compat_button_padding_horizontal_material = 0x7f060067;
    public static final int compat_button_padding_vertical_material = 0x7f060068;
    public static final int compat_control_corner_material = 0x7f060069;
    public static final int notification_action_icon_size = 0x7f0600df;
    public static final int notification_action_text_size = 0x7f0600e0;
    public static final int notification_big_circle_margin = 0x7f0600e1;
    public static final int notification_content_margin_start = 0x7f0600e2;
    public static final int notification_large_icon_height = 0x7f0600e3;
    public static final int notification_large_icon_width = 0x7f0600e4;
    public static final int notification_main_column_padding_top = 0x7f0600e5;
    public static final int notification_media_narrow_margin = 0x7f0600e6;
    public static final int notification_right_icon_size = 0x7f0600e7;
    public static final int notification_right_side_padding_top = 0x7f0600e8;
    public static final int notification_small_icon_background_padding = 0x7f0600e9;
    public static final int notification_small_icon_size_as_large = 0x7f0600ea;
    public static final int notification_subtext_size = 0x7f0600eb;
    public static final int notification_top_pad = 0x7f0600ec;
    public static final int notification_top_pad_large_text = 0x7f0600ed;
    private dimen() {}
  }
  public static final class drawable {
    public static final int ic_sdl = 0x7f070187;
    public static final int notification_action_background = 0x7f0701e2;
    public static final int notification_bg = 0x7f0701e3;
    public static final int notification_bg_low = 0x7f0701e4;
    public static final int notification_bg_low_normal = 0x7f0701e5;
    public static final int notification_bg_low_pressed = 0x7f0701e6;
    public static final int notification_bg_normal = 0x7f0701e7;
    public static final int notification_bg_normal_pressed = 0x7f0701e8;
    public static final int notification_icon_background = 0x7f0701e9;
    public static final int notification_template_icon_bg = 0x7f0701ea;
    public static final int notification_template_icon_low_bg = 0x7f0701eb;
    public static final int notification_tile_bg = 0x7f0701ec;
    public static final int notify_panel_notification_icon_bg = 0x7f0701ed;
    public static final int sdl_lockscreen_icon = 0x7f07026a;
    public static final int sdl_tray_icon = 0x7f07026b;
    public static final int transparent = 0x7f0702d8;
    private drawable() {}
  }
  public static final class id {
    public static final int action_container = 0x7f090039;
    public static final int action_divider = 0x7f09003b;
    public static final int action_image = 0x7f09003c;
    public static final int action_text = 0x7f090042;
    public static final int actions = 0x7f090043;
    public static final int async = 0x7f090055;
    public static final int blocking = 0x7f090067;
    public static final int chronometer = 0x7f090085;
    public static final int device_image = 0x7f0900b2;
    public static final int forever = 0x7f09011b;
    public static final int icon = 0x7f090138;
    public static final int icon_group = 0x7f090139;
    public static final int info = 0x7f090148;
    public static final int italic = 0x7f090154;
    public static final int line1 = 0x7f090166;
    public static final int line3 = 0x7f090167;
    public static final int normal = 0x7f090197;
    public static final int notification_background = 0x7f090198;
    public static final int notification_main_column = 0x7f090199;
    public static final int notification_main_column_container = 0x7f09019a;
    public static final int right_icon = 0x7f090204;
    public static final int right_side = 0x7f090205;
    public static final int text = 0x7f090264;
    public static final int text2 = 0x7f090266;
    public static final int time = 0x7f090274;
    public static final int title = 0x7f090276;
    public static final int lockscreen_linear_layout = 0x7f090170;
    public static final int lockscreen_relative_layout = 0x7f090171;
    public static final int lockscreen_text = 0x7f090172;
    public static final int lockscreen_image = 0x7f09016f;
    private id() {}
  }
  public static final class integer {
    public static final int sdl_router_service_version_value = 0x7f0a000e;
    public static final int status_bar_notification_info_maxnum = 0x7f0a0010;
    private integer() {}
  }
  public static final class layout {
    public static final int activity_sdllock_screen = 0x7f0c0026;
    public static final int notification_action = 0x7f0c0084;
    public static final int notification_action_tombstone = 0x7f0c0085;
    public static final int notification_template_custom_big = 0x7f0c008c;
    public static final int notification_template_icon_group = 0x7f0c008d;
    public static final int notification_template_part_chronometer = 0x7f0c0091;
    public static final int notification_template_part_time = 0x7f0c0092;
    private layout() {}
  }
  public static final class string {
    public static final int default_lockscreen_warning_message = 0x7f10004c;
    public static final int SDL_LIB_VERSION = 0x7f100000;
    public static final int sdl_router_service_is_custom_name = 0x7f10009a;
    public static final int sdl_router_service_version_name = 0x7f10009b;
    public static final int status_bar_notification_info_overflow = 0x7f10009f;
    public static final int lockscreen_device_image_description = 0x7f10007f;
    public static final int lockscreen_image_description = 0x7f100080;
    public static final int lockscreen_text = 0x7f100081;
    private string() {}
  }
  public static final class style {
    public static final int TextAppearance_Compat_Notification = 0x7f11013f;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f110140;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f110142;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f110145;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f110147;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f1101ff;
    public static final int Widget_Compat_NotificationActionText = 0x7f110200;
    private style() {}
  }
  public static final class styleable {
    public static final int[] FontFamily = {
      0x7f030118, 0x7f030119, 0x7f03011a, 0x7f03011b, 
      0x7f03011c, 0x7f03011d
    };
    public static final int[] FontFamilyFont = {
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 
      0x01010570, 0x7f030115, 0x7f03011e, 0x7f03011f, 
      0x7f030120, 0x7f030293
    };
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    private styleable() {}
  }
  public static final class xml {
    public static final int accessory_filter = 0x7f130000;
    private xml() {}
  }
}
