/*
 * Holds one interval credited to a button id, with start and end in milliseconds and a source text
 * telling which app or URL rule supplied it. UsageTracker merges nearby spans by extending end and
 * rebuilding the source through copyWith.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

public final class TimeSpan {
    public final String bucketId;
    /**
     * end is the only mutable field, so a merge can extend the last span in place through setEnd.
     */
    public long end;
    public final long start;
    public final String source;

    public TimeSpan(String bucketId, long start, long end, String source) {
        this.bucketId = bucketId;
        this.start = start;
        this.end = end;
        this.source = source;
    }

    /**
     * Every other field is copied and the int acts as a flag set: UsageTracker passes 15, where 15
     * & 8 is 8, to copy a span unchanged, and 7, where 7 & 8 is 0, to give the copy the new
     * source.
     */
    public static TimeSpan copyWith(TimeSpan timeSpan, String source, int i) {
        String bucketId = timeSpan.bucketId;
        long start = timeSpan.start;
        long end = timeSpan.end;
        // Bit 8 set: keep the original source
        if ((i & 8) != 0) {
            source = timeSpan.source;
        }
        return new TimeSpan(bucketId, start, end, source);
    }

    public final String getBucketId() {
        return this.bucketId;
    }

    public final long getEnd() {
        return this.end;
    }

    public final String getSource() {
        return this.source;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeSpan)) {
            return false;
        }
        TimeSpan other = (TimeSpan) obj;
        return Intrinsics.areEqual(this.bucketId, other.bucketId) && this.start == other.start && this.end == other.end && Intrinsics.areEqual(this.source, other.source);
    }

    @Override
    public final int hashCode() {
        // end is part of the hash, so a span changed with setEnd must not be kept in a hash-based
        // collection across the change.
        return this.source.hashCode() + ((Long.hashCode(this.end) + ((Long.hashCode(this.start) + (this.bucketId.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        long end = this.end;
        String id = this.bucketId;
        long start = this.start;
        String src = this.source;
        StringBuilder sb = new StringBuilder("Span(bid=");
        sb.append(id);
        sb.append(", s=");
        sb.append(start);
        sb.append(", e=");
        sb.append(end);
        sb.append(", src=");
        sb.append(src);
        sb.append(")");
        return sb.toString();
    }
}
