/*
 * Immutable, serializable pair of two arbitrary values. ArrangeListener uses it for a grid size,
 * with first as the column count and second as the row count, both Integer.
 */
package app.data;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class ObjectPair implements Serializable {
    public final Object first;
    public final Object second;

    public ObjectPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ObjectPair)) {
            return false;
        }
        ObjectPair other = (ObjectPair) object;
        if (!Intrinsics.areEqual(this.first, other.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.second, other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object object = this.first;
        // A null component hashes as 0, so (null, null) hashes to 0 and (null, x) hashes to x's
        // hash.
        int hashCode = (object == null ? 0 : object.hashCode()) * 31;
        Object object2 = this.second;
        return hashCode + (object2 != null ? object2.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints as "(first, second)", such as "(4, 2)" for a 4 by 2 grid.
        return "(" + this.first + ", " + this.second + ")";
    }
}
