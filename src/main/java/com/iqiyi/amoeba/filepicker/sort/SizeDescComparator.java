/*
 * Orders TaskGroup objects by their time field, largest first, with null groups ahead of all
 * others; the time field alone decides the order.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.TaskGroup;

import java.util.Comparator;

public class SizeDescComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareBySizeDesc((TaskGroup) lhs, (TaskGroup) rhs);
    }

    public int compareBySizeDesc(TaskGroup s, TaskGroup t) {
		if (s == null && t == null) {
			return 0;
		}
		if (s == null) {
			return -1;
		}
		if (t == null) {
			return 1;
		}
		// Example: times 9 and 4 give -1, so the group with 9 comes first.
		if (s.time > t.time) {
			return -1;
		} else if (s.time == t.time) {
			return 0;
		}
		
		return 1;
    }
}
