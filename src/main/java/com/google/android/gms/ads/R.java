package com.google.android.gms.ads;

public final class R {

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130772007, 2130772008, 2130772009};
        public static final int[] LoadingImageView = new int[]{2130772029, 2130772030, 2130772031};
        public static final int[] SignInButton = new int[]{2130772053, 2130772054, 2130772055};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131230951;
    }

    public static final class string {
        public static final int accept = 2131099706;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099709;
        public static final int auth_google_play_services_client_google_display_name = 2131099710;
        public static final int cast_notification_connected_message = 2131099712;
        public static final int cast_notification_connecting_message = 2131099713;
        public static final int cast_notification_disconnect = 2131099714;
        public static final int common_google_play_services_api_unavailable_text = 2131099665;
        public static final int common_google_play_services_enable_button = 2131099666;
        public static final int common_google_play_services_enable_text = 2131099667;
        public static final int common_google_play_services_enable_title = 2131099668;
        public static final int common_google_play_services_install_button = 2131099669;
        public static final int common_google_play_services_install_text_phone = 2131099670;
        public static final int common_google_play_services_install_text_tablet = 2131099671;
        public static final int common_google_play_services_install_title = 2131099672;
        public static final int common_google_play_services_invalid_account_text = 2131099673;
        public static final int common_google_play_services_invalid_account_title = 2131099674;
        public static final int common_google_play_services_network_error_text = 2131099675;
        public static final int common_google_play_services_network_error_title = 2131099676;
        public static final int common_google_play_services_notification_ticker = 2131099677;
        public static final int common_google_play_services_restricted_profile_text = 2131099678;
        public static final int common_google_play_services_restricted_profile_title = 2131099679;
        public static final int common_google_play_services_sign_in_failed_text = 2131099680;
        public static final int common_google_play_services_sign_in_failed_title = 2131099681;
        public static final int common_google_play_services_unknown_issue = 2131099682;
        public static final int common_google_play_services_unsupported_text = 2131099683;
        public static final int common_google_play_services_unsupported_title = 2131099684;
        public static final int common_google_play_services_update_button = 2131099685;
        public static final int common_google_play_services_update_text = 2131099686;
        public static final int common_google_play_services_update_title = 2131099687;
        public static final int common_google_play_services_updating_text = 2131099688;
        public static final int common_google_play_services_updating_title = 2131099689;
        public static final int common_google_play_services_wear_update_text = 2131099690;
        public static final int common_open_on_phone = 2131099691;
        public static final int common_signin_button_text = 2131099692;
        public static final int common_signin_button_text_long = 2131099693;
        public static final int create_calendar_message = 2131099720;
        public static final int create_calendar_title = 2131099721;
        public static final int decline = 2131099722;
        public static final int store_picture_message = 2131099724;
        public static final int store_picture_title = 2131099725;
    }

    public static final class raw {
    }

    public static final class layout {
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361796;
    }

    public static final class id {
        public static final int adjust_height = 2131558428;
        public static final int adjust_width = 2131558429;
        public static final int auto = 2131558438;
        public static final int cast_notification_id = 2131558404;
        public static final int dark = 2131558439;
        public static final int icon_only = 2131558435;
        public static final int light = 2131558440;
        public static final int none = 2131558415;
        public static final int normal = 2131558411;
        public static final int standard = 2131558436;
        public static final int wide = 2131558437;
        public static final int wrap_content = 2131558441;
    }

    public static final class drawable {
        public static final int cast_ic_notification_0 = 2130837566;
        public static final int cast_ic_notification_1 = 2130837567;
        public static final int cast_ic_notification_2 = 2130837568;
        public static final int cast_ic_notification_connecting = 2130837569;
        public static final int cast_ic_notification_on = 2130837570;
        public static final int common_full_open_on_phone = 2130837571;
        public static final int common_google_signin_btn_icon_dark = 2130837572;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837573;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837574;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837575;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837576;
        public static final int common_google_signin_btn_icon_light = 2130837577;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837578;
        public static final int common_google_signin_btn_icon_light_focused = 2130837579;
        public static final int common_google_signin_btn_icon_light_normal = 2130837580;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837581;
        public static final int common_google_signin_btn_text_dark = 2130837582;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837583;
        public static final int common_google_signin_btn_text_dark_focused = 2130837584;
        public static final int common_google_signin_btn_text_dark_normal = 2130837585;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837586;
        public static final int common_google_signin_btn_text_light = 2130837587;
        public static final int common_google_signin_btn_text_light_disabled = 2130837588;
        public static final int common_google_signin_btn_text_light_focused = 2130837589;
        public static final int common_google_signin_btn_text_light_normal = 2130837590;
        public static final int common_google_signin_btn_text_light_pressed = 2130837591;
        public static final int common_ic_googleplayservices = 2130837592;
        public static final int common_plus_signin_btn_icon_dark = 2130837593;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837594;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837595;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837596;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837597;
        public static final int common_plus_signin_btn_icon_light = 2130837598;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837599;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837600;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837601;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837602;
        public static final int common_plus_signin_btn_text_dark = 2130837603;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837604;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837605;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837606;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837607;
        public static final int common_plus_signin_btn_text_light = 2130837608;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837609;
        public static final int common_plus_signin_btn_text_light_focused = 2130837610;
        public static final int common_plus_signin_btn_text_light_normal = 2130837611;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837612;
    }

    public static final class dimen {
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131492882;
        public static final int common_google_signin_btn_text_dark = 2131492949;
        public static final int common_google_signin_btn_text_dark_default = 2131492883;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492884;
        public static final int common_google_signin_btn_text_dark_focused = 2131492885;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492886;
        public static final int common_google_signin_btn_text_light = 2131492950;
        public static final int common_google_signin_btn_text_light_default = 2131492887;
        public static final int common_google_signin_btn_text_light_disabled = 2131492888;
        public static final int common_google_signin_btn_text_light_focused = 2131492889;
        public static final int common_google_signin_btn_text_light_pressed = 2131492890;
        public static final int common_plus_signin_btn_text_dark = 2131492951;
        public static final int common_plus_signin_btn_text_dark_default = 2131492891;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492892;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492893;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492894;
        public static final int common_plus_signin_btn_text_light = 2131492952;
        public static final int common_plus_signin_btn_text_light_default = 2131492895;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492896;
        public static final int common_plus_signin_btn_text_light_focused = 2131492897;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492898;
    }

    public static final class attr {
        public static final int adSize = 2130772007;
        public static final int adSizes = 2130772008;
        public static final int adUnitId = 2130772009;
        public static final int buttonSize = 2130772053;
        public static final int circleCrop = 2130772031;
        public static final int colorScheme = 2130772054;
        public static final int imageAspectRatio = 2130772030;
        public static final int imageAspectRatioAdjust = 2130772029;
        public static final int scopeUris = 2130772055;
    }
}
