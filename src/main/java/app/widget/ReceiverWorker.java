/*
 * Calls WidgetStore.punch with the stored context and package name, then finishes the stored
 * PendingResult, letting a receiver hand its work to another thread while the broadcast stays
 * open.
 */
package app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class ReceiverWorker implements Runnable {
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final String packageName;

    public ReceiverWorker(Context context, String str, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.packageName = str;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        try {
            WidgetStore.punch(context, packageName);
        } finally {
            // finish runs even if punch throws, so the broadcast is always released.
            pendingResult.finish();
        }
    }
}
