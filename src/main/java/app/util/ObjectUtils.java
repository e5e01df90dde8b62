/*
 * Null-safe helpers for the value classes: equality that treats two nulls as equal, and a check
 * that fails fast on a missing value.
 */
package app.util;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
