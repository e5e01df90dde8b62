/*
 * Immutable pair of a kind string and a long time, with value equality over both.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

public final class KindTime {
    public final String kind;
    public final long time;

    public KindTime(String kind, long time) {
        this.kind = kind;
        this.time = time;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof KindTime)) {
            return false;
        }
        KindTime other = (KindTime) object;
        if (!Intrinsics.areEqual(this.kind, other.kind)) {
            return false;
        }
        return this.time == other.time;
    }

    @Override
    public final int hashCode() {
        // kind must be non-null here; the hash is the kind's hash times 31 plus the time's hash.
        return Long.hashCode(this.time) + (this.kind.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "St(kind=" + this.kind + ", time=" + this.time + ")";
    }
}
