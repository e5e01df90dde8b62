/*
 * Clamps a value into a closed range, such as 25 into 1..20 giving 20.
 */
package app.collect;

public final class UtilsKt {
    private UtilsKt() {
    }

    public static int coerceIn(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
