package com.huawei.hms.nearby;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Static checks that throw unchecked exceptions on failure and return normally otherwise.
 */
public final class Preconditions2 {

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance,
     * but not involving any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails.
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null" instead of throwing a
            // second exception.
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures that a string reference passed as a parameter to the calling method is not
     * empty.
     *
     * @param string a string reference
     * @param errorMessage the exception message to use if the check fails
     * @return the string reference that was validated
     * @throws IllegalArgumentException if the string is empty
     */
    public static String checkNotEmpty(String string, Object errorMessage) {
        // TextUtils.isEmpty treats both null and "" as empty. Either one throws
        // IllegalArgumentException, not NullPointerException.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        // Throws IllegalArgumentException with String.valueOf(errorMessage) as its message.
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessageTemplate a format string for the exception message should the check fail,
     *     formatted with {@link Locale#ENGLISH}.
     * @param errorMessageArgs the arguments referenced by the format specifiers in the template.
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(
            boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        // The message is formatted only on failure, though the varargs array is built on every
        // call. A template that does not match its arguments throws IllegalFormatException, which
        // is itself an IllegalArgumentException.
        if (!expression) {
            throw new IllegalArgumentException(
                    String.format(Locale.ENGLISH, errorMessageTemplate, errorMessageArgs));
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression) {
        // Fails with no message. Use the overloads above when the cause must be readable.
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
