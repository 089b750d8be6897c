/*
 * Static helpers that choose drawables for player image views: a background picked by language and
 * placement, a battery icon picked by charge band and charging flag, and repeat icons picked by
 * mode and an enabled flag. Each method only sets a resource on the views it is given and keeps no
 * state.
 */
package com.iqiyi.amoeba.player;

import android.widget.ImageView;

import com.iqiyi.amoeba.player.util.PlayerUtils;

public class PlayerViewUtils {

	/**
	 * Picks one of four backgrounds: the in-video pair when isInVideoView is true, otherwise the
	 * other pair. Within each pair it uses the plain drawable when PlayerUtils.isChinese() is true
	 * and the _en drawable otherwise.
	 */
	public static void applyBackground(ImageView imgBackgroundView, boolean isInVideoView) {
		if(isInVideoView) {
			if(PlayerUtils.isChinese()) {
				imgBackgroundView.setImageResource(R.drawable.background_in);
			} else {
				imgBackgroundView.setImageResource(R.drawable.background_in_en);
			}
		} else {
			if(PlayerUtils.isChinese()) {
				imgBackgroundView.setImageResource(R.drawable.background);
			} else {
				imgBackgroundView.setImageResource(R.drawable.background_en);
			}
		}
	}

    /**
     * Maps the level into six bands: below 10, 10 to 39, 40 to 59, 60 to 79, 80 to 94 and 95 to
     * 100. Each band has a charging and a non-charging drawable; for example, level 85 while
     * charging gets jz_battery_level_charging_90. Negative levels fall in the lowest band, and a
     * level above 100 matches no band, so the view keeps its previous background.
     */
    public static void setBatteryLevel(ImageView batterView, int level, boolean isCharging) {
        if (level < 10) {
            if (isCharging) {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_charging_10);
            } else {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_10);
            }
        } else if (level >= 10 && level < 40) {
            if (isCharging) {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_charging_30);
            } else {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_30);
            }
        } else if (level >= 40 && level < 60) {
            if (isCharging) {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_charging_50);
            } else {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_50);
            }
        } else if (level >= 60 && level < 80) {
            if (isCharging) {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_charging_70);
            } else {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_70);
            }
        } else if (level >= 80 && level < 95) {
            if (isCharging) {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_charging_90);
            } else {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_90);
            }
        } else if (level >= 95 && level <= 100) {
            if (isCharging) {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_charging_100);
            } else {
                batterView.setBackgroundResource(R.drawable.jz_battery_level_100);
            }
        }
    }

    /**
     * The defaults are the single-mode pair. Mode 0, 1 or 2 replaces them with the repeat-all,
     * repeat-single or shuffle pair, but only when the left icon is non-null, so a call with only
     * a right icon always uses the single-mode pair. Any other mode also keeps the defaults.
     */
    public static void setRepeatMode(ImageView ivRepeatIconLeft, ImageView ivRepeatIconRight, int mode, int enabled) {
        int repeatOffDrawable = R.drawable.ic_single_mode_red;
        int repeatOnDrawable = R.drawable.ic_single_mode;

        if (ivRepeatIconLeft != null) {
            if (mode == 0) {
                repeatOffDrawable = R.drawable.ic_repeat_all_red;
                repeatOnDrawable = R.drawable.ic_repeat_all;
            } else if (mode == 1) {
                repeatOffDrawable = R.drawable.ic_repeat_single_red;
                repeatOnDrawable = R.drawable.ic_repeat_single;
            } else if (mode == 2) {
                repeatOffDrawable = R.drawable.ic_repeat_shuffle_red;
                repeatOnDrawable = R.drawable.ic_repeat_shuffle;
            }
        }

        // When enabled is 0, both icons show the _red drawable of the chosen pair; any other value
        // shows the plain one. Each view is skipped when it is null.
        if (enabled == 0) {
            if (ivRepeatIconLeft != null) {
                ivRepeatIconLeft.setImageResource(repeatOffDrawable);
            }
            if (ivRepeatIconRight != null) {
                ivRepeatIconRight.setImageResource(repeatOffDrawable);
            }
        } else {
            if (ivRepeatIconLeft != null) {
                ivRepeatIconLeft.setImageResource(repeatOnDrawable);
            }
            if (ivRepeatIconRight != null) {
                ivRepeatIconRight.setImageResource(repeatOnDrawable);
            }
        }
    }

}
