package com.iqiyi.amoeba.sdk;

import com.iqiyi.wlanplay.R;

/**
 * The app resources the SDK uses (notification texts, the web share page name, the logo).
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class StringIds {
        public static final int share_html = R.string.share_html;
        public static final int notify_title = R.string.notify_title;
        public static final int notify_new_file = R.string.notify_new_file;
        public static final int notify_transmit_success = R.string.notify_transmit_success;
        public static final int notify_transmit_fail = R.string.notify_transmit_fail;
        public static final int notify_transmit_waiting = R.string.notify_transmit_waiting;
        public static final int notify_transmit_going = R.string.notify_transmit_going;
        public static final int notify_channel_name_low = R.string.notify_channel_name_low;
        public static final int notify_channel_name_high = R.string.notify_channel_name_high;
        public static final int remind_to_turn_on_wifi = R.string.remind_to_turn_on_wifi;
    }

    public static final class DrawableIds {
        public static final int ic_logo = R.drawable.ic_logo;
        public static final int icon_logo_transperent = R.drawable.icon_logo_transperent;
    }

    public static final class PluralIds {
        public static final int text_file = R.plurals.text_file;
    }
}
