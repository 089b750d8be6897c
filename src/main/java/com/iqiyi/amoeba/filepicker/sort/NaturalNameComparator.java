/*
 * Orders DownloadTask objects by name so that numbers inside otherwise matching names compare by
 * value; when prefixes or suffixes differ, or no digits remain, a Chinese-locale Collator compares
 * the original names. Null tasks and null names sort first.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NaturalNameComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFileNames((DownloadTask) lhs, (DownloadTask) rhs);
    }

    public int compareFileNames(DownloadTask s, DownloadTask t) {
		if (s == null && t == null) {
			return 0;
		}
		if (s == null) {
			return -1;
		}
		if (t == null) {
			return 1;
		}
		if (s.getName() == null && t.getName() == null) {
			return 0;
		}
		if (s.getName() == null) {
			return -1;
		}
		if (t.getName() == null) {
			return 1;
		}
        
        String s1 = s.getName() != null ? s.getName() : "";
        String s2 = t.getName() != null ? t.getName() : "";
        
        // to lower case for s1/s2
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();
        
        try {
			// find \d+
			Pattern p = Pattern.compile("([^0-9]*)(\\d+)(.*\\.[a-zA-Z0-9]+)$");
			Matcher m1 = p.matcher(s1);
			Matcher m2 = p.matcher(s2);
			
			while (m1.matches() && m2.matches() && (m1.groupCount() == m2.groupCount()) && m1.group(1).equals(m2.group(1))) { // same pre name
				if (m1.group(2).equalsIgnoreCase(m2.group(2))) { // same number
					// When the digit runs are equal, matching continues on the remainder:
					// "ep01part2.mp4" against "ep01part10.mp4" goes on with "part2.mp4" and
					// "part10.mp4", where 2 is less than 10, so the result is -1.
					m1 = p.matcher(m1.group(3));
					m2 = p.matcher(m2.group(3));
					continue;
				}
				if (m1.group(3).equalsIgnoreCase(m2.group(3))) { // same post name
					// Digit runs are compared as ints, so "01" and "1" tie; a run too large for an
					// int throws NumberFormatException, which is caught and leads to the Collator.
					int num1 = Integer.parseInt(m1.group(2));
					int num2 = Integer.parseInt(m2.group(2));
					
					if (num1 > num2) { 
						return 1;
					} else if (num1 < num2) {
						return -1;
					} else {
						return 0;
					}
				} else {
					break;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Use Collator to compare if we can not compare by number 
		Collator instance = Collator.getInstance(Locale.CHINA);
		return instance.compare(s.getName(), t.getName());
    }
}
