package androidx.viewpager;

public final class R {

    private R() {}

    public static final class attr {

        public static final int alpha = 2130968632;
        public static final int font = 2130969206;
        public static final int fontProviderAuthority = 2130969209;
        public static final int fontProviderCerts = 2130969210;
        public static final int fontProviderFetchStrategy = 2130969212;
        public static final int fontProviderFetchTimeout = 2130969213;
        public static final int fontProviderPackage = 2130969214;
        public static final int fontProviderQuery = 2130969215;
        public static final int fontStyle = 2130969219;
        public static final int fontVariationSettings = 2130969220;
        public static final int fontWeight = 2130969221;
        public static final int ttcIndex = 2130970123;

        private attr() {}
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131101152;
        public static final int notification_icon_bg_color = 2131101153;
        public static final int ripple_material_light = 2131101652;
        public static final int secondary_text_default_material_light = 2131101654;

        private color() {}
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131165284;
        public static final int compat_button_inset_vertical_material = 2131165285;
        public static final int compat_button_padding_horizontal_material = 2131165286;
        public static final int compat_button_padding_vertical_material = 2131165287;
        public static final int compat_control_corner_material = 2131165288;
        public static final int compat_notification_large_icon_max_height = 2131165289;
        public static final int compat_notification_large_icon_max_width = 2131165290;
        public static final int notification_action_icon_size = 2131166302;
        public static final int notification_action_text_size = 2131166303;
        public static final int notification_big_circle_margin = 2131166304;
        public static final int notification_content_margin_start = 2131166305;
        public static final int notification_large_icon_height = 2131166306;
        public static final int notification_large_icon_width = 2131166307;
        public static final int notification_main_column_padding_top = 2131166308;
        public static final int notification_media_narrow_margin = 2131166309;
        public static final int notification_right_icon_size = 2131166310;
        public static final int notification_right_side_padding_top = 2131166311;
        public static final int notification_small_icon_background_padding = 2131166312;
        public static final int notification_small_icon_size_as_large = 2131166313;
        public static final int notification_subtext_size = 2131166314;
        public static final int notification_top_pad = 2131166315;
        public static final int notification_top_pad_large_text = 2131166316;

        private dimen() {}
    }

    public static final class drawable {

        public static final int notification_action_background = 2131231123;
        public static final int notification_bg = 2131231124;
        public static final int notification_bg_low = 2131231125;
        public static final int notification_bg_low_normal = 2131231126;
        public static final int notification_bg_low_pressed = 2131231127;
        public static final int notification_bg_normal = 2131231128;
        public static final int notification_bg_normal_pressed = 2131231129;
        public static final int notification_icon_background = 2131231130;
        public static final int notification_template_icon_bg = 2131231132;
        public static final int notification_template_icon_low_bg = 2131231133;
        public static final int notification_tile_bg = 2131231134;
        public static final int notify_panel_notification_icon_bg = 2131231135;

        private drawable() {}
    }

    public static final class id {

        public static final int action_container = 2131296357;
        public static final int action_divider = 2131296359;
        public static final int action_image = 2131296360;
        public static final int action_text = 2131296366;
        public static final int actions = 2131296367;
        public static final int async = 2131296388;
        public static final int blocking = 2131296403;
        public static final int chronometer = 2131296436;
        public static final int forever = 2131296560;
        public static final int icon = 2131296600;
        public static final int icon_group = 2131296602;
        public static final int info = 2131296613;
        public static final int italic = 2131296618;
        public static final int line1 = 2131296633;
        public static final int line3 = 2131296634;
        public static final int normal = 2131296739;
        public static final int notification_background = 2131296741;
        public static final int notification_main_column = 2131296742;
        public static final int notification_main_column_container = 2131296743;
        public static final int right_icon = 2131296846;
        public static final int right_side = 2131296847;
        public static final int tag_transition_group = 2131296958;
        public static final int tag_unhandled_key_event_manager = 2131296959;
        public static final int tag_unhandled_key_listeners = 2131296960;
        public static final int text = 2131296963;
        public static final int text2 = 2131296964;
        public static final int time = 2131296989;
        public static final int title = 2131296990;

        private id() {}
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131361869;

        private integer() {}
    }

    public static final class layout {

        public static final int notification_action = 2131493014;
        public static final int notification_action_tombstone = 2131493015;
        public static final int notification_template_custom_big = 2131493016;
        public static final int notification_template_icon_group = 2131493017;
        public static final int notification_template_part_chronometer = 2131493018;
        public static final int notification_template_part_time = 2131493019;

        private layout() {}
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131886367;

        private string() {}
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131952233;
        public static final int TextAppearance_Compat_Notification_Info = 2131952234;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131952235;
        public static final int TextAppearance_Compat_Notification_Time = 2131952236;
        public static final int TextAppearance_Compat_Notification_Title = 2131952237;
        public static final int Widget_Compat_NotificationActionContainer = 2131952764;
        public static final int Widget_Compat_NotificationActionText = 2131952765;

        private style() {}
    }

    public static final class styleable {

        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968632, 2130969346};
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;

        public static final int[] FontFamily = {2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;

        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969206, 2130969219, 2130969220, 2130969221, 2130970123};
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

        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;

        private styleable() {}
    }
}
