/*
 * Creates the File for "index.html" in the activity's files directory on first request and caches
 * it, so later calls return the same object without touching the activity again.
 */
package app.data;

import app.widget.ActivityHolder;

import java.io.File;
import java.io.Serializable;

import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.internal.Intrinsics;

public final class LazyIndexFile implements Serializable {
    /**
     * Volatile, so a thread that skips the lock still sees the fully assigned File;
     * UNINITIALIZED_VALUE.INSTANCE marks the state before the File is created.
     */
    public volatile Object _value;
    public ActivityHolder contextHolder;
    /**
     * The lock is the instance itself.
     */
    public final Object lock;

    public LazyIndexFile(ActivityHolder contextHolder) {
        this.contextHolder = contextHolder;
        this._value = UNINITIALIZED_VALUE.INSTANCE;
        this.lock = this;
    }

    public final Object getValue() {
        Object result;
        Object current = this._value;
        UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
        if (current != uninitialized) {
            return current;
        }
        // Double-checked initialization; the holder is released once the file is created
        synchronized (this.lock) {
            result = this._value;
            // Rechecks under the lock so that two racing threads create only one File.
            if (result == uninitialized) {
                ActivityHolder activityHolder = this.contextHolder;
                Intrinsics.checkNotNull(activityHolder);
                result = new File(activityHolder.act.getFilesDir(), "index.html");
                this._value = result;
                // After this the holder is gone, so the value must already be set, because a
                // second creation would fail the null check.
                this.contextHolder = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        // Checks the sentinel first, so toString never triggers creation.
        return this._value != UNINITIALIZED_VALUE.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
