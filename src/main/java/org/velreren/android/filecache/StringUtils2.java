/*
 * String helpers: a test for null-like text, and flattening of arrays and collections into one
 * string.
 */
package org.velreren.android.filecache;

import java.util.Collection;

public class StringUtils2 {
    public static boolean isNullString(String str){
        boolean ret = false;
        if(str == null || "".equals(str) || "null".equals(str)){
            ret = true;
        }else if(str.length() == 4 && str.toLowerCase().equals("null")){
            ret = true;
        }
        return ret;
    }

    /**
     * Concatenates elements with no separator, and String.valueOf turns null elements into "null",
     * so [1, null] gives "1null". Primitive arrays are not Object[] and fall through to
     * String.valueOf.
     */
    public static String joinToString(Object v) {
        if (v instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Object[]) v) {
                sb.append(String.valueOf(o));
            }
            return sb.toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) v) {
                sb.append(String.valueOf(o));
            }
            return sb.toString();
        }
        return String.valueOf(v);
    }
}
