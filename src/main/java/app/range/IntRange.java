/*
 * An IntProgression named as a range, such as 0 until a list's size with step 1.
 */
package app.range;

public final class IntRange extends IntProgression {
    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
