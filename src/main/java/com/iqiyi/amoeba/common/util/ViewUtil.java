/*
 * Styles views and text: gives a view the theme's borderless selectable background, and colours
 * each ASCII letter and digit of a string.
 */
package com.iqiyi.amoeba.common.util;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;

public class ViewUtil {

    /**
     * No-op below Lollipop. The drawable is read from the attribute in the current theme.
     */
    public static void setSelectableBackground(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue value = new TypedValue();
            view.getContext().getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
            int[] attrIds = {android.R.attr.selectableItemBackgroundBorderless};
            // The TypedArray must be recycled; the drawable taken from it stays usable afterwards.
            TypedArray typedArray = view.getContext().getTheme().obtainStyledAttributes(attrIds);
            Drawable backgroundDrawable = typedArray.getDrawable(0);
            typedArray.recycle();
            view.setBackground(backgroundDrawable);
        }
    }
	
	public static SpannableString colorizeText(String content) {
		// Null is treated as empty, which gives an empty span.
		if (content == null) {
			content = "";
		}
		SpannableString spannableString = new SpannableString(content);

		char[] cArr = content.toCharArray();
		// Adds one span per character: lowercase gets opaque red 0xFFFF0000, uppercase gets opaque
		// black, and digits get #44B2FE. Anything else, including non-ASCII letters, is left as it
		// is, so "aB3-" colours three characters.
		for (int i = 0; i < cArr.length; i++) {
			if (cArr[i] >= 'a' && cArr[i] <= 'z') {
				spannableString.setSpan(new ForegroundColorSpan(0xFFFF0000), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (cArr[i] >= 'A' && cArr[i] <= 'Z') {
				spannableString.setSpan(new ForegroundColorSpan(0xFF000000), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (cArr[i] >= '0' && cArr[i] <= '9') {
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#44B2FE")), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return spannableString;
    }

}
