package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968624;
        public static int font = 2130968746;
        public static int fontProviderAuthority = 2130968748;
        public static int fontProviderCerts = 2130968749;
        public static int fontProviderFetchStrategy = 2130968751;
        public static int fontProviderFetchTimeout = 2130968752;
        public static int fontProviderPackage = 2130968753;
        public static int fontProviderQuery = 2130968754;
        public static int fontStyle = 2130968756;
        public static int fontVariationSettings = 2130968757;
        public static int fontWeight = 2130968758;
        public static int ttcIndex = 2130968983;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131099723;
        public static int notification_icon_bg_color = 2131099724;
        public static int ripple_material_light = 2131099737;
        public static int secondary_text_default_material_light = 2131099739;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165266;
        public static int compat_button_inset_vertical_material = 2131165267;
        public static int compat_button_padding_horizontal_material = 2131165268;
        public static int compat_button_padding_vertical_material = 2131165269;
        public static int compat_control_corner_material = 2131165270;
        public static int compat_notification_large_icon_max_height = 2131165271;
        public static int compat_notification_large_icon_max_width = 2131165272;
        public static int notification_action_icon_size = 2131165327;
        public static int notification_action_text_size = 2131165328;
        public static int notification_big_circle_margin = 2131165329;
        public static int notification_content_margin_start = 2131165330;
        public static int notification_large_icon_height = 2131165331;
        public static int notification_large_icon_width = 2131165332;
        public static int notification_main_column_padding_top = 2131165333;
        public static int notification_media_narrow_margin = 2131165334;
        public static int notification_right_icon_size = 2131165335;
        public static int notification_right_side_padding_top = 2131165336;
        public static int notification_small_icon_background_padding = 2131165337;
        public static int notification_small_icon_size_as_large = 2131165338;
        public static int notification_subtext_size = 2131165339;
        public static int notification_top_pad = 2131165340;
        public static int notification_top_pad_large_text = 2131165341;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131230976;
        public static int notification_bg = 2131230977;
        public static int notification_bg_low = 2131230978;
        public static int notification_bg_low_normal = 2131230979;
        public static int notification_bg_low_pressed = 2131230980;
        public static int notification_bg_normal = 2131230981;
        public static int notification_bg_normal_pressed = 2131230982;
        public static int notification_icon_background = 2131230983;
        public static int notification_template_icon_bg = 2131230985;
        public static int notification_template_icon_low_bg = 2131230986;
        public static int notification_tile_bg = 2131230987;
        public static int notify_panel_notification_icon_bg = 2131230988;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131361851;
        public static int action_divider = 2131361853;
        public static int action_image = 2131361854;
        public static int action_text = 2131361860;
        public static int actions = 2131361861;
        public static int async = 2131361872;
        public static int blocking = 2131361878;
        public static int chronometer = 2131361892;
        public static int forever = 2131361976;
        public static int icon = 2131361983;
        public static int icon_group = 2131361984;
        public static int info = 2131361988;
        public static int italic = 2131361991;
        public static int line1 = 2131361995;
        public static int line3 = 2131361996;
        public static int normal = 2131362010;
        public static int notification_background = 2131362011;
        public static int notification_main_column = 2131362012;
        public static int notification_main_column_container = 2131362013;
        public static int right_icon = 2131362026;
        public static int right_side = 2131362027;
        public static int tag_transition_group = 2131362082;
        public static int tag_unhandled_key_event_manager = 2131362083;
        public static int tag_unhandled_key_listeners = 2131362084;
        public static int text = 2131362086;
        public static int text2 = 2131362087;
        public static int time = 2131362091;
        public static int title = 2131362092;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427335;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131558453;
        public static int notification_action_tombstone = 2131558454;
        public static int notification_template_custom_big = 2131558461;
        public static int notification_template_icon_group = 2131558462;
        public static int notification_template_part_chronometer = 2131558466;
        public static int notification_template_part_time = 2131558467;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131820729;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131886359;
        public static int TextAppearance_Compat_Notification_Info = 2131886360;
        public static int TextAppearance_Compat_Notification_Line2 = 2131886362;
        public static int TextAppearance_Compat_Notification_Time = 2131886365;
        public static int TextAppearance_Compat_Notification_Title = 2131886367;
        public static int Widget_Compat_NotificationActionContainer = 2131886493;
        public static int Widget_Compat_NotificationActionText = 2131886494;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, R.attr.alpha, 2130968782};
        public static int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, 2130968750, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery, 2130968755};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
