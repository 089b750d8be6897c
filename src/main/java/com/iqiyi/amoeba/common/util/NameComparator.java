package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.data.VideoCardData;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders video cards by title the way the user's language sorts words; cards without a title
 * come last.
 */
public class NameComparator implements Comparator<VideoCardData> {
    private final Collator collator = Collator.getInstance(Locale.getDefault());

    @Override
    public int compare(VideoCardData a, VideoCardData b) {
        String x = a.getTitle();
        String y = b.getTitle();
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : 1) : -1;
        }
        return collator.compare(x, y);
    }
}
