/*
 * Orders TaskGroup objects by groupId so that a larger groupId sorts after a smaller one, with
 * null groups first.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.TaskGroup;

import java.util.Comparator;

public class DateDescComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDateDesc((TaskGroup) lhs, (TaskGroup) rhs);
    }

    public int compareDateDesc(TaskGroup s, TaskGroup t) {
		if (s == null && t == null) {
			return 0;
		}
		if (s == null) {
			return -1;
		}
		if (t == null) {
			return 1;
		}
		// The identity test also treats two null groupIds as equal.
		if (s.groupId == t.groupId
				|| (s.groupId != null && s.groupId.equals(t.groupId))) {
			return 0;
		}
		
		// Example: s.groupId 5 against t.groupId 3 returns 1, so s follows t.
		if (t.groupId.longValue() <= s.groupId.longValue()) {
			return 1;
		}
		
		return -1;
    }
}
