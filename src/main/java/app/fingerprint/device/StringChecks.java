package app.fingerprint.device;

/**
 * String check utility functions.
 */
public final class StringChecks {

    static {
        new ThreadLocal<ParamCache>() {
            @Override
            public ParamCache initialValue() {
                return new ParamCache(256, "appendParam");
            }
        };
    }

    /**
     * Check if a string is null, empty or "null" in any letter case.
     */
    public static boolean isNullString(String s) {
        // "NULL" and "Null" also match. The length check avoids lowercasing strings that cannot
        // match.
        return s == null || "".equals(s) || "null".equals(s) || (s.length() == 4 && s.toLowerCase().equals("null"));
    }
}
