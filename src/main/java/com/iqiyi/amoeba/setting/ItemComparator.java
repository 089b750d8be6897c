package com.iqiyi.amoeba.setting;

import com.iqiyi.amoeba.common.data.CardData;

import java.util.Comparator;

/**
 * Orders CardData by id ascending. Null cards, then cards with a null id, sort first. Any argument
 * that is not CardData throws ClassCastException.
 */
public class ItemComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((CardData) o1, (CardData) o2);
    }

    public int compareItems(CardData obj1, CardData obj2) {
        if (obj1 == null && obj2 == null)
            return 0;
        else if (obj1 == null)
            return -1;
        else if (obj2 == null)
            return 1;

        else if (obj1.getId() == null && obj2.getId() == null)
            return 0;
        else if (obj1.getId() == null)
            return -1;
        else if (obj2.getId() == null)
            return 1;

        else if (obj1.getId() > obj2.getId())
            return 1;
        else if (obj2.getId() > obj1.getId())
            return -1;
        else
            return 0;
    }
}
