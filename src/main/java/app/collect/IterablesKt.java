/*
 * Gives the size to preallocate for a copy of an Iterable: its size when it is a Collection, else
 * 10.
 */
package app.collect;

import java.util.Collection;

public final class IterablesKt {
    private IterablesKt() {
    }

    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
