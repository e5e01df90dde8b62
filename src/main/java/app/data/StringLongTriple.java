/*
 * Immutable, serializable triple of a text and two Long values named start and end, with value
 * equality over all three.
 */
package app.data;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class StringLongTriple implements Serializable {
    public final String text;
    /**
     * text may be null in equals and hashCode, but start and end are dereferenced there and must
     * be non-null.
     */
    public final Long start;
    public final Long end;

    public StringLongTriple(String text, Long start, Long end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof StringLongTriple)) {
            return false;
        }
        StringLongTriple other = (StringLongTriple) object;
        if (!Intrinsics.areEqual(this.text, other.text)) {
            return false;
        }
        if (!this.start.equals(other.start)) {
            return false;
        }
        if (!this.end.equals(other.end)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String text = this.text;
        int hashCode = (text == null ? 0 : text.hashCode()) * 31;
        // Folds the fields with multiplier 31 as (textHash*31 + startHash)*31 + endHash, counting
        // a null text as 0.
        int hashCode2 = (this.start.hashCode() + hashCode) * 31;
        return this.end.hashCode() + hashCode2;
    }

    @Override
    public final String toString() {
        return "(" + this.text + ", " + this.start + ", " + this.end + ")";
    }
}
