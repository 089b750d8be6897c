package com.iqiyi.amoeba.common;

import com.iqiyi.wlanplay.R;

/**
 * The app resources the common screens and dialogs look up, by kind.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Color2 {
        public static final int black_transparent_60 = R.color.black_transparent_60;
        public static final int color_blue = R.color.color_blue;
        public static final int home_bg = R.color.home_bg;
    }

    public static final class Id {
        public static final int button_back = R.id.button_back;
        public static final int cancel = R.id.cancel;
        public static final int cb_repeat_tip = R.id.cb_repeat_tip;
        public static final int content = R.id.content;
        public static final int ensure = R.id.ensure;
        public static final int error_container = R.id.error_container;
        public static final int feedback = R.id.feedback;
        public static final int guide = R.id.guide;
        public static final int image_container = R.id.image_container;
        public static final int loading_container = R.id.loading_container;
        public static final int newman_guide = R.id.newman_guide;
        public static final int remove = R.id.remove;
        public static final int title = R.id.title;
        public static final int toast_text = R.id.toast_text;
    }

    public static final class Layout2 {
        public static final int activity_common_guide = R.layout.activity_common_guide;
        public static final int common_toast_layout_round_corner = R.layout.common_toast_layout_round_corner;
        public static final int layout_dialog_permission = R.layout.layout_dialog_permission;
        public static final int layout_ensure_encrypt_dialog = R.layout.layout_ensure_encrypt_dialog;
        public static final int layout_popup_select_all_guide = R.layout.layout_popup_select_all_guide;
        public static final int layout_popup_transfer_help_menu = R.layout.layout_popup_transfer_help_menu;
        public static final int layout_popup_webmark_delete_menu = R.layout.layout_popup_webmark_delete_menu;
        public static final int layout_qsv_warn = R.layout.layout_qsv_warn;
        public static final int layout_selected_guide_center = R.layout.layout_selected_guide_center;
        public static final int layout_selected_guide_left = R.layout.layout_selected_guide_left;
    }

    public static final class String2 {
        public static final int live_cast_help = R.string.live_cast_help;
        public static final int tip_download_guide = R.string.tip_download_guide;
        public static final int tip_newman_guide = R.string.tip_newman_guide;
    }

    public static final class StringIds {
        public static final int alert_cancel = R.string.alert_cancel;
        public static final int alert_open = R.string.alert_open;
        public static final int permission_assist = R.string.permission_assist;
        public static final int permission_assist_title = R.string.permission_assist_title;
        public static final int permission_location = R.string.permission_location;
        public static final int permission_location_title = R.string.permission_location_title;
        public static final int permission_request = R.string.permission_request;
        public static final int permission_setting = R.string.permission_setting;
        public static final int permission_setting_fail = R.string.permission_setting_fail;
    }
}
