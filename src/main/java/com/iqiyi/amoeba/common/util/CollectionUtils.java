/*
 * Null-tolerant size and emptiness checks for collections and maps, where null counts as empty
 * with size 0, plus a position-by-position list comparison.
 */
package com.iqiyi.amoeba.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static int size(Map<?, ?> map) {
        return map == null ? 0 : map.size();
    }

    /**
     * The same as size, under another name.
     */
    public static int sizeOf(Collection<?> collection) {
        return size(collection);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * Same size and equal elements at each position; two null lists are the same.
     */
    public static boolean isSameList(List<?> a, List<?> b) {
        // Also covers both lists being null.
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            // A null element matches only a null element; e.g. [1, null] and [1, null] are the
            // same, [1, null] and [1, 2] are not.
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }
}
