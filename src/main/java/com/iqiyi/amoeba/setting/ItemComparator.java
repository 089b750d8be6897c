/*
 * Orders CardData by id, ascending, for raw Comparator uses such as sorting. Null cards sort
 * first, then cards with a null id, then ids compared numerically; for example ids 5 and 3 give 1,
 * so the card with id 3 comes first.
 */
package com.iqiyi.amoeba.setting;

import com.iqiyi.amoeba.common.data.CardData;

import java.util.Comparator;

public class ItemComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((CardData) o1, (CardData) o2);
    }

    public int compareItems(CardData card1, CardData card2) {
        if (card1 == null && card2 == null)
            return 0;
        else if (card1 == null)
            return -1;
        else if (card2 == null)
            return 1;

        else if (card1.getId() == null && card2.getId() == null)
            return 0;
        else if (card1.getId() == null)
            return -1;
        else if (card2.getId() == null)
            return 1;

        else if (card1.getId() > card2.getId())
            return 1;
        else if (card2.getId() > card1.getId())
            return -1;
        else
            return 0;
    }
}
