/*
 * Runs WidgetStore.sync on a worker thread and calls WidgetStore.scheduleFlush with the
 * same context when it returns false. UsageTracker starts it with 0 after writing new records.
 */
package app.widget;

import android.content.Context;

public final class RefreshTask implements Runnable {

    public final int mode;
    public final Context context;

    public RefreshTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The constructor's int picks a branch here, but the 0 case and every other value make the
        // same check and call.
        switch (this.mode) {
            case 0:
                if (!WidgetStore.sync(context)) {
                    WidgetStore.scheduleFlush(context);
                    return;
                }
                return;
            default:
                if (!WidgetStore.sync(context)) {
                    WidgetStore.scheduleFlush(context);
                    return;
                }
                return;
        }
    }
}
